package com.quavivio.noxmessenger

import android.util.Log
import kotlin.math.min
import kotlinx.coroutines.delay

/**
 * Retries the trusted connection with growing delays (capped at the last one)
 * until it succeeds or reconnection is no longer allowed.
 */
internal suspend fun NoxViewModel.runScheduleReconnect(
    reason: Throwable,
    host: String,
    port: Int,
    username: String,
    fingerprint: String
) {
    val delays = longArrayOf(0, 1_000, 2_000, 4_000, 8_000, 15_000, 30_000)
    var lastError: Throwable = reason
    var attempt = 0
    while (true) {
        // The most recent failure is logged when retrying stops.
        if (!allowReconnect) {
            Log.i("NoxMessenger", "Background reconnection stopped", lastError)
            return
        }
        // Attempts past the table reuse the last delay: attempt 0 is immediate, attempt 9 waits
        // 30 s.
        val effectiveDelayMillis = delays[min(attempt, delays.lastIndex)]
        if (!allowReconnect) return
        if (effectiveDelayMillis > 0) delay(effectiveDelayMillis)
        try {
            connectTrusted(host, port, username, fingerprint, true)
            return
        } catch (error: Throwable) {
            lastError = error
            // The failed connection is cleared before the next attempt.
            connection = null
        }
        attempt++
    }
}
