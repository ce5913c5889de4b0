package com.linkedin.audiencenetwork.core.internal.persistence

/**
 * Stored by name in the directory and read back with valueOf, so renaming a constant makes
 * existing entries unreadable.
 */
internal enum class DataStorageType {
    /** Data will be stored in a [SharedPreferences](https://developer.android.com/training/data-storage/shared-preferences) */
    SHARED_PREFERENCES,

    /** Data will be stored in a file */
    FILE
}
