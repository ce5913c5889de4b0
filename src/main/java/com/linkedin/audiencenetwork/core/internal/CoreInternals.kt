package com.linkedin.audiencenetwork.core.internal

import android.content.ComponentCallbacks2
import android.content.Context
import android.content.res.Configuration
import com.linkedin.audiencenetwork.core.CapabilitiesHelper
import com.linkedin.audiencenetwork.core.Clock
import com.linkedin.audiencenetwork.core.CoreService
import com.linkedin.audiencenetwork.core.ModuleType
import com.linkedin.audiencenetwork.core.Timestamp
import com.linkedin.audiencenetwork.core.logging.Logger
import java.util.concurrent.CopyOnWriteArrayList
import javax.inject.Inject
import javax.inject.Singleton

private const val TAG = "CoreServiceImpl"

object ServiceUtils {
    private const val INIT_FOR_SHUTDOWN_SHARED_PREFS = "init_for_shutdown_shared_preferences"
    private const val INITIALIZATION_PREF_KEY = "initialization_for_shutdown"

    /**
     * Records whether the SDK is being initialized only to be shut down; the network service reads it
     * and then keeps its request queue stopped.
     */
    fun initializeForShutdown(appContext: Context, initializeForShutdown: Boolean) {
        appContext.getSharedPreferences(INIT_FOR_SHUTDOWN_SHARED_PREFS, Context.MODE_PRIVATE)
            .edit().putBoolean(INITIALIZATION_PREF_KEY, initializeForShutdown).commit()
    }
}

@Singleton
class ClockImpl @Inject constructor() : Clock {
    override val currentTimestamp: Timestamp
        get() = Timestamp(System.currentTimeMillis())
}

@Singleton
class CapabilitiesHelperImpl @Inject constructor() : CapabilitiesHelper

/**
 * Registers for the app's component callbacks and runs every callback added with
 * [addAppComponentCallback] when the app trims its memory (e.g. goes to the background) or runs low.
 */
@Singleton
class CoreServiceImpl @Inject constructor(
    appContext: Context,
    @ModuleType("CORE_MODULE") private val logger: Logger
) : CoreService, ComponentCallbacks2 {
    private val callbacks = CopyOnWriteArrayList<() -> Unit>()

    init {
        appContext.registerComponentCallbacks(this)
    }

    override fun addAppComponentCallback(callback: () -> Unit) {
        callbacks.add(callback)
    }

    private fun runCallbacks(reason: String) {
        logger.debug(TAG) { "App component callback: $reason" }
        callbacks.forEach { it() }
    }

    override fun onTrimMemory(level: Int) = runCallbacks("onTrimMemory($level)")

    override fun onLowMemory() = runCallbacks("onLowMemory")

    override fun onConfigurationChanged(newConfig: Configuration) = Unit
}
