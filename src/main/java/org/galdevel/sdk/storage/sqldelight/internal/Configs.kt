/*
 * Pairs a section name with its stored payload bytes as one row.
 */
package org.galdevel.sdk.storage.sqldelight.internal

data class Configs(
  val section: String,
  val payload: ByteArray,
)
