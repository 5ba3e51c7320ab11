package com.caltebex.kinesiology.cloudserv

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The fixed serial name keeps the descriptor name unchanged if this class is renamed or moved.
 */
@Serializable
@SerialName("com.caltebex.kinesiology.cloudserv.UserServiceImpl.addAppUsage.Payload")
data class AddAppUsagePayload(
    val usage: String,
    val pspdfKitUsed: Boolean
) {
    // Keeps the short "Payload" label of the original local class.
    override fun toString(): String = "Payload(usage=$usage, pspdfKitUsed=$pspdfKitUsed)"
}
