package com.linkedin.audiencenetwork.core.internal.networking

/**
 * This class is used for general routes used in the SDK for networking
 */
internal object Routes {
    /**
     * Content Type: application/x-www-form-urlencoded
     */
    // constants for HTTP content types
    const val APPLICATION_FORM_URL_ENCODED_CONTENT_TYPE = "application/x-www-form-urlencoded"

    /**
     * Content Type: application/json
     */
    const val APPLICATION_JSON_CONTENT_TYPE = "application/json"

    /**
     * Content Type: text/plain
     */
    const val APPLICATION_TEXT_PLAIN_CONTENT_TYPE = "text/plain"

    // constants for HTTP URI scheme
    const val HTTP_SCHEME = "http"

    /**
     * URI scheme constant for HTTPS, built from [HTTP_SCHEME].
     */
    const val HTTPS_SCHEME = HTTP_SCHEME + "s"

    /**
     * Authorization header constants
     */
    const val AUTHORIZATION = "Authorization"
    /**
     * Holds no trailing space, so a separator is needed when building the Authorization value from
     * this and a token.
     */
    const val AUTHORIZATION_BEARER = "Bearer"

    /**
     * Host of the LinkedIn API; switched between the production and non-production host by [updateLinkedInHost]
     */
    var LINKEDIN_HOST: String = "lan.sdk.linkedin.com"
    /**
     * Until this is called, the production host is used. Anything built from LINKEDIN_HOST before
     * the call keeps the host it read.
     */
    fun updateLinkedInHost(isProduction: Boolean) {
        LINKEDIN_HOST = if (isProduction) "lan.sdk.linkedin.com" else "lan.sdk.linkedin-ei.com"
    }
    /**
     * URI constants for LinkedIn tracking endpoint.
     */
    var LINKEDIN_MEASURE_AUTHORITY = "www.linkedin-measure.com"
    const val LINKEDIN_TRACKING_PATH = "/event"

    /*
     * Final constants for HTTP Headers
     */
    const val HTTP_METHOD_OVERRIDE_KEY = "X-HTTP-Method-Override"
    const val RESTLI_PROTOCOL_VERSION_KEY = "X-RestLi-Protocol-Version"
    const val RESTLI_PROTOCOL_VERSION_VALUE = "2.0.0"
    /**
     * Carries one of the RestLi method names below, for example RESTLI_ACTION.
     */
    const val RESTLI_METHOD_KEY = "X-RestLi-Method"
    const val REQUEST_CONTENT_TYPE_KEY = "Content-Type"
    /**
     * Accept names the content type the client wants back; Content-Type describes the request
     * body.
     */
    const val RESPONSE_CONTENT_TYPE_KEY = "Accept"

    /*
     * Final constants defined as RestLi methods
     */
    const val RESTLI_ACTION = "action"
    const val RESTLI_CREATE = "create"
    const val RESTLI_FETCH = "fetch"
    const val RESTLI_SUBMIT = "submit"

    /**
     * Constants for JSON keys
     */
    const val EVENTS_KEY = "events"
    /**
     * Rest.li responses put collection results under "elements" and single or action results under
     * "value".
     */
    const val RESPONSE_ELEMENTS_KEY = "elements"
    const val RESPONSE_VALUE_KEY = "value"

    /*
     * Final constants for query parameters in the body of a POST request
     */
    const val QUERY_PARAM = "q"
    const val LAN_SDK_CLIENT_KEY = "lanSdkClient"
    const val GRANT_TYPE_KEY = "grant_type"
    const val CLIENT_SECRET_KEY = "clientSecret"

    /*
     * Final constants for  Linkedin endpoints
     * Must have prepended "/"
     */
    const val LAN_SDK_TELEMETRY_EVENTS_PATH = "/lanSdkTelemetryEvents"
    const val CONVERSION_RULES_PATH = "/lanSdkAdConversions"
    const val AUTH_TOKEN_PATH = "/lanSdkAccessTokens"
    const val ODP_CLIENT_INFO_PATH = "/odpClientInfo"
    const val ODP_PROXY_GRAPH_MODELS_PATH = "/odpProxyModels"
    const val ODP_PROXY_GRAPH_CANDIDATE_GROUPS_AND_FEATURES_PATH = "/odpCandidateGroupsAndFeatures"
    const val ODP_IP_GRAPH_CANDIDATE_GROUPS_AND_BLOOM_FILTER_PATH = "/odpCandidateCohorts"

    /**
     * Final constants for grant type
     */
    const val GRANT_TYPE_VAL = "client_credentials"
}
