package com.linkedin.audiencenetwork.core.data

import kotlinx.serialization.Serializable

/**
 * The client that calls LAN: its session id, its device and its publisher.
 */
@Serializable
public data class LanSdkClient(
    val id: String,
    val device: LanSdkDevice,
    val sdkPublisher: LanSdkPublisher
) : DataModel

/**
 * The app that carries the SDK.
 */
@Serializable
public data class MobilePublisher(
    val appId: String,
    val appVersion: String,
    val sdkVersion: String
) : DataModel

/**
 * Gives the client, device and publisher data of LAN calls.
 */
interface LanSdkDataProvider {
    fun getLanSdkClient(): LanSdkClient

    fun getLanSdkClientInJSONFormat(): String

    fun getLanSdkDevice(): LanSdkDevice

    fun getLanSdkPublisher(): LanSdkPublisher

    fun getMobilePublisher(): MobilePublisher
}
