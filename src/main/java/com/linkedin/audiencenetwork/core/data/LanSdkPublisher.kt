package com.linkedin.audiencenetwork.core.data

import kotlinx.serialization.Serializable

/**
 * The Publisher for LAN SDK data
 *
 * @property mobilePublisher The mobile publisher info
 */
@Serializable
public data class LanSdkPublisher(
    val mobilePublisher: MobilePublisher
) : DataModel {
    /**
     * The key equals the property name, matching the serialized field name for mobilePublisher.
     */
    internal companion object {
        const val MOBILE_PUBLISHER_KEY = "mobilePublisher"
    }
}
