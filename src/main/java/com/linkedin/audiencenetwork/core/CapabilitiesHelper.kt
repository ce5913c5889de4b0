package com.linkedin.audiencenetwork.core

/**
 * Tells what the device and the host app can do, for the SDK's modules.
 */
interface CapabilitiesHelper
