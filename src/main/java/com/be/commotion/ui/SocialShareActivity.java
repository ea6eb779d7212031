/*
 * Shows a share dialog where the user edits a prefilled message, with an optional image preview,
 * and posts it to Facebook, Twitter or both. newInstance packs the message, image and two network
 * flags into the fragment arguments, onCreate reads them back, and onCreateDialog builds the
 * AlertDialog around the inflated layout. Pressing share starts one asynchronous post per selected
 * network. A success dismisses the dialog, and a failure shows a toast on the host activity.
 */
package com.be.commotion.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.be.commotion.R;
import com.be.commotion.util.SocialHelpers;

public class SocialShareActivity extends DialogFragment {

    /**
     * Views from the inflated layout. They are set in onCreateDialog and read when share is
     * pressed.
     */
    EditText message;
    ImageView image;
    Bitmap defaultImage;
    String defaultMessage;
    Context context;
    SocialHelpers facebookHelper;
    boolean twitterShare;
    boolean facebookShare;

    /**
     * The inputs go into the arguments bundle, which the framework keeps when it re-creates the
     * fragment; plain fields would be lost.
     */
    public static SocialShareActivity newInstance(String defaultMessage, Bitmap defaultImage, boolean facebookShare, boolean twitterShare) {
        SocialShareActivity f = new SocialShareActivity();

        Bundle args = new Bundle();
        args.putString("defaultMessage", defaultMessage);
        args.putParcelable("image", defaultImage);
        args.putBoolean("facebookShare", facebookShare);
        args.putBoolean("twitterShare", twitterShare);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Arguments are read before super.onCreate. They must be present, so the fragment is
        // expected to come from newInstance.
        defaultImage = (Bitmap) getArguments().getParcelable("image");
        defaultMessage = getArguments().getString("defaultMessage");
        facebookShare = getArguments().getBoolean("facebookShare");
        twitterShare = getArguments().getBoolean("twitterShare");
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Facebook login is requested from the host as soon as the dialog is built, before the
        // user presses share. The host must be a BaseActivity for the cast to succeed.
        if (facebookShare) {
            ((BaseActivity) getActivity()).performFacebookAuthentication();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.title_share)
                .setPositiveButton(R.string.title_button_share,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Send to facebook and twitter. The dialog closes on this click, so
                                // a failure is reported through the activity, on its thread.
                                final Activity activity = getActivity();
                                if (facebookShare) {
                                    // The text is read at click time, so the user's edits are
                                    // posted rather than the default message.
                                    SocialHelpers.publishFacebookPostAsync(getActivity(), message
                                            .getText().toString(), defaultImage,
                                            new SocialHelpers.PublishPostCallback() {
                                                @Override
                                                public void postComplete() {
                                                    // Each network dismisses on its own success, so when
                                                    // both are selected the first one to finish closes
                                                    // the dialog.
                                                    dismiss();
                                                }

                                                @Override
                                                public void postError(String message) {
                                                    activity.runOnUiThread(new Runnable() {
                                                        public void run() {
                                                            Toast.makeText(activity, R.string.post_error_facebook, Toast.LENGTH_LONG).show();
                                                        }
                                                    });
                                                }
                                            });
                                }

                                if (twitterShare) {
                                    SocialHelpers.publishTwitterPostAsync(getActivity(), message
                                            .getText().toString(), null, defaultImage,
                                            new SocialHelpers.PublishPostCallback() {
                                                @Override
                                                public void postComplete() {
                                                    // The same rule applies as for Facebook: a Twitter
                                                    // success alone is enough to close the dialog.
                                                    dismiss();
                                                }

                                                @Override
                                                public void postError(String message) {
                                                    activity.runOnUiThread(new Runnable() {
                                                        public void run() {
                                                            Toast.makeText(activity, R.string.post_error_twitter, Toast.LENGTH_LONG).show();
                                                        }
                                                    });
                                                }
                                            });
                                }
                            }
                        })
                .setNegativeButton(R.string.title_button_cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dismiss();
                            }
                        });

        // Inflated with no parent because the AlertDialog hosts the view through setView.
        View view = getActivity().getLayoutInflater().inflate(R.layout.activity_social_share, null);
        builder.setView(view);

        message = (EditText) view.findViewById(R.id.etSocialMessage);
        image = (ImageView) view.findViewById(R.id.ivSocialImage);

        // With no image, the preview is set to GONE, so it takes no space instead of showing an
        // empty frame.
        if (defaultImage != null) {
            image.setImageBitmap(defaultImage);
        } else {
            image.setVisibility(View.GONE);
        }
        message.setText(defaultMessage);

        return builder.create();
    }
}
