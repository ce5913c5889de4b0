/*
 * Turns the JSON body of an access-token response into an AccessToken stamped with the local
 * clock's current time. Only the JSONObject variant produces a model. The JSONArray variant and
 * the argument-free variants always return null. AuthenticationServiceImpl calls the JSONObject
 * variant after a token fetch and casts the result to AccessToken.
 */
package com.linkedin.audiencenetwork.core.internal.auth

import com.linkedin.audiencenetwork.core.Clock
import com.linkedin.audiencenetwork.core.ModuleType
import com.linkedin.audiencenetwork.core.auth.AccessToken
import com.linkedin.audiencenetwork.core.data.DataModel
import com.linkedin.audiencenetwork.core.data.DataModelBuilder
import com.linkedin.audiencenetwork.core.logging.Logger
import javax.inject.Inject
import javax.inject.Singleton
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

private const val TAG = "AccessTokenBuilder"

@Singleton
open class AccessTokenBuilder @Inject constructor(
    @ModuleType("CORE_MODULE")
    private val logger: Logger,
    private val clock: Clock
) : DataModelBuilder {
    override fun build(response: JSONObject): DataModel? {
        return try {
            val accessTokenId = response.getString("token")
            val expiresInSeconds = response.getLong("expiresInSeconds")
            // The creation time comes from the local clock when the response is parsed, not from
            // the server.
            val creationTimestamp = clock.currentTimestamp.timestampInMillis
            AccessToken(accessTokenId, expiresInSeconds, creationTimestamp)
        } catch (e: JSONException) {
            logger.warn(
                TAG,
                { "Failed to map JSON element for response: $response while building 'AccessToken'" },
                e
            )
            null
        }
    }

    override fun build(response: JSONArray): DataModel? {
        return null
    }

    override suspend fun build(): DataModel? {
        return null
    }

    override suspend fun buildWithRestLiEncoding(): String? {
        return null
    }
}
