/*
 * Binds each ProcessData to a recycled row and wires its buttons to the callbacks passed in; TERM
 * and KILL both go through onSignal. ListAdapter diffs each submitted list by pid, so a row keeps
 * its place while its process lives and is rebound only when its item no longer compares equal.
 * Icon loads go to a shared pool of two threads. Each holder remembers the package it last asked
 * for, and a posted result is dropped when the row has been rebound since.
 */
package eu.dranovo.hackendebug.processes

import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import eu.dranovo.hackendebug.R
import java.util.concurrent.Executors

/**
 * Rows of the process list. Icons come from iconLoader, which may block (it fetches from the
 * target), so it runs off the main thread and the result is set only if the row still shows the
 * same package.
 */
class ProcessAdapter(
    private val iconLoader: (String) -> Drawable?,
    private val onClick: (ProcessData) -> Unit,
    private val onForceStop: (ProcessData) -> Unit,
    private val onSignal: (ProcessData, String) -> Unit,
    private val onCopy: (ProcessData) -> Unit,
) : ListAdapter<ProcessData, ProcessAdapter.ViewHolder>(DIFF) {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val icon: ImageView = view.findViewById(R.id.iv_process_icon)
        val name: TextView = view.findViewById(R.id.tv_process_name)
        val packageName: TextView = view.findViewById(R.id.tv_process_package)
        val info: TextView = view.findViewById(R.id.tv_process_info)
        val forceStop: Button = view.findViewById(R.id.but_process_force_stop)
        val term: Button = view.findViewById(R.id.but_process_term)
        val kill: Button = view.findViewById(R.id.but_process_kill)
        val copy: Button = view.findViewById(R.id.but_process_copy)
        /**
         * The package this row last asked an icon for; a result is applied only while it still
         * matches.
         */
        var iconPackage: String? = null
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.process_item, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val process = getItem(position)
        val context = holder.itemView.context
        holder.name.text = process.label
        // A process without a package hides both the package line and the force-stop button.
        holder.packageName.visibility = if (process.packageName != null) View.VISIBLE else View.GONE
        holder.packageName.text = process.packageName
        holder.info.text = context.getString(
            R.string.process_row_info,
            process.pid,
            process.user,
            ProcessParser.formatKb(process.memory),
            process.state
        )
        holder.forceStop.visibility = if (process.packageName != null) View.VISIBLE else View.GONE
        holder.itemView.setOnClickListener { onClick(process) }
        holder.forceStop.setOnClickListener { onForceStop(process) }
        holder.term.setOnClickListener { onSignal(process, "TERM") }
        holder.kill.setOnClickListener { onSignal(process, "KILL") }
        holder.copy.setOnClickListener { onCopy(process) }

        // The default icon is set first, so a recycled row never shows the previous process's icon
        // while the new one loads or when none comes.
        holder.icon.setImageResource(android.R.drawable.sym_def_app_icon)
        val packageName = process.packageName
        holder.iconPackage = packageName
        if (packageName != null) {
            ICON_EXECUTOR.execute {
                val icon = iconLoader(packageName)
                // The result is posted back to the main thread, where the views may be touched.
                holder.icon.post {
                    // A null icon leaves the default in place, and a row rebound to another
                    // package ignores the late result.
                    if (icon != null && holder.iconPackage == packageName) holder.icon.setImageDrawable(icon)
                }
            }
        }
    }

    companion object {
        /**
         * Two daemon threads are shared by every adapter instance, and as daemons they never keep
         * the process alive.
         */
        private val ICON_EXECUTOR = Executors.newFixedThreadPool(2) { runnable ->
            Thread(runnable, "process-icons").apply { isDaemon = true }
        }

        private val DIFF = object : DiffUtil.ItemCallback<ProcessData>() {
            // Rows are matched by pid, so a process whose details change is updated in place
            // rather than removed and added.
            override fun areItemsTheSame(oldItem: ProcessData, newItem: ProcessData) = oldItem.pid == newItem.pid
            override fun areContentsTheSame(oldItem: ProcessData, newItem: ProcessData) = oldItem == newItem
        }
    }
}
