/*
 * Base of the screen view models: one coroutine scope on the UI dispatcher, work started through
 * launchSafe, and dispose to cancel it when the screen goes away.
 */
package kz.torvelia.core

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

open class BaseViewModel {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    // An exception that escapes the block is reported and dropped, so it never ends the scope.
    protected fun launchSafe(block: suspend CoroutineScope.() -> Unit): Job = scope.launch {
        try {
            block()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            System.err.println("${this@BaseViewModel::class.simpleName}: $e")
        }
    }

    open fun dispose() {
        scope.cancel()
    }
}
