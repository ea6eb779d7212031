package com.be.commotion.ui;

import android.app.DialogFragment;

/**
 * Dialog fragment that ShoutFragment.showFbLoginFragment shows; it adds nothing to DialogFragment.
 */
public class FbLoginDialogFragment extends DialogFragment {

    public static FbLoginDialogFragment newInstance() {
        return new FbLoginDialogFragment();
    }
}
