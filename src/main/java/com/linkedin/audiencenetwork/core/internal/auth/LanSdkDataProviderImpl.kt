/*
 * Describes this SDK client to the server. The session id comes from AuthenticationService, the
 * device fields from android.os.Build, and the publisher fields from injected SDK properties.
 * getLanSdkClientInJSONFormat serializes the whole description with kotlinx.serialization, and
 * AuthenticationServiceImpl sends that string in the token request body. Nothing is cached: each
 * call re-reads Build and the session UUID.
 */
package com.linkedin.audiencenetwork.core.internal.auth

import android.os.Build
import com.linkedin.audiencenetwork.core.SdkProperty
import com.linkedin.audiencenetwork.core.auth.AuthenticationService
import com.linkedin.audiencenetwork.core.data.LanSdkClient
import com.linkedin.audiencenetwork.core.data.LanSdkDataProvider
import com.linkedin.audiencenetwork.core.data.LanSdkDevice
import com.linkedin.audiencenetwork.core.data.LanSdkPublisher
import com.linkedin.audiencenetwork.core.data.MobilePublisher
import com.linkedin.audiencenetwork.core.internal.networking.NetworkDefaults
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.serialization.json.Json

private const val UNKNOWN = "UNKNOWN"

@Singleton
class LanSdkDataProviderImpl @Inject constructor(
    @SdkProperty("CLIENT_APPLICATION_ID") private val clientAppId: String,
    @SdkProperty("CLIENT_VERSION") private val clientVersion: String,
    @SdkProperty("LAN_SDK_VERSION") private val lanSdkVersion: String,
    private val authenticationService: AuthenticationService
) : LanSdkDataProvider {

    override fun getLanSdkClient(): LanSdkClient {
        return LanSdkClient(
            id = authenticationService.getClientSessionUUID(),
            device = getLanSdkDevice(),
            sdkPublisher = getLanSdkPublisher()
        )
    }

    override fun getLanSdkClientInJSONFormat(): String {
        return Json.encodeToString(LanSdkClient.serializer(), getLanSdkClient())
    }

    /**
     * Example: BRAND "google" and MODEL "Pixel 7" give "Google Pixel 7". BRAND "samsung" and MODEL
     * "SAMSUNG-SM-G900" stay unchanged, because the prefix check ignores case. If either value
     * equals "UNKNOWN" exactly, the model falls back to the default string.
     */
    override fun getLanSdkDevice(): LanSdkDevice {
        var modelName = Build.MODEL
        if (modelName != UNKNOWN) {
            var brand = Build.BRAND
            if (brand != UNKNOWN) {
                // Prefix the capitalized brand unless the model name already starts with it.
                if (!modelName.startsWith(brand, ignoreCase = true)) {
                    brand = brand.replaceFirstChar { it.uppercaseChar() }
                    modelName = "$brand $modelName"
                }
            } else {
                modelName = NetworkDefaults.DEFAULT_STRING_VALUE
            }
        } else {
            modelName = NetworkDefaults.DEFAULT_STRING_VALUE
        }
        // The arguments are positional: the API level as a string, two fixed OS strings, then the
        // model name. Their order must match the LanSdkDevice constructor.
        return LanSdkDevice(
            Build.VERSION.SDK_INT.toString(),
            "ANDROID",
            "Android OS",
            modelName
        )
    }

    override fun getLanSdkPublisher(): LanSdkPublisher {
        return LanSdkPublisher(mobilePublisher = getMobilePublisher())
    }

    override fun getMobilePublisher(): MobilePublisher {
        return MobilePublisher(
            appId = clientAppId,
            appVersion = clientVersion,
            // Keep only the part before the first "-".
            sdkVersion = lanSdkVersion.split("-")[0]
        )
    }
}
