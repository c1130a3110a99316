/*
 * Exposes the mesh database as a Transacter that holds meshQueries, so query calls can run inside
 * its transactions; both companion members pass through to the schema and newInstance extensions
 * on this interface's class.
 */
package org.galdevel.sdk.storage.sqldelight.internal

import app.cash.sqldelight.Transacter
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import org.galdevel.sdk.storage.sqldelight.internal.storagesqldelight.newInstance
import org.galdevel.sdk.storage.sqldelight.internal.storagesqldelight.schema

interface MeshDatabase : Transacter {
  val meshQueries: MeshQueries

  companion object {
    val Schema: SqlSchema<QueryResult.Value<Unit>>
      get() = MeshDatabase::class.schema

    /**
     * Lets callers write MeshDatabase(driver), handing the SqlDriver straight to newInstance.
     */
    operator fun invoke(driver: SqlDriver): MeshDatabase =
        MeshDatabase::class.newInstance(driver)
  }
}
