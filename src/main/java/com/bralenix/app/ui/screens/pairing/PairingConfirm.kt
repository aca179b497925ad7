/*
 * Serializable pairing reply; parent fields become null when absent.
 */
package com.bralenix.app.ui.screens.pairing

import kotlinx.serialization.Serializable

@Serializable
data class PairingConfirm(
    val status: String,
    val parentId: String? = null,
    val parentName: String? = null
)
