/*
 * Supplies CreationExtras for ViewModel creation, preferring a caller-given producer that returns
 * non-null extras, then the lazily resolved owner's default extras, and otherwise an empty set.
 */
package eu.dranovo.hackendebug.connection

import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.CreationExtras

internal class ViewModelExtrasProducer(
    private val extrasProducer: (() -> CreationExtras)?,
    private val ownerDelegate: Lazy<ViewModelStoreOwner>
): () -> CreationExtras {
    override fun invoke(): CreationExtras {
        // Copying the property into a local lets the null check smart-cast it for the call.
        val extrasProducer = extrasProducer
        if (extrasProducer != null) {
            val extras: CreationExtras? = extrasProducer()
            if (extras != null) {
                return extras
            }
        }

        // Fall back to the owner's default extras, or empty ones
        val owner = ownerDelegate.value
        // The lazy owner is resolved only on this fallback path, so a producer that returns extras
        // never forces it.
        if (owner is HasDefaultViewModelProviderFactory) {
            return owner.defaultViewModelCreationExtras
        }
        return CreationExtras.Empty
    }
}
