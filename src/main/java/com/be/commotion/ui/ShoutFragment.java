/*
 * Lets the user compose a shout (text plus either one image or one audio clip) and send it,
 * optionally after posting the same text to Facebook and Twitter. onCreate binds the views and
 * click handlers. The attachment buttons launch the camera, the gallery or AudioRecorderActivity,
 * and onActivityResult stores the result in imageUri or audioPath and hides the other attachment
 * slot. The send menu item opens progressDialog and calls doPostWork, which chains the social
 * posts through their callbacks and then uploads any image and sends the chat message through
 * CommotionHttpClient. Callbacks that may arrive off the UI thread reach the views by posting
 * Runnables to them.
 */
package com.be.commotion.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.be.commotion.R;
import com.be.commotion.modules.Settings;
import com.be.commotion.modules.Station;
import com.be.commotion.modules.StationManager;
import com.be.commotion.modules.stream.items.StreamItemShout;
import com.be.commotion.util.CommotionHttpClient;
import com.be.commotion.util.HttpClientHelper;
import com.be.commotion.util.ImageUtility;
import com.be.commotion.util.SocialHelpers;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class ShoutFragment extends BaseActivity {
    /**
     * Content URI of the attached image, or null when none is attached. The camera path sets it
     * before the capture starts, by inserting a MediaStore row, and a cancelled capture clears it;
     * the gallery path sets it from the picked result. doPostWork and isValidMessage read it.
     */
    Uri imageUri;
    EditText txtShoutMessage;
    ImageView btnAttachImage, btnAttachAudio;
    ProgressDialog progressDialog;
    /**
     * Request codes that let onActivityResult tell which launched activity is returning. The two
     * permission codes are passed to requestPermissions instead.
     */
    private static final int ACTIVITY_SELECT_IMAGE = 200;
    private static final int ACTIVITY_SELECT_AUDIO = 300;
    private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 100;
    private static final int CAPTURE_IMAGE_PERMISSION_REQUEST_CODE = 1001;
    private static final int CAPTURE_AUDIO_PERMISSION_REQUEST_CODE = 1002;
    /**
     * Both lists must be fully granted, as checked by haveRequiredPermissions, before the camera
     * or the recorder is launched directly.
     */
    private static final String[] CAPTURE_IMAGE_PERMISSIONS = { Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA };
    private static final String[] CAPTURE_AUDIO_PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO};
    ImageButton btnRemoveImageAttachment, btnRemoveAudioAttachment;
    LinearLayout llAttachBar;

    /** Toast for shout success notification. */
    private Toast mShoutSuccessToast;
    /** Toast for shout error notification. */
    private Toast mShoutFailureToast;
    
    /**
     * Containers of the audio and image slots. Attaching one kind hides the other container, so a
     * shout carries at most one attachment type.
     */
    View rlAudio;
    View rlImage;

    /**
     * Intent extra keys. The reply keys are read in onCreate, and EXTRA_ATTACH_TYPE is written
     * into the camera result intent.
     */
    public static final String EXTRA_ATTACH_TYPE = "attachment_type";
    public static final String EXTRA_REPLY_ID = "ex_replyId";
    public static final String EXTRA_REPLY_CAPTION = "ex_repCap";
    public static final String EXTRA_REPLY_CONTEXT = "ex_repCon";
    public static final String EXTRA_DO_TWITTER_POST = "ex_twitter_post";

    /**
     * Reply target read from the launching intent. All three are passed unchanged to
     * sendChatMessage and may be null when the shout is not a reply.
     */
    private String replyId;
    private String replyCaption;
    private String replyContext;
    /**
     * File path returned by the recorder under the "filepath" extra; null means no audio is
     * attached.
     */
    String audioPath;

    /**
     * Each flag marks a pending social post. doPostWork runs that post, clears the flag on
     * success, and sends to the stream only once both flags are false.
     */
    boolean doFacebookPost;
    boolean doTwitterPost;

    /** Application settings. */
    private Settings mSettings;

    /**
     * Labels of the image chooser. Their order fixes the dialog indices: 0 is the camera and 1 is
     * the gallery.
     */
    ArrayList<String> imageAttachmentList = new ArrayList<>();
    private static final String TAG = "ShoutFragment";

    TextView txtCaption;
    ImageView ivAvatar;
    ProgressBar pbFacebook;
    ProgressBar pbTwitter;
    ImageButton btnFacebook;
    ImageButton btnTwitter;

    /**
     * Only CameraImage is written by the shown code, into the camera result intent.
     */
    public enum AttachmentType {
        GalleryImage,
        CameraImage,
        RecordAudio
    }

    /**
     * Facebook SDK helper that must receive the activity's lifecycle calls; onCreate forwards
     * savedInstanceState to it right after building it.
     */
    UiLifecycleHelper uiHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_shout);

        // Both toasts are built once and reused, so repeated failures reuse the same Toast object.
        mShoutFailureToast = Toast.makeText(this, "Shout failed to send", Toast.LENGTH_SHORT);
        mShoutSuccessToast = Toast.makeText(this, "Shout sent successfully!", Toast.LENGTH_SHORT);

        txtShoutMessage = (EditText) findViewById(R.id.txtShoutMessage);
        btnAttachImage = (ImageView) findViewById(R.id.btnAttachImage);
        btnRemoveImageAttachment = (ImageButton) findViewById(R.id.btnRemoveImage);
        btnRemoveAudioAttachment = (ImageButton) findViewById(R.id.btnRemoveAudio);

        btnAttachAudio = (ImageView) findViewById(R.id.btnAttachAudio);

        btnFacebook = (ImageButton) findViewById(R.id.ibFacebook);
        btnTwitter = (ImageButton) findViewById(R.id.ibTwitter);

        txtCaption = (TextView) findViewById(R.id.sdCaption);
        ivAvatar = (ImageView) findViewById(R.id.sdAvatar);

        pbFacebook = (ProgressBar) findViewById(R.id.pbFbSpinner);
        pbTwitter = (ProgressBar) findViewById(R.id.pbTwitterSpinner);

        llAttachBar = (LinearLayout) findViewById(R.id.llAttachBar);

        rlImage = findViewById(R.id.rlImage);
        rlAudio = findViewById(R.id.rlAudio);

        mSettings = Settings.getCommotionSettings(this);

        // Shows the stored caption first; a successful Facebook login later replaces it with the
        // returned full name.
        updateUserCaption(mSettings.getUserCaption());

        Intent intent = getIntent();

        if (intent != null) {
            replyId = intent.getStringExtra(EXTRA_REPLY_ID);
            replyCaption = intent.getStringExtra(EXTRA_REPLY_CAPTION);
            replyContext = intent.getStringExtra(EXTRA_REPLY_CONTEXT);

            boolean twitterPost = intent.getBooleanExtra(EXTRA_DO_TWITTER_POST, false);

            // The caller can preselect Twitter posting; toggleTwitterOn only sets the flag and
            // icon and does not check the login.
            if (twitterPost)
                toggleTwitterOn();
        }

        // For a reply, the text is prefilled with a mention and the cursor is moved to the end.
        // For example, a caption of "dj" gives "@dj " with the cursor at position 4.
        if (replyId != null && !replyId.equals("")) {
            txtShoutMessage.setText("@" + replyCaption + " ");
            txtShoutMessage.setSelection(txtShoutMessage.getText().length());
        }

        // When the Facebook session reports it is open, this callback fires a /me request. The
        // returned user is only read, and no field or view is updated from it.
        uiHelper = new UiLifecycleHelper(this, new Session.StatusCallback() {
            @Override
            public void call(Session session,
                             SessionState state,
                             Exception exception) {
                if (session.isOpened()) {
                    // make request to the /me API
                    Request.executeMeRequestAsync(session, new Request.GraphUserCallback() {

                        // callback after Graph API response with user object
                        @Override
                        public void onCompleted(GraphUser user, Response response) {
                            if (user != null) {
                                user.getName();
                            }
                        }
                    });
                }
            }
        });

        uiHelper.onCreate(savedInstanceState);

        btnFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // First tap with posting off: the spinner replaces feedback while authentication
                // runs, and the flag is set only in the success callback. A tap while posting is
                // on just turns posting off.
                if (!doFacebookPost) {
                    pbFacebook.setVisibility(View.VISIBLE);
                    Log.i("Commotion", "FacebookAuth: faceBookAuthenticateAsync");


                    SocialHelpers.faceBookAuthenticateAsync(ShoutFragment.this, new SocialHelpers.FaceBookAuthenticationCallback() {
                        @Override
                        public void onCompleted(final String fullName) {


                            // The auth callbacks may run off the UI thread, so state and views are
                            // changed inside a Runnable posted to the button.
                            btnFacebook.post(new Runnable() {
                                @Override
                                public void run() {
                                    doFacebookPost = true;
                                    btnFacebook.setImageResource(R.drawable.icon_shout_facebook_over);
                                    updateUserCaption(fullName);

                                    // Reloads the avatar three seconds later, so setAvatar reads
                                    // whatever avatar URL the settings hold at that moment rather
                                    // than at login completion.
                                    btnFacebook.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            setAvatar();
                                        }
                                    }, 3000);

                                    pbFacebook.setVisibility(View.GONE);
                                    btnFacebook.setVisibility(View.VISIBLE);
                                }
                            });


                        }

                        @Override
                        public void onError(final String message) {

                            // On failure the error text is shown in a dialog and the flag stays
                            // false, so the next tap retries authentication.
                            btnFacebook.post(new Runnable() {
                                @Override
                                public void run() {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(ShoutFragment.this);
                                    builder.setMessage(message).setTitle(R.string.dialog_title_fb_auth_error);
                                    AlertDialog dialog = builder.create();
                                    dialog.show();

                                    doFacebookPost = false;


                                    pbFacebook.setVisibility(View.GONE);
                                    btnFacebook.setVisibility(View.VISIBLE);
                                }
                            });

                        }
                    });

                } else {
                    toggleFacebookOff();


                }
            }
        });

        btnTwitter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (!doTwitterPost) {
                    // If already logged in, the tap only turns posting on. Otherwise it starts
                    // asynchronous authentication with the spinner shown and leaves doTwitterPost
                    // unchanged.
                    if (SocialHelpers.getIsTwitterLoggedIn(ShoutFragment.this)) {
                        toggleTwitterOn();
                    } else {
                        pbTwitter.setVisibility(View.VISIBLE);

                        SocialHelpers.authenticateTwitterAsync(ShoutFragment.this);

                    }
                } else {
                    toggleTwitterOff();
                }
            }
        });

        imageAttachmentList.add(getString(R.string.attachment_type_picture));
        imageAttachmentList.add(getString(R.string.attachment_type_gallery));

        btnAttachImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                // Without an image, shows the camera/gallery chooser. With one, the same tap drops
                // the image, restores the camera icon and shows the audio slot again. Weight sum 2
                // lets both slots share the bar.
                if (imageUri == null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ShoutFragment.this);
                    builder.setTitle(R.string.title_shout_image_attach);
                    builder.setItems(imageAttachmentList.toArray(new String[imageAttachmentList.size()]), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case 0:
                                    // The camera needs both storage and camera permission. When
                                    // any is missing, only the permission request is made, and the
                                    // camera is not started from this path.
                                    if (haveRequiredPermissions(CAPTURE_IMAGE_PERMISSIONS)) {
                                        startCameraIntent();
                                    } else {
                                        ActivityCompat.requestPermissions(ShoutFragment.this, CAPTURE_IMAGE_PERMISSIONS,
                                                CAPTURE_IMAGE_PERMISSION_REQUEST_CODE);
                                    }
                                    break;
                                case 1:
                                    startGalleryIntent();
                                    break;
                            }
                        }
                    });
                    AlertDialog d = builder.create();
                    d.show();
                } else {
                    imageUri = null;
                    rlAudio.setVisibility(View.VISIBLE);
                    btnAttachImage.setImageResource(R.drawable.icon_shout_camera);
                    llAttachBar.setWeightSum(2);
                }
            }
        });

        btnAttachAudio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Mirrors the image button: with no clip, this launches the recorder after the
                // permission check; with a clip, it clears audioPath and brings the image slot
                // back.
                if (audioPath == null) {
                    if (haveRequiredPermissions(CAPTURE_AUDIO_PERMISSIONS)) {
                        startAudioRecorderIntent();
                    } else {
                        ActivityCompat.requestPermissions(ShoutFragment.this, CAPTURE_AUDIO_PERMISSIONS,
                                CAPTURE_AUDIO_PERMISSION_REQUEST_CODE);
                    }

                } else {
                    audioPath = null;
                    rlImage.setVisibility(View.VISIBLE);
                    btnAttachAudio.setImageResource(R.drawable.icon_shout_audio);
                    llAttachBar.setWeightSum(2);

                }

            }
        });

        // Removal asks for confirmation first. OK clears imageUri, resets the icon and scale type,
        // hides this remove button and shows the audio slot again. Cancel changes nothing.
        btnRemoveImageAttachment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AlertDialog.Builder builder = new AlertDialog.Builder(ShoutFragment.this)
                        .setTitle(R.string.title_remove_attachment)
                        .setMessage(R.string.message_remove_attachment)
                        .setNegativeButton(R.string.title_button_cancel,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface,int j) {
                                    }
                                })
                        .setPositiveButton(R.string.title_button_ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        imageUri = null;

                                        btnAttachImage.setImageResource(R.drawable.icon_shout_camera);
                                        btnAttachImage.setScaleType(ImageView.ScaleType.CENTER);
                                        btnRemoveImageAttachment.setVisibility(View.GONE);
                                        rlAudio.setVisibility(View.VISIBLE);
                                        llAttachBar.setWeightSum(2);
                                    }
                                });
                builder.show();

            }
        });

        // Same confirmation flow for audio. OK clears audioPath and restores the image slot and
        // the two-slot weight sum.
        btnRemoveAudioAttachment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(ShoutFragment.this)
                        .setTitle(R.string.title_remove_attachment)
                        .setMessage(R.string.message_remove_attachment)
                        .setNegativeButton(R.string.title_button_cancel,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface,int j) {
                                    }
                                })
                        .setPositiveButton(R.string.title_button_ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        audioPath = null;

                                        btnAttachAudio.setImageResource(R.drawable.icon_shout_audio);
                                        btnAttachAudio.setScaleType(ImageView.ScaleType.CENTER);
                                        btnRemoveAudioAttachment.setVisibility(View.GONE);

                                        rlImage.setVisibility(View.VISIBLE);
                                        llAttachBar.setWeightSum(2);
                                    }
                                });
                builder.show();
            }
        });

        // Loads the avatar at start, from the network when a URL is known or from the bundled
        // placeholder otherwise.
        setAvatar();

        setTitleGraphic(R.string.title_activity_shout);
        showBackButton(true);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    private void updateUserCaption(String userName) {
        txtCaption.setText(userName);
    }

    /**
     * Clears the flag immediately. The icon change is posted because this is also called from
     * post-completion callbacks that may not be on the UI thread.
     */
    private void toggleFacebookOff() {
        doFacebookPost = false;
        btnFacebook.post(new Runnable() {
            @Override
            public void run() {
                btnFacebook.setImageResource(R.drawable.icon_shout_facebook);
            }
        });

    }

    /**
     * Returns false at the first permission not granted, so all entries must be granted. An empty
     * array yields true.
     */
    private Boolean haveRequiredPermissions(String[] permissions) {

        for (String permission : permissions) {

            if (ActivityCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;

    }

    /**
     * Only logs and delegates. The camera or recorder is not launched from here after a grant, so
     * the user must tap the button again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        Log.d(TAG, "onRequestPermissionsResult()");
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }


    /**
     * Replaces any fragment tagged "dialog" and adds the transaction to the back stack, so Back
     * dismisses the new Facebook login dialog.
     */
    private void showFbLoginFragment() {
        FragmentTransaction fb_ft = super.getFragmentManager().beginTransaction();
        Fragment fb_prev = super.getFragmentManager().findFragmentByTag("dialog");
        if (fb_prev != null) {
            fb_ft.remove(fb_prev);
        }
        fb_ft.addToBackStack(null);

        // Create and show the dialog.
        DialogFragment fbDialog = FbLoginDialogFragment.newInstance();
        fbDialog.show(fb_ft, "dialog");
    }

    /**
     * Same pattern as toggleFacebookOff: the flag changes at once and the icon update is posted to
     * the button.
     */
    private void toggleTwitterOff() {
        doTwitterPost = false;
        btnTwitter.post(new Runnable() {
            @Override
            public void run() {

                btnTwitter.setImageResource(R.drawable.icon_shout_twitter);
            }
        });

    }

    private void toggleTwitterOn() {
        doTwitterPost = true;
        btnTwitter.post(new Runnable() {

            @Override
            public void run() {

                btnTwitter.setImageResource(R.drawable.icon_shout_twitter_over);
            }
        });

    }


    /**
     * Inserts an empty MediaStore image row first and passes its URI as EXTRA_OUTPUT, so the
     * camera writes the photo there. The title is "com_" plus the current time formatted as
     * yyyyMMdd_HHmmss plus ".jpg". imageUri is set before any result arrives.
     */
    private void startCameraIntent() {

        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String fileName = "com_" + timeStamp + ".jpg";
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, fileName);
        values.put(MediaStore.Images.Media.DESCRIPTION, "Image capture by camera");
        imageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
        startActivityForResult(intent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
    }

    private void startGalleryIntent() {
        // The picked image URI comes back as the result data and is handled under
        // ACTIVITY_SELECT_IMAGE.
        Intent i = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(i, ACTIVITY_SELECT_IMAGE);
    }

    private void startAudioRecorderIntent() {
        // AudioRecorderActivity is expected to return the recorded file path in the "filepath"
        // extra.
        Intent audioI = new Intent(this, AudioRecorderActivity.class);
        startActivityForResult(audioI, ACTIVITY_SELECT_AUDIO);
    }

    /**
     * Called once from the send item and again from each social post's completion. Trace with only
     * Facebook on: the first call starts the Facebook post and skips the stream branch.
     * postComplete clears doFacebookPost and calls doPostWork again, and now both flags are false,
     * so the stream post runs. Any error stops the chain with the dialog closed.
     */
    private void doPostWork() {

        Bitmap postImage = null;

        // The bitmap is decoded once and passed to both social posts. Any decoding exception is
        // swallowed, leaving postImage null, and null is what gets passed on.
        if (imageUri != null) {
            try {
                postImage = ImageUtility.decodeSampledBitmapFromUri(this, imageUri, 640, 0);
            } catch (Exception ex) {

            }
        }

        if (doFacebookPost) {

            updateProgress(getString(R.string.progress_posting_facebook));

            SocialHelpers.publishFacebookPostAsync(this, txtShoutMessage.getText().toString(), "", postImage, new SocialHelpers.PublishPostCallback() {
                @Override
                public void postError(final String message) {
                    btnFacebook.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(ShoutFragment.this, getText(R.string.post_error_facebook), Toast.LENGTH_LONG).show();
                            ShoutFragment.this.closeProgressDialog();
                        }
                    });
                }

                @Override
                public void postComplete() {
                    toggleFacebookOff();
                    doPostWork();
                }
            });
        }

        if (doTwitterPost) {

            updateProgress(getString(R.string.progress_posting_twitter));
            SocialHelpers.publishTwitterPostAsync(this, txtShoutMessage.getText().toString(), "", postImage, new SocialHelpers.PublishPostCallback() {
                @Override
                public void postError(final String message) {
                    btnFacebook.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(ShoutFragment.this, getText(R.string.post_error_twitter), Toast.LENGTH_LONG).show();
                            ShoutFragment.this.closeProgressDialog();
                        }
                    });
                }

                @Override
                public void postComplete() {
                    toggleTwitterOff();
                    doPostWork();
                }
            });
        }

        // Reached once no social post is pending. The success handler closes the dialog, shows the
        // success toast and finishes the activity; the error handler logs, shows the failure toast
        // and closes the dialog, keeping the draft on screen.
        if (!doFacebookPost && !doTwitterPost) {

            updateProgress(getString(R.string.post_error_stream));

            final String message = txtShoutMessage.getText().toString();

            final com.android.volley.Response.Listener<String> successHandler = new com.android.volley.Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    closeProgressDialog();
                    mShoutSuccessToast.show();
                    finish();
                }
            };

            final com.android.volley.Response.ErrorListener errorHandler = new com.android.volley.Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e(TAG, "Failed to post message to commotion", error.getCause());
                    mShoutFailureToast.show();
                    closeProgressDialog();

                }
            };

            // An image is uploaded first from a stream on its content URI. The "uuid" from the
            // JSON reply builds the image URL sent with the message. An empty text becomes two
            // spaces, so "" is sent as "  ".
            if (imageUri != null) {

                try {
                    final InputStream imageStream = getContentResolver().openInputStream(imageUri);
                    CommotionHttpClient.getInstance(this).uploadImage(imageStream, new com.android.volley.Response.Listener<JSONObject>() {
                                @Override
                                public void onResponse(JSONObject response) {
                                    try {
                                        String imageUuid = response.getString("uuid");
                                        String imageUrl = System.getProperty("commotion.shout.image.url", "http://i.shoutimages.example/image/640x480/") + imageUuid + ".jpg";
                                        String messageTrimmed = (message.equals("") ? "  " : message);

                                        CommotionHttpClient.getInstance(ShoutFragment.this).sendChatMessage(replyId, replyContext, replyCaption, messageTrimmed, imageUrl, audioPath, successHandler, errorHandler);
                                    } catch (JSONException e) {
                                        mShoutFailureToast.show();
                                        closeProgressDialog();
                                    }
                                }
                            }, errorHandler
                    );
                } catch (FileNotFoundException e) {
                    mShoutFailureToast.show();
                    closeProgressDialog();
                }

            } else {
                // Without an image, the message is sent directly with a null image URL, plus any
                // audioPath and reply fields.
                CommotionHttpClient.getInstance(this).sendChatMessage(replyId, replyContext, replyCaption, message, null, audioPath, successHandler, errorHandler);
            }
        }
    }

    /**
     * Posted to a view so it can be called from network callbacks. progressDialog must already
     * exist, which only happens in the send handler before doPostWork.
     */
    private void closeProgressDialog() {
        btnAttachImage.post(new Runnable() {
            @Override
            public void run() {
                progressDialog.dismiss();
            }
        });
    }

    /**
     * Same threading rule as closeProgressDialog: the text change runs on the UI thread and needs
     * the dialog created by the send handler.
     */
    private void updateProgress(final String message) {
        btnAttachImage.post(new Runnable() {
            @Override
            public void run() {
                progressDialog.setMessage(message);
            }
        });
    }

    /**
     * Picks the Facebook avatar if Facebook is authenticated, else the Twitter one if Twitter is,
     * else the user avatar. Each URL goes through getRoundedAvatarUrl.
     */
    private void setAvatar() {

        String url = StreamItemShout.getRoundedAvatarUrl(mSettings.getUserAvatarUrl());

        if (mSettings.isFacebookAuthenticated()) {
            url = StreamItemShout.getRoundedAvatarUrl(mSettings.getFacebookAvatarUrl());
        } else if (mSettings.isTwitterAuthenticated()) {
            url = StreamItemShout.getRoundedAvatarUrl(mSettings.getTwitterAvatarUrl());
        }

        final String avatarUrl = url;

        if (!avatarUrl.equals("")) {

            Bitmap icon = BitmapFactory.decodeResource(getResources(),
                    R.drawable.ic_person_black_48dp);

            Bitmap errorAvatar = ImageUtility.createCirclularBitmap(icon);

            if (errorAvatar != null) {
            }

            // The download runs on a new thread, and only the resulting bitmap is posted back to
            // the view. A null download leaves the current image as it is.
            Thread t = new Thread() {
                @Override
                public void run() {
                    final Bitmap bmp = HttpClientHelper.downloadImage(avatarUrl);


                    if (bmp != null) {
                        ivAvatar.post(new Runnable() {
                            @Override
                            public void run() {
                                ivAvatar.setImageBitmap(bmp);
                                ivAvatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            }
                        });
                    }
                }
            };

            t.start();
        } else {
            // With no URL, the bundled person icon is cropped to a circle and shown synchronously.
            Bitmap icon = BitmapFactory.decodeResource(getResources(),
                    R.drawable.ic_person_black_48dp);

            Bitmap roundedAvatar = ImageUtility.createCirclularBitmap(icon);

            if (roundedAvatar != null) {
                ivAvatar.setImageBitmap(roundedAvatar);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled child only sets this activity's result to cancelled, and attachment state is
        // left as it was, except that a cancelled camera clears imageUri, which was set to an
        // empty row before the capture started.
        if (resultCode == RESULT_CANCELED)

        {
            this.setResult(RESULT_CANCELED, data);
            if (requestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE)
                imageUri = null;
        } else {

            switch (requestCode) {
                case CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE:
                    if (resultCode == RESULT_OK) {
                        // Image captured and saved to fileUri specified in the Intent
                        if (data == null) {
                            data = new Intent();
                            data.setData(imageUri);
                        }

                        data.putExtra(EXTRA_ATTACH_TYPE, AttachmentType.CameraImage);
                        if (data.getData() == null) {
                            data.setData(imageUri);
                        }


                    }
                    setAttachedImage();

                    break;

                case ACTIVITY_SELECT_IMAGE:
                    if (data != null) {
                        // Only a non-null result replaces imageUri. setAttachedImage then loads
                        // whatever imageUri holds.
                        imageUri = data.getData();
                    }
                    setAttachedImage();

                    break;

                case ACTIVITY_SELECT_AUDIO:
                    // The image slot is hidden and the audio slot gets the full bar (weight sum 1)
                    // before the path is read. The remove button shows even if data is null and
                    // audioPath stays unset.
                    llAttachBar.setWeightSum(1);
                    rlImage.setVisibility(View.GONE);
                    btnRemoveAudioAttachment.setVisibility(View.VISIBLE);
                    if (data != null) {
                        audioPath = data.getExtras().getString(AudioRecorderActivity.EXTRA_FILE_PATH);
                    }
                    break;
            }
        }
    }

    /**
     * Loads imageUri, sampled down to about 640 pixels wide, as the button's thumbnail, hides the
     * audio slot and shows the remove button. If loading throws, the error is only logged and the
     * views stay unchanged, while imageUri keeps its value.
     */
    private void setAttachedImage() {

        try {
            Bitmap bitmap = ImageUtility.decodeSampledBitmapFromUri(this, imageUri, 640, 0);
            btnAttachImage.setImageBitmap(bitmap);
            btnAttachImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
            rlAudio.setVisibility(View.GONE);
            llAttachBar.setWeightSum(1);
            btnRemoveImageAttachment.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            Log.e(TAG, "Failed to attach image to message", ex);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    private static final int MENU_SEND = 110;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds the send action with id MENU_SEND, always shown in the action bar; it is handled in
        // onOptionsItemSelected.
        menu.add(Menu.NONE, MENU_SEND, Menu.FIRST, R.string.menu_send)
                .setIcon(R.drawable.ic_send_white_24dp)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * A shout is sendable with any attachment or with non-blank text. For example, "   " with
     * nothing attached fails, while an empty text with an image passes.
     */
    private boolean isValidMessage() {
        String text = txtShoutMessage.getText().toString();

        return imageUri != null || audioPath != null || !text.trim().isEmpty();
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_SEND:
                Station s = StationManager.getDefaultManager(this)
                        .getStation(mSettings.getCurrentStationKey());
                if (s == null
                        || !mSettings.isAuthenticationRequired()
                        || !mSettings.isFacebookAuthenticated()
                        || !mSettings.isTwitterAuthenticated()) {

                    // The progress dialog is created here, before doPostWork, because every later
                    // progress update and close uses this instance.
                    if (isValidMessage()) {

                        progressDialog = new ProgressDialog(this);
                        progressDialog.setTitle(R.string.title_shout_post);
                        progressDialog.setIndeterminate(true);
                        progressDialog.show();

                        doPostWork();
                    } else {
                        Toast.makeText(ShoutFragment.this, "Must provide an image, an audio clip, or a message to send shout", Toast.LENGTH_LONG).show();
                    }

                } else {
                    Toast.makeText(this,
                            getText(R.string.post_requires_authentication),
                            Toast.LENGTH_LONG).show();
                }
                break;
            // The home arrow enabled by showBackButton closes the activity without sending.
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
