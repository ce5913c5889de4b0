/*
 * Holds a shared placeholder string used for values that are unknown.
 */
package com.linkedin.audiencenetwork.core.internal.networking

object NetworkDefaults {
    const val DEFAULT_STRING_VALUE = "unknown"
}
