package com.linkedin.audiencenetwork.core.data

import kotlinx.serialization.Serializable

/**
 * The device information for LAN calls
 *
 * @property osVersion The operating system version of the device
 * @property clientType The client type issuing the request
 * @property osName The operating system name of the device
 * @property deviceModel The model of the device as known to the OS or browsers
 */
@Serializable
public data class LanSdkDevice(
    val osVersion: String,
    val clientType: String,
    val osName: String,
    val deviceModel: String
) : DataModel {
    /**
     * Each key equals its property name, so a JSON object built with these keys lines up with the
     * field names kotlinx.serialization uses.
     */
    internal companion object {
        const val CLIENT_TYPE_KEY = "clientType"
        const val DEVICE_MODEL_KEY = "deviceModel"
        const val OS_NAME_KEY = "osName"
        const val OS_VERSION_KEY = "osVersion"
    }
}
