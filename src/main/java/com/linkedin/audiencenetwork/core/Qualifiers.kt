package com.linkedin.audiencenetwork.core

import javax.inject.Qualifier

/**
 * Tells apart the bindings that each SDK module owns, e.g. the core module's logger and key-value store.
 */
@Qualifier
@Retention(AnnotationRetention.RUNTIME)
annotation class ModuleType(val value: String) {
    object Type {
        const val CORE_MODULE = "CORE_MODULE"
    }
}

/**
 * Tells apart the coroutine contexts that the caller hands in when it starts the SDK.
 */
@Qualifier
@Retention(AnnotationRetention.RUNTIME)
annotation class CoroutineContextType(val value: String) {
    object Type {
        const val DEFAULT_COROUTINE_CONTEXT = "DEFAULT_COROUTINE_CONTEXT"
        const val MAIN_COROUTINE_CONTEXT = "MAIN_COROUTINE_CONTEXT"
        const val IO_COROUTINE_CONTEXT = "IO_COROUTINE_CONTEXT"
    }
}

/**
 * Names a property of the SDK, such as CLIENT_API_KEY or HANDLE_SDK_CRASHES_GRACEFULLY.
 */
@Qualifier
@Retention(AnnotationRetention.RUNTIME)
annotation class SdkProperty(val value: String)

/**
 * Number of permits of an injected semaphore.
 */
@Qualifier
@Retention(AnnotationRetention.RUNTIME)
annotation class SemaphorePermits(val value: Int)
