package com.dravalia;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

/**
 * Shows a Dialog that was built elsewhere through a support DialogFragment, so that the fragment
 * manager owns its lifetime. The show may come from onStart before super.onStart(), so it is
 * committed allowing state loss; the caller builds the dialog again on every start.
 */
public class DialogFragmentBridge extends DialogFragment {
    private Dialog dialog;

    public static void show(FragmentManager fragmentManager, String tag, Dialog dialog) {
        DialogFragmentBridge fragment = new DialogFragmentBridge();
        fragment.dialog = dialog;
        fragmentManager.beginTransaction().add(fragment, tag).commitAllowingStateLoss();
    }

    /**
     * Recreated by the fragment manager, the bridge has lost its dialog and shows none.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setShowsDialog(dialog != null);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return dialog;
    }
}
