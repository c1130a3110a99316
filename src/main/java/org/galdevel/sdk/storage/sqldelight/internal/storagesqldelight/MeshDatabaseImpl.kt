/*
 * Supplies the SQLDelight-backed implementation of MeshDatabase, with extension accessors on
 * MeshDatabase::class that expose its schema and build an instance from a driver. MeshDatabaseImpl
 * gets transaction support from TransacterImpl and hands the same driver to MeshQueries. The
 * nested Schema builds the full version-3 layout at once for a new database. For an existing
 * database it applies version steps in ascending order, running any AfterVersion callbacks between
 * the steps they fall after.
 */
@file:JvmName("MeshDatabaseImplKt")

package org.galdevel.sdk.storage.sqldelight.internal.storagesqldelight

import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.AfterVersion
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import org.galdevel.sdk.storage.sqldelight.internal.MeshDatabase
import org.galdevel.sdk.storage.sqldelight.internal.MeshQueries
import kotlin.reflect.KClass

/**
 * Lets callers reach the schema as MeshDatabase::class.schema without naming the internal
 * implementation class.
 */
public val KClass<MeshDatabase>.schema: SqlSchema<QueryResult.Value<Unit>>
  get() = MeshDatabaseImpl.Schema

/**
 * The caller owns the driver; every query object and transaction in the returned instance runs
 * through it.
 */
public fun KClass<MeshDatabase>.newInstance(driver: SqlDriver): MeshDatabase =
    MeshDatabaseImpl(driver)

internal class MeshDatabaseImpl(
  driver: SqlDriver,
) : TransacterImpl(driver), MeshDatabase {
  // Built on the same driver that was passed to TransacterImpl.
  override val meshQueries: MeshQueries = MeshQueries(driver)

  public object Schema : SqlSchema<QueryResult.Value<Unit>> {
    // Must match the highest step handled in migrateInternal; create writes the version-3 shape
    // directly, which is why nodes already has last_heartbeat_at.
    override val version: Long
      get() = 3

    // Four tables and one index, each statement run without bind arguments, hence the parameter
    // count of 0.
    override fun create(driver: SqlDriver): QueryResult.Value<Unit> {
      driver.execute(null, """
          |CREATE TABLE nodes (
          |    node_num           INTEGER PRIMARY KEY NOT NULL,         -- NodeNum (uint32)
          |    user_id            TEXT,                                  -- '!a1b2c3d4'
          |    long_name          TEXT,
          |    short_name         TEXT,
          |    hw_model           INTEGER,
          |    is_licensed        INTEGER NOT NULL DEFAULT 0,            -- bool
          |    role               INTEGER,                                -- Config.DeviceConfig.Role
          |    public_key         BLOB,                                   -- curve25519 pubkey for PKI DM
          |    last_heard_epoch   INTEGER,                                -- UNIX seconds (from NodeInfo proto)
          |    snr                REAL,
          |    rssi               INTEGER,
          |    hops_away          INTEGER,
          |    via_mqtt           INTEGER NOT NULL DEFAULT 0,
          |    is_self            INTEGER NOT NULL DEFAULT 0,
          |    raw_node_info      BLOB,                                   -- last seen NodeInfo proto bytes; escape hatch
          |    last_heartbeat_at  INTEGER                                 -- engine-observed activity epoch ms (nullable)
          |)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TABLE channels (
          |    idx          INTEGER PRIMARY KEY NOT NULL,              -- 0..7
          |    role         INTEGER NOT NULL,                          -- Channel.Role
          |    name         TEXT,
          |    psk          BLOB,                                       -- ciphertext via KeyVault; may be NULL for unencrypted
          |    psk_index    INTEGER,                                    -- shorthand index, see glossary
          |    uplink       INTEGER NOT NULL DEFAULT 0,
          |    downlink     INTEGER NOT NULL DEFAULT 0,
          |    settings_raw BLOB                                        -- raw ChannelSettings proto bytes
          |)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TABLE configs (
          |    section  TEXT PRIMARY KEY NOT NULL,                     -- 'device', 'lora', 'mqtt', etc.
          |    payload  BLOB NOT NULL                                   -- raw proto bytes for that section
          |)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TABLE session (
          |    key TEXT PRIMARY KEY NOT NULL,
          |    value BLOB
          |)
          """.trimMargin(), 0)
      driver.execute(null, "CREATE INDEX nodes_last_heard_idx ON nodes(last_heard_epoch)", 0)
      return QueryResult.Unit
    }

    private fun migrateInternal(
      driver: SqlDriver,
      oldVersion: Long,
      newVersion: Long,
    ): QueryResult.Value<Unit> {
      // A step runs when the range from oldVersion to newVersion crosses its boundary: 1 to 3 runs
      // both steps, while 2 to 3 runs only the ALTER.
      if (oldVersion <= 1 && newVersion > 1) {
        driver.execute(null, "DROP TABLE IF EXISTS messages", 0)
      }
      if (oldVersion <= 2 && newVersion > 2) {
        driver.execute(null, "ALTER TABLE nodes ADD COLUMN last_heartbeat_at INTEGER", 0)
      }
      return QueryResult.Unit
    }

    override fun migrate(
      driver: SqlDriver,
      oldVersion: Long,
      newVersion: Long,
      vararg callbacks: AfterVersion,
    ): QueryResult.Value<Unit> {
      var lastVersion = oldVersion
      // Only callbacks with afterVersion in [oldVersion, newVersion) run, in ascending order. For
      // example, with old 1, new 3 and a callback at 1, the code migrates 1 to 2, runs the
      // callback, and then moves lastVersion to 2.
      callbacks.filter { it.afterVersion in oldVersion until newVersion }
        .sortedBy { it.afterVersion }
        .forEach { callback ->
          migrateInternal(driver = driver, oldVersion = lastVersion, newVersion = callback.afterVersion
              + 1)
          callback.block(driver)
          lastVersion = callback.afterVersion + 1
        }
      // Covers the steps after the last callback, or the whole range when no callback applied;
      // continuing the example, this adds the column for 2 to 3.
      if (lastVersion < newVersion) {
        migrateInternal(driver = driver, oldVersion = lastVersion, newVersion = newVersion)
      }
      return QueryResult.Unit
    }
  }
}
