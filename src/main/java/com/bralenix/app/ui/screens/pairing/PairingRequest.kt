/*
 * Serializable pairing code record for a child; createdAt defaults to zero.
 */
package com.bralenix.app.ui.screens.pairing

import kotlinx.serialization.Serializable

@Serializable
data class PairingRequest(
    val code: String,
    val childId: String,
    val childName: String,
    val createdAt: Long = 0L
)
