package testsupport

import android.os.Looper
import java.time.Duration
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf

/** Runs [block] off the main thread while the main looper keeps running, as the app's main thread would. */
@OptIn(DelicateCoroutinesApi::class)
fun <T> onLooper(timeoutMillis: Long = 20_000, block: suspend () -> T): T {
    val deferred = GlobalScope.async(Dispatchers.IO) { block() }
    val end = System.nanoTime() + timeoutMillis * 1_000_000
    while (!deferred.isCompleted && System.nanoTime() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
    check(deferred.isCompleted) { "no answer within $timeoutMillis ms" }
    return runBlocking { deferred.await() }
}

/** Lets the main looper run (and its clock advance by [stepMillis] a turn) until [condition] holds. */
fun awaitMain(timeoutMillis: Long = 20_000, stepMillis: Long = 0, condition: () -> Boolean): Boolean {
    val end = System.nanoTime() + timeoutMillis * 1_000_000
    while (System.nanoTime() < end) {
        if (stepMillis > 0) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMillis))
        else shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return true
        Thread.sleep(5)
    }
    return condition()
}
