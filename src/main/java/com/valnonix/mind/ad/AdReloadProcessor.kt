/*
 * Runs delayed messages on a dedicated HandlerThread and hands each message's code and object to a
 * single callback. start must run before scheduleReload, because while the handler is null the
 * message is dropped. The processor also counts retries through getNextLoadTime until reset.
 */
package com.valnonix.mind.ad

import android.os.Handler
import android.os.HandlerThread
import android.os.Message

/**
 * 广告重试调度器：在自己的线程上按消息码延时回调
 *
 * @param retryDelays 依次使用的重试间隔（毫秒），用完后不再重试
 */
class AdReloadProcessor(
    private val name: String,
    private val retryDelays: List<Long>
) {
    private var thread: HandlerThread? = null
    private var handler: Handler? = null
    private var callback: ((msgWhat: Int, msgObj: Any?) -> Unit)? = null

    @Volatile
    private var retryCount = 0
    private val scheduledCodes = mutableSetOf<Int>()

    @Synchronized
    fun start() {
        // Repeated starts keep the existing thread.
        if (thread != null) return
        thread = HandlerThread(name).also {
            it.start()
            handler = Handler(it.looper) { msg: Message ->
                callback?.invoke(msg.what, msg.obj)
                true
            }
        }
    }

    fun setCallback(callback: (msgWhat: Int, msgObj: Any?) -> Unit) {
        this.callback = callback
    }

    fun scheduleReload(what: Int, delayMillis: Long, obj: Any? = null) {
        scheduledCodes.add(what)
        // Negative delays are clamped to zero.
        handler?.let { it.sendMessageDelayed(it.obtainMessage(what, obj), delayMillis.coerceAtLeast(0)) }
    }

    fun cancel(what: Int) {
        handler?.removeMessages(what)
    }

    /** The next retry delay, or -1 when all of them are used. */
    fun getNextLoadTime(): Long = retryDelays.getOrNull(retryCount)?.also { retryCount++ } ?: -1L

    fun getRetryCount(): Int = retryCount

    fun reset() {
        retryCount = 0
    }

    /** Whether a message is waiting. */
    fun isProcessing(): Boolean = handler?.let { h -> scheduledCodes.any { h.hasMessages(it) } } == true

    @Synchronized
    fun release() {
        handler?.removeCallbacksAndMessages(null)
        thread?.quitSafely()
        handler = null
        thread = null
    }
}
