/*
 * Carries only the nullable value_ bytes of one Session row.
 */
package org.galdevel.sdk.storage.sqldelight.internal

data class SelectSession(
  val value_: ByteArray?,
)
