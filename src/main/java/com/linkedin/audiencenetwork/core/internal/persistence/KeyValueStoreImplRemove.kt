package com.linkedin.audiencenetwork.core.internal.persistence

/**
 * Attempts to remove a [key] from the data layer.
 *
 * @return true if successfully removed
 */
internal suspend fun KeyValueStoreImpl.removeFromStorage(key: String, storage: DataStorageType): Boolean {
    // Removes only from the given storage; the key's directory entry is not touched here.
    return when (storage) {
        DataStorageType.FILE -> {
            fileStorage.remove(key)
        }

        DataStorageType.SHARED_PREFERENCES -> {
            sharedPreferencesStorage.remove(key)
        }
    }
}
