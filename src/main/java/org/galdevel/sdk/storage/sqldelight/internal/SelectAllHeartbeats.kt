/*
 * Pairs a node number with its heartbeat time, non-null here unlike in Nodes.
 */
package org.galdevel.sdk.storage.sqldelight.internal

data class SelectAllHeartbeats(
  val node_num: Long,
  val last_heartbeat_at: Long,
)
