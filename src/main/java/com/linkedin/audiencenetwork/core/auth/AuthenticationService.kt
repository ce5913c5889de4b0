package com.linkedin.audiencenetwork.core.auth

import com.linkedin.audiencenetwork.core.data.DataModel

/**
 * Access token of the SDK; it expires [expiresInSeconds] after [creationTimestamp] (ms).
 */
data class AccessToken(
    val token: String,
    val expiresInSeconds: Long,
    val creationTimestamp: Long
) : DataModel {
    fun isExpired(nowInMillis: Long) = nowInMillis >= creationTimestamp + expiresInSeconds * 1000
}

interface AuthenticationService {
    /** The kept token while it has not expired, else null. */
    fun getAccessToken(): AccessToken?

    /** Fetches a new token from the server and keeps it; null when that fails. */
    suspend fun fetchAccessToken(): AccessToken?

    /** Forgets the kept token. */
    fun revokeAccessToken()

    /** The id of this client's session, the same on every call. */
    fun getClientSessionUUID(): String
}
