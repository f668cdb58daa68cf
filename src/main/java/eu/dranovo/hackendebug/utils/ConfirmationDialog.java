/*
 * Builds a yes/no dialog from a title and message kept in its arguments. `create` stores them, and
 * `onCreateDialog` reads them back when the dialog is built. On confirm, it calls back the
 * fragment that the caller set beforehand with `setTargetFragment`. `show` adds the dialog under
 * its class name as the tag.
 */
package eu.dranovo.hackendebug.utils;

import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import eu.dranovo.hackendebug.R;

/**
 * Asks the user to confirm an action. On confirm the target fragment gets onActivityResult with
 * its request code and RESULT_CONFIRMED; cancelling tells it nothing.
 */
public class ConfirmationDialog extends DialogFragment {
    private static final String TAG = "ConfirmationDialog";

    /**
     * Passed as the `resultCode` on confirm, alongside the request code given with the target
     * fragment.
     */
    public static final int RESULT_CONFIRMED = 9997;

    private static final String KEY_TITLE = "ConfirmationDialog.key.title";
    private static final String KEY_MSG = "ConfirmationDialog.key.msg";

    /**
     * Keeping title and message in the arguments `Bundle` rather than in fields lets them survive
     * when the framework recreates the fragment through its no-arg constructor. A null or empty
     * title gives a dialog without a title.
     */
    public static ConfirmationDialog create(String title, String msg) {
        ConfirmationDialog dialog = new ConfirmationDialog();
        Bundle args = new Bundle();
        args.putString(KEY_TITLE, title);
        args.putString(KEY_MSG, msg);
        dialog.setArguments(args);
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = requireArguments();
        String title = args.getString(KEY_TITLE);
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext())
                .setMessage(args.getString(KEY_MSG))
                .setPositiveButton(R.string.confirm_yes, (dialog, which) -> {
                    @SuppressWarnings("deprecation")
                    Fragment target = getTargetFragment();
                    // With no target set, a confirm is only logged, and the dialog still closes.
                    if (target != null) {
                        //noinspection deprecation
                        target.onActivityResult(getTargetRequestCode(), RESULT_CONFIRMED, null);
                    } else {
                        Log.e(TAG, "No target fragment for the confirmation");
                    }
                })
                .setNegativeButton(R.string.confirm_no, null);
        // An empty title would leave a blank title bar
        if (title != null && !title.isEmpty()) {
            builder.setTitle(title);
        }
        return builder.create();
    }

    /**
     * Shows this dialog, replacing one already shown under the same tag.
     */
    public void show(FragmentManager manager) {
        if (manager == null) {
            Log.e(TAG, "No fragment manager to show the dialog");
            return;
        }
        FragmentTransaction transaction = manager.beginTransaction();
        // The tag is the class name, so any shown `ConfirmationDialog` counts as the previous one.
        // Removing it in the same transaction as the add keeps at most one on screen.
        Fragment prev = manager.findFragmentByTag(getClass().getName());
        if (prev != null) {
            transaction.remove(prev);
        }
        transaction.add(this, getClass().getName());
        // `commit` runs asynchronously and throws if the host has already saved its state.
        transaction.commit();
    }
}
