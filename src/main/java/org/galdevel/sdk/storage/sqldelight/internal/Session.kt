/*
 * Maps a string key to nullable value_ bytes, compared by reference.
 */
package org.galdevel.sdk.storage.sqldelight.internal

data class Session(
  val key: String,
  val value_: ByteArray?,
)
