package com.linkedin.audiencenetwork.core.data

import org.json.JSONArray
import org.json.JSONObject

/**
 * A value of the SDK's data layer: stored by the KeyValueStore, sent and received over the network.
 */
interface DataModel

/**
 * Builds a [DataModel] from a server response or from what the SDK knows.
 */
interface DataModelBuilder {
    fun build(response: JSONObject): DataModel?

    fun build(response: JSONArray): DataModel?

    suspend fun build(): DataModel?

    suspend fun buildWithRestLiEncoding(): String?
}

/**
 * Result of an SDK call that can fail without throwing.
 */
sealed class ResultWrapper<out T> {
    data object SuccessWithoutData : ResultWrapper<Nothing>()

    data class Failure(val reason: String, val debugMessage: String? = null) : ResultWrapper<Nothing>()
}
