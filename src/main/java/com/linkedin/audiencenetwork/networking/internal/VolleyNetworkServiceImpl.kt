package com.linkedin.audiencenetwork.networking.internal

/**
 * File-private, so it doesn't clash with a TAG in other files of this package.
 */
private const val TAG = "VolleyNetworkServiceImpl"
