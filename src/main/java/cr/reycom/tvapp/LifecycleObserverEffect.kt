/*
 * Removes a lifecycle observer from its owner's lifecycle when the Compose effect that returned
 * this result is disposed.
 */
package cr.reycom.tvapp

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class LifecycleObserverEffect(
    private val lifecycleOwner: LifecycleOwner,
    private val obs: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(obs)
    }
}
