/*
 * Keeps the access token in two tiers: a volatile in-memory field backed by the KeyValueStore.
 * getAccessToken reads memory first, falls back to the store, and discards expired tokens.
 * fetchAccessToken posts credentials, parses the reply through AccessTokenBuilder, and writes both
 * tiers. revokeAccessToken clears both. The session UUID is created once, persisted, and reused.
 * Non-suspending methods use runBlocking on the IO context, so callers such as AuthHttpInterceptor
 * can call them from plain code while the calling thread waits for the store.
 */
package com.linkedin.audiencenetwork.core.internal.auth

import com.linkedin.audiencenetwork.core.Clock
import com.linkedin.audiencenetwork.core.CoroutineContextType
import com.linkedin.audiencenetwork.core.ModuleType
import com.linkedin.audiencenetwork.core.SdkProperty
import com.linkedin.audiencenetwork.core.auth.AccessToken
import com.linkedin.audiencenetwork.core.auth.AuthenticationService
import com.linkedin.audiencenetwork.core.data.LanSdkDataProvider
import com.linkedin.audiencenetwork.core.exceptionhandler.LiUncaughtExceptionHandler
import com.linkedin.audiencenetwork.core.internal.networking.HttpRequestGenerator
import com.linkedin.audiencenetwork.core.internal.networking.Routes
import com.linkedin.audiencenetwork.core.logging.Logger
import com.linkedin.audiencenetwork.core.networking.HttpRequest
import com.linkedin.audiencenetwork.core.networking.HttpResponse
import com.linkedin.audiencenetwork.core.networking.HttpResponseListener
import com.linkedin.audiencenetwork.core.networking.NetworkService
import com.linkedin.audiencenetwork.core.persistence.KeyValueStore
import java.util.UUID
import javax.inject.Inject
import javax.inject.Provider
import javax.inject.Singleton
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONObject

private const val TAG = "AuthenticationServiceImpl"
private const val CLIENT_SESSION_UUID_KEY = "CLIENT_SESSION_UUID"
private const val ACCESS_TOKEN_KEY = "ACCESS_TOKEN"

/**
 * Fetches the SDK's access token from the server, keeps it in the core [KeyValueStore] until it
 * expires, and keeps the client session UUID there.
 */
@Singleton
class AuthenticationServiceImpl @Inject constructor(
    @ModuleType("CORE_MODULE") private val logger: Logger,
    private val networkService: NetworkService,
    @ModuleType("CORE_MODULE") private val keyValueStore: KeyValueStore,
    private val clock: Clock,
    private val accessTokenBuilder: AccessTokenBuilder,
    @SdkProperty("CLIENT_API_KEY") private val clientApiKey: String,
    private val lanSdkDataProvider: Provider<LanSdkDataProvider>,
    private val liUncaughtExceptionHandler: LiUncaughtExceptionHandler,
    @CoroutineContextType("IO_COROUTINE_CONTEXT") private val ioCoroutineContext: CoroutineContext
) : AuthenticationService {

    /**
     * Null means either not yet loaded from the store or revoked. Volatile makes a token set by
     * the fetch coroutine visible to threads calling getAccessToken.
     */
    @Volatile
    private var accessToken: AccessToken? = null

    /**
     * Written only inside the synchronized block of getClientSessionUUID; the unsynchronized read
     * there relies on volatile.
     */
    @Volatile
    private var clientSessionUUID: String? = null

    override fun getAccessToken(): AccessToken? {
        // The store is read only on a memory miss. A stored token is promoted into memory even if
        // it has expired; the check below then clears it.
        val token = accessToken
            ?: runBlocking(ioCoroutineContext) { keyValueStore.getDataModel(ACCESS_TOKEN_KEY, AccessToken::class) }
                ?.also { accessToken = it }
        // Expiry is checked on every call. An expired token is removed from both tiers and null is
        // returned, so callers see the same result as when no token exists.
        if (token != null && token.isExpired(clock.currentTimestamp.timestampInMillis)) {
            logger.debug(TAG) { "AccessToken expired" }
            revokeAccessToken()
            return null
        }
        return token
    }

    override suspend fun fetchAccessToken(): AccessToken? {
        // The body carries the grant type, the client API key as the client secret, and the JSON
        // client description. lanSdkDataProvider builds that description and itself calls
        // getClientSessionUUID on the authentication service.
        val httpRequest = HttpRequestGenerator.generate(
            httpMethod = HttpRequest.Method.POST,
            requestPath = Routes.AUTH_TOKEN_PATH,
            requestContentType = Routes.APPLICATION_TEXT_PLAIN_CONTENT_TYPE,
            bodyParameters = mapOf(
                Routes.GRANT_TYPE_KEY to Routes.GRANT_TYPE_VAL,
                Routes.CLIENT_SECRET_KEY to clientApiKey,
                Routes.LAN_SDK_CLIENT_KEY to lanSdkDataProvider.get().getLanSdkClientInJSONFormat()
            ),
            liUncaughtExceptionHandler = liUncaughtExceptionHandler
        )
        // Bridges the listener callbacks to a suspension. Both callbacks resume with success, so a
        // network failure returns null rather than throwing. The isActive check skips resuming
        // after cancellation. A null body also ends the fetch with null.
        val response = suspendCancellableCoroutine<JSONObject?> { continuation ->
            networkService.execute(httpRequest, object : HttpResponseListener<JSONObject> {
                override fun onSuccess(response: HttpResponse<JSONObject>) {
                    if (continuation.isActive) continuation.resumeWith(Result.success(response.body))
                }

                override fun onFailure(reason: String, statusCode: Int) {
                    logger.warn(TAG) { "Failed to fetch the AccessToken; reason: $reason, httpStatusCode: $statusCode" }
                    if (continuation.isActive) continuation.resumeWith(Result.success(null))
                }
            }, JSONObject::class.java)
        } ?: return null
        // build yields null for malformed JSON, and the safe cast yields null for any other model
        // type. In either case nothing is cached and the previous state is left as it was.
        val token = accessTokenBuilder.build(response) as? AccessToken ?: return null
        // Memory is set before the store write, so getAccessToken in this process sees the new
        // token without reading the store.
        accessToken = token
        keyValueStore.put(ACCESS_TOKEN_KEY, token)
        logger.debug(TAG) { "Fetched a new AccessToken" }
        return token
    }

    override fun revokeAccessToken() {
        accessToken = null
        // Blocks until the store removal finishes, so once this returns a later memory miss cannot
        // reload the revoked token.
        runBlocking(ioCoroutineContext) { keyValueStore.remove(ACCESS_TOKEN_KEY) }
    }

    /**
     * Double-checked: a lock-free read on the fast path, then a re-check under the lock. Next it
     * reads the stored UUID, or generates a random one and persists it. The UUID therefore stays
     * fixed for the process and across restarts while the store keeps it.
     */
    override fun getClientSessionUUID(): String = clientSessionUUID ?: synchronized(this) {
        clientSessionUUID ?: runBlocking(ioCoroutineContext) {
            keyValueStore.getString(CLIENT_SESSION_UUID_KEY)
                ?: UUID.randomUUID().toString().also { keyValueStore.put(CLIENT_SESSION_UUID_KEY, it) }
        }.also { clientSessionUUID = it }
    }
}
