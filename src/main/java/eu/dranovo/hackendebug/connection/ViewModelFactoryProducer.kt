/*
 * Supplies the ViewModelProvider.Factory, using the lazily resolved owner's default factory when
 * it has a non-null one and otherwise the fragment's own default factory.
 */
package eu.dranovo.hackendebug.connection

import androidx.fragment.app.Fragment
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner

internal class ViewModelFactoryProducer(
    private val fragment: Fragment,
    private val ownerDelegate: Lazy<ViewModelStoreOwner>
): () -> ViewModelProvider.Factory {
    override fun invoke(): ViewModelProvider.Factory {
        val owner = ownerDelegate.value
        // An owner that does not provide default factories goes straight to the fragment fallback.
        if (owner is HasDefaultViewModelProviderFactory) {
            val factory: ViewModelProvider.Factory? = owner.defaultViewModelProviderFactory
            if (factory != null) {
                return factory
            }
        }
        // Fall back to the fragment's own default factory
        return fragment.defaultViewModelProviderFactory
    }
}
