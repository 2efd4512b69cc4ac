package com.fendator.capacitor.util.capacitor

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.getcapacitor.Plugin
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * A coroutine scope that is also a lifecycle owner: a block may launch and repeatOnLifecycle.
 */
interface LifecycleOwnerScope : CoroutineScope, LifecycleOwner

/**
 * Starts a block in a [LifecycleOwnerScope].
 */
fun interface CoroutineLauncher {
    fun launch(block: suspend LifecycleOwnerScope.() -> Unit)
}

/**
 * Runs [block] with [customCoroutineLauncher], by default in the plugin activity's lifecycleScope.
 */
fun Plugin.launch(
    customCoroutineLauncher: CoroutineLauncher? = null,
    block: suspend LifecycleOwnerScope.() -> Unit,
) {
    val launcher = customCoroutineLauncher ?: CoroutineLauncher { activityBlock ->
        activity.lifecycleScope.launch {
            object : LifecycleOwnerScope, CoroutineScope by this, LifecycleOwner by activity {}
                .activityBlock()
        }
    }
    launcher.launch(block)
}
