package com.selradex.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.selradex.app.data.NoiseEngine
import com.selradex.app.data.Prefs
import kotlinx.coroutines.CoroutineScope

/** Fires a noise burst, then refreshes the shown noise count from Prefs
 * and clears the sending flag. */
internal class SendNoiseBurst(
    private val context: Context,
    private val prefs: Prefs,
    private val noiseCount: MutableState<Long>,
    private val sending: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        NoiseEngine.burst(context, true)
        noiseCount.value = prefs.noiseCount
        sending.value = false
    }
}
