/*
 * Holds one channel row; equals compares its ByteArray fields by reference, not by content.
 */
package org.galdevel.sdk.storage.sqldelight.internal

data class Channels(
  val idx: Long,
  val role: Long,
  val name: String?,
  val psk: ByteArray?,
  val psk_index: Long?,
  val uplink: Long,
  val downlink: Long,
  val settings_raw: ByteArray?,
)
