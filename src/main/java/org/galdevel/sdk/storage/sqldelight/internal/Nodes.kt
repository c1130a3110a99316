/*
 * Holds one node row; flags such as is_licensed, via_mqtt and is_self are stored as Long rather
 * than Boolean, and equals compares its ByteArray fields by reference.
 */
package org.galdevel.sdk.storage.sqldelight.internal

data class Nodes(
  val node_num: Long,
  val user_id: String?,
  val long_name: String?,
  val short_name: String?,
  val hw_model: Long?,
  val is_licensed: Long,
  val role: Long?,
  val public_key: ByteArray?,
  val last_heard_epoch: Long?,
  val snr: Double?,
  val rssi: Long?,
  val hops_away: Long?,
  val via_mqtt: Long,
  val is_self: Long,
  val raw_node_info: ByteArray?,
  val last_heartbeat_at: Long?,
)
