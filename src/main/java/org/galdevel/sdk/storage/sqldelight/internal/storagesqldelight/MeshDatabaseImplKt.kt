@file:JvmName("MeshDatabaseImplKt")

package org.galdevel.sdk.storage.sqldelight.internal.storagesqldelight

import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import org.galdevel.sdk.storage.sqldelight.internal.MeshDatabase
import kotlin.reflect.KClass

/**
 * Lets callers write MeshDatabase::class.schema, and the same object is returned every time.
 */
public val KClass<MeshDatabase>.schema: SqlSchema<QueryResult.Value<Unit>>
  get() = MeshDatabaseImpl.Schema

/**
 * Each call wraps the driver in a new database and query object.
 */
public fun KClass<MeshDatabase>.newInstance(driver: SqlDriver): MeshDatabase =
    MeshDatabaseImpl(driver)
