/*
 * Feeds log lines to a RecyclerView as text rows, coloured by one character, with a
 * case-insensitive substring filter. originalData keeps the full list, and filteredData holds what
 * is displayed. getItemCount and onBindViewHolder read only filteredData. ItemFilter computes
 * matches from originalData, then publishResults swaps filteredData, notifies the view and, when
 * scrollToLastLine is set, scrolls the attached list to its last row.
 */
package eu.dranovo.hackendebug.logcat

import android.graphics.Color
import android.util.Log
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import eu.dranovo.hackendebug.R
import eu.dranovo.hackendebug.utils.logException
import java.util.Locale

class LogcatAdapter(myDataset: List<String>, _logList: RecyclerView?) : RecyclerView.Adapter<LogcatAdapter.ViewHolder>(), Filterable {

    /**
     * May be null, in which case publishResults skips scrolling.
     */
    private val logList: RecyclerView?
    private var scrollToLastLine = true

    /**
     * Filtering always starts from this list, so a narrower filter followed by a wider one still
     * sees every line.
     */
    private var originalData: List<String>? = myDataset

    private var filteredData: List<String>? = myDataset
    private val itemFilter: ItemFilter = ItemFilter()

    init {
        logList = _logList
    }

    inner class ItemFilter : Filter() {

        override fun performFiltering(constraint: CharSequence?): FilterResults {

            val results = Filter.FilterResults()
            try {

                // A null or empty constraint returns the whole list. Otherwise, for example, "ERR"
                // becomes "err" and matches "Error in x".
                if (constraint?.isNotEmpty() == true) {
                    val filterValueString = constraint.toString().lowercase(Locale.ROOT)

                    results.values = originalData!!.filter { log ->
                        return@filter log.lowercase(Locale.ROOT).contains(filterValueString)
                    }
                    results.count = (results.values as List<String>).size

                } else {
                    results.values = originalData
                    results.count = originalData!!.size
                }
            } catch (ex: Exception) {
                // On an exception the results keep their defaults (null values, count 0), so
                // publishResults sets filteredData to null and the list shows no rows.
                logException(ex)
            }
            return results
        }

        override fun publishResults(constraint: CharSequence, results: Filter.FilterResults) {
            filteredData = results.values as ArrayList<String>?

            notifyDataSetChanged()

            if (scrollToLastLine) {
                // With 5 filtered lines this scrolls to position 4; an empty or null list gives -1
                // and no scroll.
                val lastPosition = (getFilteredData()?.size ?: 0) - 1
                if (lastPosition >= 0)
                    logList?.scrollToPosition(lastPosition)
            }
        }
    }

    fun getFilteredData(): List<String>? {
        return filteredData;
    }

    override fun getFilter(): Filter {
        return itemFilter;
    }

    companion object {
        private const val TAG = "LogcatAdapter"
    }

    class ViewHolder(
        var lineTv: TextView,
    ) : RecyclerView.ViewHolder(
        lineTv
    )

    /**
     * Takes effect the next time filter results are published.
     */
    fun setScrollToLastLine(value: Boolean) {
        scrollToLastLine = value;
    }

    fun getScrollToLastLine(): Boolean {
        return scrollToLastLine;
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LogcatAdapter.ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.logcat_item, parent, false) as TextView


        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: LogcatAdapter.ViewHolder, position: Int) {
        val line = getFilteredData()?.get(position)

        if (line != null) {
            holder.lineTv.text = line

            // The character at index 31 picks the colour: 'E' is red and 'W' is yellow. Anything
            // else, including any line of 31 characters or fewer, is blue.
            if (line.length > 31 && line[31] == 'E') {
                holder.lineTv.setTextColor(Color.RED)
            } else if (line.length > 31 && line[31] == 'W') {
                holder.lineTv.setTextColor(Color.YELLOW)
            } else {
                holder.lineTv.setTextColor(Color.BLUE)
            }
        } else {
            // Reached when filteredData is null or holds a null entry at this position.
            Log.e(TAG, "Got null lines for position $position")
        }
    }

    // Return the size of your dataset (invoked by the layout manager)
    override fun getItemCount(): Int {
        return getFilteredData()?.size ?: 0
    }

    override fun getItemId(position: Int): Long {
        // Ids follow the position, not the content, so they change whenever filtering shifts rows.
        return position.toLong()
    }

    override fun getItemViewType(position: Int): Int {
        return position
    }


}
