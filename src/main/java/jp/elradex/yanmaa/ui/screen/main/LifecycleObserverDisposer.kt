/*
 * Unregisters a lifecycle observer when a Compose DisposableEffect leaves composition by removing
 * the stored observer from the stored owner's lifecycle.
 */
package jp.elradex.yanmaa.ui.screen.main

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/**
 * Lifecycle観察者の登録を解除するためのDisposable Effectの結果
 */
class LifecycleObserverDisposer(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
