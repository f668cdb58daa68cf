/*
 * Shows a simple alert with a title, a message and a single positive button. It takes its text
 * from the fragment arguments set up by newInstance, and missing values fall back to defaults. The
 * button runs an optional callback and then closes the dialog.
 */
package eu.dranovo.hackendebug.engagement

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import eu.dranovo.hackendebug.R

class TipDialogFragment : DialogFragment() {

    /**
     * Called when the positive button is pressed. The fragment arguments do not carry this
     * callback, so the caller sets it directly.
     */
    var onActionListener: (() -> Unit)? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // With no arguments, the title falls back to "Tip", the message to an empty string and the
        // button label to the platform's OK text.
        val title = arguments?.getString("title") ?: "Tip"
        val msg = arguments?.getString("msg") ?: ""
        val buttonText = arguments?.getString("btn_text") ?: getString(android.R.string.ok)

        return AlertDialog.Builder(requireContext())
            .setTitle(title)
            .setMessage(msg)
            .setIcon(R.mipmap.logo)
            .setPositiveButton(buttonText) { _, _ ->
                onActionListener?.invoke()
                // The callback runs first and the dialog is then dismissed.
                dismiss()
            }
            .create()
    }

    companion object {
        fun newInstance(title: String, msg: String, buttonText: String? = null): TipDialogFragment {
            return TipDialogFragment().apply {
                arguments = Bundle().apply {
                    putString("title", title)
                    putString("msg", msg)
                    // The key is left out when buttonText is null, so onCreateDialog uses the OK
                    // label.
                    if (buttonText != null) {
                        putString("btn_text", buttonText)
                    }
                }
            }
        }
    }
}
