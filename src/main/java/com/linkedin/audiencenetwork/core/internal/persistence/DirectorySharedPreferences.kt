/*
 * Records, for each key, which DataStorageType holds that key's value, in one private
 * SharedPreferences file whose name is fixed. Each entry stores the enum's name as a string, so
 * storeInDirectory followed by getFromDirectory returns the same type. Every call switches to the
 * IO coroutine context, and writes use commit, so they finish before returning.
 */
package com.linkedin.audiencenetwork.core.internal.persistence

import android.content.Context
import android.content.SharedPreferences
import com.linkedin.audiencenetwork.core.CoroutineContextType
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.withContext

private const val LINKEDIN_AUDIENCE_NETWORK_DIRECTORY_SHARED_PREFERENCES = "linkedinAudienceNetworkDirectorySharedPreferences"

/**
 * Keeps track of the [DataStorageType] each key is stored in
 */
internal class DirectorySharedPreferences(
    private val appContext: Context,
    @CoroutineContextType("IO_COROUTINE_CONTEXT") private val ioCoroutineContext: CoroutineContext
) {
    /**
     * PRIVATE SharedPreferences that are used to store [KeyValueStore] data
     */
    private var sharedPreferences: SharedPreferences =
        appContext.getSharedPreferences(LINKEDIN_AUDIENCE_NETWORK_DIRECTORY_SHARED_PREFERENCES, Context.MODE_PRIVATE)

    suspend fun containsInDirectory(key: String): Boolean = withContext(ioCoroutineContext) {
        sharedPreferences.contains(key)
    }

    suspend fun getDirectorySharedPreferences(): SharedPreferences = withContext(ioCoroutineContext) {
        sharedPreferences
    }

    /**
     * The stored name is turned back with valueOf, so "FILE" gives FILE; a stored string that
     * names no constant makes valueOf throw.
     */
    suspend fun getFromDirectory(key: String): DataStorageType? = withContext(ioCoroutineContext) {
        if (containsInDirectory(key)) {
            sharedPreferences.getString(key, null)?.let { DataStorageType.valueOf(it) }
        } else {
            null
        }
    }

    /**
     * @return true if successfully removed
     */
    suspend fun removeFromDirectory(key: String): Boolean = withContext(ioCoroutineContext) {
        sharedPreferences.edit().remove(key).commit()
    }

    /**
     * @return true if successfully stored
     */
    suspend fun storeInDirectory(key: String, store: DataStorageType): Boolean = withContext(ioCoroutineContext) {
        // An enum without a toString override prints its name, e.g. SHARED_PREFERENCES, which
        // getFromDirectory parses back.
        sharedPreferences.edit().putString(key, store.toString()).commit()
    }
}
