package com.linkedin.audiencenetwork.core.internal.persistence

/**
 * Private top-level, so each storage file can declare its own TAG without a clash.
 */
private const val TAG = "FileStorage"
