package com.linkedin.audiencenetwork.core.internal.persistence

/**
 * File-private log tag, separate from the TAG in other files of this package.
 */
private const val TAG = "SharedPreferencesStorage"
