/*
 * Builds an alert dialog around the process_detail_dialog layout and fills its title and four text
 * views from the shared view model's detailState. Collection runs on the fragment's lifecycle
 * scope and pauses below STARTED. Each emission rewrites the title and all four sections together,
 * so sections the view model has not reached yet show their loading text. A null state leaves the
 * views as they were inflated.
 */
package eu.dranovo.hackendebug.processes

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import eu.dranovo.hackendebug.R
import kotlinx.coroutines.launch

/**
 * Memory, threads, open files and sockets of the process ProcessFragment's view model loads. It
 * is shown in ProcessFragment's child fragment manager and shares that fragment's view model.
 */
class ProcessDetailDialogFragment : DialogFragment() {

    /**
     * Scoped to the parent fragment, so the dialog must be shown from the child manager of the
     * fragment that calls loadDetails; requireParentFragment throws when there is no parent
     * fragment.
     */
    private val processViewModel: ProcessViewModel by viewModels({ requireParentFragment() })

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val view = LayoutInflater.from(requireContext()).inflate(R.layout.process_detail_dialog, null)
        val memory = view.findViewById<TextView>(R.id.tv_detail_memory)
        val threads = view.findViewById<TextView>(R.id.tv_detail_threads)
        val openFiles = view.findViewById<TextView>(R.id.tv_detail_open_files)
        val sockets = view.findViewById<TextView>(R.id.tv_detail_sockets)
        val dialog = AlertDialog.Builder(requireContext())
            .setTitle(R.string.process_details)
            .setView(view)
            .setPositiveButton(android.R.string.ok, null)
            .create()

        lifecycleScope.launch {
            // detailState is a StateFlow, so collection that resumes after a stop gets the latest
            // details at once.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                processViewModel.detailState.collect { detail ->
                    if (detail == null) return@collect
                    dialog.setTitle(getString(R.string.process_details_title, detail.process.label, detail.process.pid))
                    memory.text = sectionText(R.string.process_detail_memory, detail.memory)
                    threads.text = sectionText(R.string.process_detail_threads, detail.threads)
                    openFiles.text = sectionText(R.string.process_detail_open_files, detail.openFiles)
                    sockets.text = sectionText(R.string.process_detail_sockets, detail.sockets)
                }
            }
        }
        return dialog
    }

    private fun sectionText(title: Int, section: ProcessDetailSection): String {
        val body = when (section.state) {
            DetailState.IDLE -> ""
            DetailState.LOADING -> getString(R.string.process_detail_loading)
            DetailState.LOADED -> section.summary
            // An error puts the summary and the explanation on separate lines and drops whichever
            // is blank, so a process that is gone shows only the explanation.
            DetailState.ERROR -> listOf(section.summary, section.explanation).filter { it.isNotBlank() }.joinToString("\n")
        }
        // Example: a LOADING memory section yields the memory title, a newline and the loading
        // text; an IDLE section yields the title and an empty line.
        return getString(title) + "\n" + body
    }
}
