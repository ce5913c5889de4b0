package com.linkedin.audiencenetwork.core.work

import android.content.Context
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters

/**
 * A unit of background work that a caller of the SDK writes; [LinkedInAudienceNetworkWorker] runs it
 * through [LiWorkerFactory]. Subclasses keep the (Context, WorkerParameters) constructor.
 */
abstract class CustomizedWorker<T>(
    val appContext: Context,
    val workerParams: WorkerParameters
) {
    abstract suspend fun doWork(): ListenableWorker.Result
}

/**
 * Creates the [CustomizedWorker] whose fully qualified class name the work carries.
 */
object LiWorkerFactory {
    fun createWorker(
        appContext: Context,
        workerClassName: String,
        workerParameters: WorkerParameters
    ): CustomizedWorker<*>? = try {
        Class.forName(workerClassName)
            .asSubclass(CustomizedWorker::class.java)
            .getConstructor(Context::class.java, WorkerParameters::class.java)
            .newInstance(appContext, workerParameters)
    } catch (e: ReflectiveOperationException) {
        null
    } catch (e: ClassCastException) {
        null
    }
}
