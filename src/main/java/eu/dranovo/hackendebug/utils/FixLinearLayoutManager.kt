package eu.dranovo.hackendebug.utils

import android.content.Context
import android.util.Log
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * LinearLayoutManager for lists whose data changes quickly (logcat): a layout pass that meets an
 * adapter changed since the last notify logs the inconsistency instead of crashing the app, and
 * the next notify lays the list out again.
 */
class FixLinearLayoutManager(context: Context?) : LinearLayoutManager(context) {

    override fun onLayoutChildren(recycler: RecyclerView.Recycler?, state: RecyclerView.State?) {
        try {
            super.onLayoutChildren(recycler, state)
        } catch (e: IndexOutOfBoundsException) {
            Log.e(TAG, "Inconsistent list during layout", e)
        }
    }

    override fun supportsPredictiveItemAnimations(): Boolean = false

    companion object {
        private const val TAG = "FixLinearLayoutManager"
    }
}
