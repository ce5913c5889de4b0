package com.linkedin.audiencenetwork.core.work

import android.annotation.SuppressLint
import android.content.Context
import androidx.annotation.VisibleForTesting
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.ListenableWorker
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.linkedin.audiencenetwork.core.exceptionhandler.LiUncaughtExceptionHandler
import com.linkedin.audiencenetwork.core.logging.Logger
import javax.inject.Provider
import kotlin.reflect.KClass
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.withContext

/**
 * A customized Worker which instantiates the Worker using [LiWorkerFactory] given the worker [Class]'s name
 */
internal class LinkedInAudienceNetworkWorker(
    private val appContext: Context,
    private val workerParams: WorkerParameters
) : CoroutineWorker(
    appContext = appContext,
    params = workerParams
) {
    /**
     * The fully qualified class name of the worker
     */
    private val workerClassName = workerParams.inputData.getString(ARGUMENT_CLASS_NAME).orEmpty()

    override suspend fun doWork(): Result = withContext(Dispatchers.Default) {
        // A missing class-name argument gives an empty name here. When the factory yields no
        // worker, the run is reported as failed rather than retried.
        val worker = LiWorkerFactory.createWorker(appContext, workerClassName, workerParams)
        worker?.doWork() ?: Result.failure()
    }

    /**
     * The scheduling helpers are public inline functions with reified T so that T::class is
     * available. Inline public bodies cannot call private members, so the helpers they use stay
     * public and are marked VisibleForTesting.
     */
    companion object {
        /**
         * The key which hold the value of the worker class's fully qualified name
         */
        private const val ARGUMENT_CLASS_NAME = "ARGUMENT_CLASS_NAME"

        /**
         * Retrieves the unique name for the worker
         */
        @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
        fun getUniqueWorkName(worker: KClass<out CustomizedWorker<*>>): String = worker.java.name

        /**
         * Generates the input data for the worker
         */
        @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
        fun getInputDataFor(
            uniqueWorkerName: String,
            dataBuilder: Data.Builder?
        ): Data = (dataBuilder ?: Data.Builder())
            .putString(ARGUMENT_CLASS_NAME, uniqueWorkerName)
            .build()

        /**
         * Schedules a one time [WorkRequest], based on [workRequest].
         *
         * @param workRequest A [OneTimeWorkRequest.Builder] containing the configuration to create the [OneTimeWorkRequest]
         * @param workPolicy A [ExistingWorkPolicy] policy to be applied when there's outstanding work pending
         * @param dataBuilder A [Data.Builder] instance that holds key/value pairs for any arguments to be passed to the [ListenableWorker]
         */
        @SuppressLint("RestrictedApi")
        inline fun <reified T : CustomizedWorker<*>> Provider<WorkManager>.scheduleWork(
            workRequest: OneTimeWorkRequest.Builder,
            workPolicy: ExistingWorkPolicy,
            logger: Logger,
            exceptionHandler: LiUncaughtExceptionHandler,
            dataBuilder: Data.Builder? = null
        ): Flow<WorkInfo>? {
            // The unique work name is T's fully qualified JVM name, so each worker class has at
            // most one unique chain. The same string is also the tag and the routing argument.
            val uniqueWorkName = getUniqueWorkName(T::class)
            logger.debug(
                "LinkedIn...Worker",
                { "scheduleOneTimeWork($uniqueWorkName) called > workRequest: $workRequest, workPolicy: $workPolicy" }
            )

            // The provider may yield null. In that case nothing is scheduled and callers get null
            // instead of a flow.
            val wm = get() ?: run {
                logger.warn(
                    "LinkedIn...Worker",
                    { "Cannot schedule work for '$uniqueWorkName' > 'WorkManager' is not available" }
                )
                return null
            }
            // setInputData replaces any input data set earlier on the builder. Pairs from
            // dataBuilder are kept, but a caller value under ARGUMENT_CLASS_NAME is overwritten.
            val request = workRequest
                .setInputData(getInputDataFor(uniqueWorkName, dataBuilder))
                .addTag(uniqueWorkName)
                .build()

            // The request must name this dispatcher as its worker class. Only then is
            // ARGUMENT_CLASS_NAME read and routed through LiWorkerFactory. Reading workSpec is a
            // restricted WorkManager API, hence the suppressed lint. A mismatch returns null
            // before anything is enqueued.
            if (LinkedInAudienceNetworkWorker::class.java.name != request.workSpec.workerClassName) {
                exceptionHandler.reportNonFatalAndThrowInDebug(
                    tag = "LinkedIn...Worker",
                    {
                        "Cannot schedule work for '$uniqueWorkName' > '$workRequest' must be of type '${LinkedInAudienceNetworkWorker::class.simpleName}'"
                    }
                )

                return null
            }

            logger.debug("LinkedIn...Worker", { "scheduleOneTimeWork($uniqueWorkName) > enqueued the work request..." })

            wm.enqueueUniqueWork(
                uniqueWorkName,
                workPolicy,
                request
            )

            // The flow follows this request's id. Whether that request runs depends on workPolicy
            // and on any existing work under the same name.
            return wm.getWorkInfoByIdFlow(request.id)
        }

        /**
         * Schedules a periodic [WorkRequest], based on [workRequest].
         *
         * @param workRequest A [PeriodicWorkRequest.Builder] containing the configuration to create the [PeriodicWorkRequest]
         * @param workPolicy A [ExistingPeriodicWorkPolicy] policy to be applied when there's outstanding work pending
         * @param dataBuilder A [Data.Builder] instance that holds key/value pairs for any arguments to be passed to the [ListenableWorker]
         */
        @SuppressLint("RestrictedApi")
        inline fun <reified T : CustomizedWorker<*>> Provider<WorkManager>.scheduleWork(
            workRequest: PeriodicWorkRequest.Builder,
            workPolicy: ExistingPeriodicWorkPolicy,
            logger: Logger,
            exceptionHandler: LiUncaughtExceptionHandler,
            dataBuilder: Data.Builder? = null
        ): Flow<WorkInfo>? {
            val uniqueWorkName = getUniqueWorkName(T::class)
            logger.debug(
                "LinkedIn...Worker",
                { "schedulePeriodicWork($uniqueWorkName) called > workRequest: $workRequest, workPolicy: $workPolicy" }
            )

            val wm = get() ?: run {
                logger.warn(
                    "LinkedIn...Worker",
                    { "Cannot schedule work for '$uniqueWorkName' > 'WorkManager' is not available" }
                )
                return null
            }
            val request = workRequest
                .setInputData(getInputDataFor(uniqueWorkName, dataBuilder))
                .addTag(uniqueWorkName)
                .build()

            // Same guard as the one-time variant, so a periodic request is never enqueued under
            // another worker class.
            if (LinkedInAudienceNetworkWorker::class.java.name != request.workSpec.workerClassName) {
                exceptionHandler.reportNonFatalAndThrowInDebug(
                    tag = "LinkedIn...Worker",
                    {
                        "Cannot schedule work for '$uniqueWorkName' > '$workRequest' must be of type '${LinkedInAudienceNetworkWorker::class.simpleName}'"
                    }
                )

                return null
            }

            logger.debug(
                "LinkedIn...Worker",
                { "schedulePeriodicWork($uniqueWorkName) > enqueued the work request..." }
            )

            wm.enqueueUniquePeriodicWork(
                uniqueWorkName,
                workPolicy,
                request
            )

            return wm.getWorkInfoByIdFlow(request.id)
        }

        /**
         * Cancels all unfinished work from [Worker].
         */
        inline fun <reified T : CustomizedWorker<*>> Provider<WorkManager>.cancelWork(
            logger: Logger
        ) {
            val uniqueWorkName = getUniqueWorkName(T::class)
            logger.debug(
                "LinkedIn...Worker",
                { "cancelWork($uniqueWorkName) called" }
            )

            val wm = get() ?: run {
                logger.warn(
                    "LinkedIn...Worker",
                    { "Cannot cancel work for '$uniqueWorkName' > 'WorkManager' is not available" }
                )
                return
            }

            // Cancellation failures are logged and not rethrown, so this never throws to the
            // caller.
            try {
                wm.cancelUniqueWork(uniqueWorkName)
            } catch (e: Exception) {
                logger.error(
                    tag = "LinkedIn...Worker",
                    throwable = e
                )
            }
        }
    }
}
