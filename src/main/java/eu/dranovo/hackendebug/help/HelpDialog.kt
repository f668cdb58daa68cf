/*
 * Shows a title-less dialog whose content is a Compose view hosting a WebView that loads a help
 * page bundled in the app assets. onCreateDialog inflates the binding, builds a plain Dialog
 * around its root and then calls init(), which attaches the Compose content. The binding lives
 * from onCreateDialog until onDestroyView. show() adds the fragment under its class name, first
 * removing any instance already registered under that tag.
 */
package eu.dranovo.hackendebug.help

import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.webkit.WebView
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.viewinterop.AndroidView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import eu.dranovo.hackendebug.databinding.DialogAboutBinding
import eu.dranovo.hackendebug.utils.logException

class HelpDialog : DialogFragment() {

    // cleared in onDestroyView
    var binding: DialogAboutBinding? = null
    val TAG = javaClass.simpleName

    val assetUrl: String = "file:///android_asset/help/index.html"

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The dialog returned by super is discarded; a new Dialog built on the activity is
        // returned instead.
        super.onCreateDialog(savedInstanceState)

        val binding = DialogAboutBinding.inflate(layoutInflater)
        this.binding = binding
        val dialogRoot = binding.root

        // Create the dialog
        val dialog = Dialog(requireActivity())

        // requestWindowFeature must be called before setContentView
        dialog.apply {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(dialogRoot)
        }

        // init() dereferences binding with !!, so it has to run after this.binding is assigned
        // above.
        init()
        return dialog
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }

    fun init() {
        // Ties disposal of the composition to the lifecycle owner of the view tree.
        binding!!.composeViewAbout.setViewCompositionStrategy(
            ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed
        )

        binding!!.composeViewAbout.setContent {
            helpDialog()
        }
    }

    @Composable
    fun helpDialog() {
        MaterialTheme() {
            // factory runs once to create the WebView; update runs after it and again on
            // recomposition, each time reloading the same asset page.
            AndroidView(
                factory = {
                    WebView(it).apply {
                       layoutParams =
                            ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT,
                            )
                        setWebViewClient(HelpWebViewClient())
                        loadUrl(assetUrl)
                    }
                }, update = {
                    it.loadUrl(assetUrl)

                }
            )
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    fun show(fragmentManager: FragmentManager) {
        try {
            val ft = fragmentManager.beginTransaction()
            // Uses the same fully qualified class name as the tag passed to add below, so calling
            // show again swaps the old instance for this one in a single transaction.
            val prev = fragmentManager.findFragmentByTag(javaClass.name)
            if (prev != null) {
                ft.remove(prev)
            }
            ft.add(this, javaClass.name)
            ft.commit()
        } catch (ex: Exception) {
            // Failures such as commit after the activity state was saved are logged instead of
            // thrown.
            logException(ex)
        }
    }
}
