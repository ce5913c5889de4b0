/*
 * Attaches a bearer Authorization header to outgoing requests from the cached access token and
 * keeps that cache refreshed. On the request path, a missing token stops the request and launches
 * a background fetch instead. On the response path, a 401 revokes the cached token and launches a
 * refetch. The AuthenticationService is obtained through the Provider with get() at each use, not
 * at construction. Fetches run on a new coroutine scope built from the injected IO context.
 */
package com.linkedin.audiencenetwork.core.internal.auth

import com.linkedin.audiencenetwork.core.CoroutineContextType
import com.linkedin.audiencenetwork.core.ModuleType
import com.linkedin.audiencenetwork.core.auth.AuthenticationService
import com.linkedin.audiencenetwork.core.internal.networking.Routes
import com.linkedin.audiencenetwork.core.logging.Logger
import com.linkedin.audiencenetwork.core.networking.HttpInterceptResult
import com.linkedin.audiencenetwork.core.networking.HttpInterceptor
import com.linkedin.audiencenetwork.core.networking.HttpRequest
import com.linkedin.audiencenetwork.core.networking.HttpResponse
import java.net.HttpURLConnection
import javax.inject.Provider
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private const val TAG = "AuthHttpInterceptor"

class AuthHttpInterceptor(
    @ModuleType("CORE_MODULE")
    private val logger: Logger,
    private val authenticationService: Provider<AuthenticationService>,
    @CoroutineContextType("IO_COROUTINE_CONTEXT")
    private val ioCoroutineContext: CoroutineContext
) : HttpInterceptor {

    /**
     * No route filtering: every request passes through intercept.
     */
    override fun shouldIntercept(httpRequest: HttpRequest): Boolean {
        return true
    }

    override fun intercept(httpRequest: HttpRequest): HttpInterceptResult {
        // With AuthenticationServiceImpl, null comes back both when nothing is cached and when the
        // cached token has expired, because an expired token is revoked there. Both cases take the
        // fetch branch below.
        val accessToken = authenticationService.get().getAccessToken()
        logger.debug(TAG, {
            "Intercepting network request: ${httpRequest.url} to add accessToken"
        })

        // Attach the cached access token if there is one.
        if (accessToken != null) {
            // The header value is the bearer constant and the token joined by a single space.
            httpRequest.headers[Routes.AUTHORIZATION] = "${Routes.AUTHORIZATION_BEARER} ${accessToken.token}"
            logger.debug(TAG, { "httpRequest: $httpRequest" })
            return HttpInterceptResult(proceed = true, errorMessage = null)
        }

        // No cached token: fetch one in the background and let the caller retry later.
        CoroutineScope(ioCoroutineContext).launch {
            authenticationService.get().fetchAccessToken()
        }
        return HttpInterceptResult(
            proceed = false,
            errorMessage = "Failed to fetch 'AccessToken' from cache. Triggered the request to fetch 'AccessToken' from server, " +
                "so retry this network request again after some time."
        )
    }

    override fun <T> intercept(httpResponse: HttpResponse<T>) {
        // Only a 401 status acts here; every other status is ignored. The revoke runs
        // synchronously before the refetch is launched. A request intercepted in between therefore
        // finds no token and is held back, rather than being sent with the rejected one.
        if (httpResponse.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
            logger.debug(TAG, { "Intercepting network response: $httpResponse to revoke accessToken" })
            // Revoke the token
            authenticationService.get().revokeAccessToken()
            // Refetch
            CoroutineScope(ioCoroutineContext).launch {
                authenticationService.get().fetchAccessToken()
            }
        }
    }
}
