/*
 * Provides typed reads and writes over four SQLite tables (nodes, channels, configs, session)
 * through a SqlDriver, using SQLDelight's TransacterImpl for transactions and change notification.
 * Each read returns a Query that runs its SQL only when executed and turns every cursor row into a
 * value through a caller mapper or a default row constructor. Reads with a bound argument use
 * private inner Query subclasses that bind it on each run and listen to one table. Every write
 * runs its statement and then calls notifyQueries with the touched table names, so live queries on
 * those tables re-run. upsertHeartbeat and clearAll group several statements in one transaction
 * and notify once after it returns.
 */
package org.galdevel.sdk.storage.sqldelight.internal

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

public class MeshQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Returns every node row, newest heard first; SQLite sorts NULL lowest, so rows with no
   * last_heard_epoch come last. Cursor columns 0 to 15 follow the SELECT order and must line up
   * with the mapper's parameters. The !! on node_num, is_licensed, via_mqtt and is_self throws if
   * one of those columns holds NULL.
   */
  public fun <T : Any> selectAllNodes(mapper: (
    node_num: Long,
    user_id: String?,
    long_name: String?,
    short_name: String?,
    hw_model: Long?,
    is_licensed: Long,
    role: Long?,
    public_key: ByteArray?,
    last_heard_epoch: Long?,
    snr: Double?,
    rssi: Long?,
    hops_away: Long?,
    via_mqtt: Long,
    is_self: Long,
    raw_node_info: ByteArray?,
    last_heartbeat_at: Long?,
  ) -> T): Query<T> = Query(1524613747, arrayOf("nodes"), driver, "Mesh.sq", "selectAllNodes",
      """SELECT nodes.node_num, nodes.user_id, nodes.long_name, nodes.short_name, nodes.hw_model, nodes.is_licensed, nodes.role, nodes.public_key, nodes.last_heard_epoch, nodes.snr, nodes.rssi, nodes.hops_away, nodes.via_mqtt, nodes.is_self, nodes.raw_node_info, nodes.last_heartbeat_at FROM nodes ORDER BY last_heard_epoch DESC""") { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1),
      cursor.getString(2),
      cursor.getString(3),
      cursor.getLong(4),
      cursor.getLong(5)!!,
      cursor.getLong(6),
      cursor.getBytes(7),
      cursor.getLong(8),
      cursor.getDouble(9),
      cursor.getLong(10),
      cursor.getLong(11),
      cursor.getLong(12)!!,
      cursor.getLong(13)!!,
      cursor.getBytes(14),
      cursor.getLong(15)
    )
  }

  /**
   * Uses the Nodes constructor as the mapper, so each row is built from the sixteen columns in
   * SELECT order.
   */
  public fun selectAllNodes(): Query<Nodes> = selectAllNodes(::Nodes)

  /**
   * Has the same column mapping as selectAllNodes, but goes through SelectNodeQuery so the
   * node_num argument is bound at execution time.
   */
  public fun <T : Any> selectNode(node_num: Long, mapper: (
    node_num: Long,
    user_id: String?,
    long_name: String?,
    short_name: String?,
    hw_model: Long?,
    is_licensed: Long,
    role: Long?,
    public_key: ByteArray?,
    last_heard_epoch: Long?,
    snr: Double?,
    rssi: Long?,
    hops_away: Long?,
    via_mqtt: Long,
    is_self: Long,
    raw_node_info: ByteArray?,
    last_heartbeat_at: Long?,
  ) -> T): Query<T> = SelectNodeQuery(node_num) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1),
      cursor.getString(2),
      cursor.getString(3),
      cursor.getLong(4),
      cursor.getLong(5)!!,
      cursor.getLong(6),
      cursor.getBytes(7),
      cursor.getLong(8),
      cursor.getDouble(9),
      cursor.getLong(10),
      cursor.getLong(11),
      cursor.getLong(12)!!,
      cursor.getLong(13)!!,
      cursor.getBytes(14),
      cursor.getLong(15)
    )
  }

  public fun selectNode(node_num: Long): Query<Nodes> = selectNode(node_num, ::Nodes)

  /**
   * If several rows have is_self = 1, LIMIT 1 returns only one of them, and with no ORDER BY which
   * one is not fixed; with none flagged the query yields no row.
   */
  public fun <T : Any> selectSelfNode(mapper: (
    node_num: Long,
    user_id: String?,
    long_name: String?,
    short_name: String?,
    hw_model: Long?,
    is_licensed: Long,
    role: Long?,
    public_key: ByteArray?,
    last_heard_epoch: Long?,
    snr: Double?,
    rssi: Long?,
    hops_away: Long?,
    via_mqtt: Long,
    is_self: Long,
    raw_node_info: ByteArray?,
    last_heartbeat_at: Long?,
  ) -> T): Query<T> = Query(934062161, arrayOf("nodes"), driver, "Mesh.sq", "selectSelfNode",
      """SELECT nodes.node_num, nodes.user_id, nodes.long_name, nodes.short_name, nodes.hw_model, nodes.is_licensed, nodes.role, nodes.public_key, nodes.last_heard_epoch, nodes.snr, nodes.rssi, nodes.hops_away, nodes.via_mqtt, nodes.is_self, nodes.raw_node_info, nodes.last_heartbeat_at FROM nodes WHERE is_self = 1 LIMIT 1""") { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1),
      cursor.getString(2),
      cursor.getString(3),
      cursor.getLong(4),
      cursor.getLong(5)!!,
      cursor.getLong(6),
      cursor.getBytes(7),
      cursor.getLong(8),
      cursor.getDouble(9),
      cursor.getLong(10),
      cursor.getLong(11),
      cursor.getLong(12)!!,
      cursor.getLong(13)!!,
      cursor.getBytes(14),
      cursor.getLong(15)
    )
  }

  public fun selectSelfNode(): Query<Nodes> = selectSelfNode(::Nodes)

  /**
   * The WHERE clause drops NULL heartbeats, so the !! on column 1 cannot fail for rows this query
   * returns.
   */
  public fun <T : Any> selectAllHeartbeats(mapper: (node_num: Long, last_heartbeat_at: Long) -> T): Query<T> =
      Query(1675135093, arrayOf("nodes"), driver, "Mesh.sq", "selectAllHeartbeats",
      """SELECT node_num, last_heartbeat_at FROM nodes WHERE last_heartbeat_at IS NOT NULL""") { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getLong(1)!!
    )
  }

  public fun selectAllHeartbeats(): Query<SelectAllHeartbeats> = selectAllHeartbeats(::SelectAllHeartbeats)

  /**
   * Channels come back in ascending idx order; role, uplink and downlink are asserted non-null.
   */
  public fun <T : Any> selectAllChannels(mapper: (
    idx: Long,
    role: Long,
    name: String?,
    psk: ByteArray?,
    psk_index: Long?,
    uplink: Long,
    downlink: Long,
    settings_raw: ByteArray?,
  ) -> T): Query<T> = Query(797721806, arrayOf("channels"), driver, "Mesh.sq", "selectAllChannels",
      """SELECT channels.idx, channels.role, channels.name, channels.psk, channels.psk_index, channels.uplink, channels.downlink, channels.settings_raw FROM channels ORDER BY idx ASC""") { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getLong(1)!!,
      cursor.getString(2),
      cursor.getBytes(3),
      cursor.getLong(4),
      cursor.getLong(5)!!,
      cursor.getLong(6)!!,
      cursor.getBytes(7)
    )
  }

  public fun selectAllChannels(): Query<Channels> = selectAllChannels(::Channels)

  /**
   * Returns only the payload bytes for one section. A missing section gives an empty result, while
   * a stored NULL payload makes the !! throw.
   */
  public fun selectConfig(section: String): Query<ByteArray> = SelectConfigQuery(section) {
    it.getBytes(0)!!
  }

  /**
   * There is no ORDER BY, so rows come back in whatever order SQLite scans them.
   */
  public fun <T : Any> selectAllConfigs(mapper: (section: String, payload: ByteArray) -> T): Query<T>
      = Query(-593384269, arrayOf("configs"), driver, "Mesh.sq", "selectAllConfigs",
      """SELECT section, payload FROM configs""") { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getBytes(1)!!
    )
  }

  public fun selectAllConfigs(): Query<Configs> = selectAllConfigs(::Configs)

  /**
   * Because value is nullable, a stored NULL maps to SelectSession(null), which differs from a
   * missing key, which yields no row at all.
   */
  public fun <T : Any> selectSession(key: String, mapper: (`value`: ByteArray?) -> T): Query<T> =
      SelectSessionQuery(key) {
    mapper(
      it.getBytes(0)
    )
  }

  public fun selectSession(key: String): Query<SelectSession> = selectSession(key, ::SelectSession)

  public fun upsertNode(
    node_num: Long?,
    user_id: String?,
    long_name: String?,
    short_name: String?,
    hw_model: Long?,
    is_licensed: Long,
    role: Long?,
    public_key: ByteArray?,
    last_heard_epoch: Long?,
    snr: Double?,
    rssi: Long?,
    hops_away: Long?,
    via_mqtt: Long,
    is_self: Long,
    raw_node_info: ByteArray?,
  ): QueryResult<Long> {
    // INSERT OR REPLACE removes the conflicting row before inserting, so without the subselect the
    // node's last_heartbeat_at would be reset. The subselect reads it from the old row first and
    // carries it over. With a null node_num the SQL uses IS, because = NULL never matches. The SQL
    // text changes with that choice, so a null identifier is passed and the statement is not
    // cached under one id.
    val result = driver.execute(null, """
        |INSERT OR REPLACE INTO nodes(node_num, user_id, long_name, short_name, hw_model, is_licensed,
        |                  role, public_key, last_heard_epoch, snr, rssi, hops_away, via_mqtt, is_self,
        |                  raw_node_info, last_heartbeat_at)
        |VALUES (?, ?, ?, ?, ?, ?,
        |        ?, ?, ?, ?, ?, ?, ?, ?,
        |        ?,
        |        (SELECT last_heartbeat_at FROM nodes WHERE node_num ${if (node_num == null) "IS" else
        "="} ?))
        """.trimMargin(), 16) {
          var parameterIndex = 0
          bindLong(parameterIndex++, node_num)
          bindString(parameterIndex++, user_id)
          bindString(parameterIndex++, long_name)
          bindString(parameterIndex++, short_name)
          bindLong(parameterIndex++, hw_model)
          bindLong(parameterIndex++, is_licensed)
          bindLong(parameterIndex++, role)
          bindBytes(parameterIndex++, public_key)
          bindLong(parameterIndex++, last_heard_epoch)
          bindDouble(parameterIndex++, snr)
          bindLong(parameterIndex++, rssi)
          bindLong(parameterIndex++, hops_away)
          bindLong(parameterIndex++, via_mqtt)
          bindLong(parameterIndex++, is_self)
          bindBytes(parameterIndex++, raw_node_info)
          // The 16th placeholder feeds the subselect, so node_num is bound twice: first as the key
          // and here as the lookup. For example, an upsert of node 7 keeps node 7's stored
          // heartbeat.
          bindLong(parameterIndex++, node_num)
        }
    // Runs after the write returns, so listening queries on nodes re-read the new row.
    notifyQueries(-1255512296) { emit ->
      emit("nodes")
    }
    return result
  }

  public fun deleteAllNodes(): QueryResult<Long> {
    // Heartbeats are stored in nodes rows, so this also removes any heartbeat placeholders.
    val result = driver.execute(-1480657886, """DELETE FROM nodes""", 0)
    notifyQueries(-1480657886) { emit ->
      emit("nodes")
    }
    return result
  }

  public fun deleteNode(node_num: Long): QueryResult<Long> {
    // A node_num with no row deletes nothing, but listeners on nodes are still notified.
    val result = driver.execute(1221014932, """DELETE FROM nodes WHERE node_num = ?""", 1) {
          var parameterIndex = 0
          bindLong(parameterIndex++, node_num)
        }
    notifyQueries(1221014932) { emit ->
      emit("nodes")
    }
    return result
  }

  public fun upsertChannel(
    idx: Long?,
    role: Long,
    name: String?,
    psk: ByteArray?,
    psk_index: Long?,
    uplink: Long,
    downlink: Long,
    settings_raw: ByteArray?,
  ): QueryResult<Long> {
    // Unlike upsertNode, nothing is carried over: a replace keyed on idx overwrites every channel
    // column with the values passed here.
    val result = driver.execute(527967277, """
        |INSERT OR REPLACE INTO channels(idx, role, name, psk, psk_index, uplink, downlink, settings_raw)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 8) {
          var parameterIndex = 0
          bindLong(parameterIndex++, idx)
          bindLong(parameterIndex++, role)
          bindString(parameterIndex++, name)
          bindBytes(parameterIndex++, psk)
          bindLong(parameterIndex++, psk_index)
          bindLong(parameterIndex++, uplink)
          bindLong(parameterIndex++, downlink)
          bindBytes(parameterIndex++, settings_raw)
        }
    notifyQueries(527967277) { emit ->
      emit("channels")
    }
    return result
  }

  public fun deleteAllChannels(): QueryResult<Long> {
    val result = driver.execute(-656211777, """DELETE FROM channels""", 0)
    notifyQueries(-656211777) { emit ->
      emit("channels")
    }
    return result
  }

  public fun upsertConfig(section: String, payload: ByteArray): QueryResult<Long> {
    // Keeps one payload per section; writing the same section again replaces the earlier bytes.
    val result = driver.execute(23875288, """INSERT OR REPLACE INTO configs(section, payload) VALUES (?, ?)""", 2) {
          var parameterIndex = 0
          bindString(parameterIndex++, section)
          bindBytes(parameterIndex++, payload)
        }
    notifyQueries(23875288) { emit ->
      emit("configs")
    }
    return result
  }

  public fun deleteAllConfigs(): QueryResult<Long> {
    val result = driver.execute(1853566626, """DELETE FROM configs""", 0)
    notifyQueries(1853566626) { emit ->
      emit("configs")
    }
    return result
  }

  public fun upsertSession(key: String, `value`: ByteArray?): QueryResult<Long> {
    // A null value is stored as NULL, and selectSession returns it as a row with a null value
    // rather than no row.
    val result = driver.execute(1774004672, """INSERT OR REPLACE INTO session(key, value) VALUES (?, ?)""", 2) {
          var parameterIndex = 0
          bindString(parameterIndex++, key)
          bindBytes(parameterIndex++, value)
        }
    notifyQueries(1774004672) { emit ->
      emit("session")
    }
    return result
  }

  public fun deleteSession(key: String): QueryResult<Long> {
    // Deleting a missing key changes no rows and still notifies session listeners.
    val result = driver.execute(1048443332, """DELETE FROM session WHERE key = ?""", 1) {
          var parameterIndex = 0
          bindString(parameterIndex++, key)
        }
    notifyQueries(1048443332) { emit ->
      emit("session")
    }
    return result
  }

  /**
   * Upsert a heartbeat for [node_num], ensuring a placeholder row exists
   * so that the heartbeat is not silently dropped when the node hasn't
   * yet been discovered via NodeInfo.
   */
  public fun upsertHeartbeat(node_num: Long, last_heartbeat_at: Long?): QueryResult<Long> {
    // The result is the QueryResult of the UPDATE, the last expression in the block. For node 42
    // with no row, the insert creates one and the update writes the same timestamp again. If the
    // row exists, the insert is ignored and the update overwrites the heartbeat. A null timestamp
    // clears it, which removes the node from selectAllHeartbeats.
    return transactionWithResult {
      driver.execute(-2072891433, """INSERT OR IGNORE INTO nodes(node_num, last_heartbeat_at) VALUES (?, ?)""", 2)
          {
            var parameterIndex = 0
            bindLong(parameterIndex++, node_num)
            bindLong(parameterIndex++, last_heartbeat_at)
          }
      driver.execute(-2072891432, """UPDATE nodes SET last_heartbeat_at = ? WHERE node_num = ?""",
          2) {
            var parameterIndex = 0
            bindLong(parameterIndex++, last_heartbeat_at)
            bindLong(parameterIndex++, node_num)
          }
    }.also {
      // Notifies only after the transaction returns, so re-run queries see both statements applied
      // together.
      notifyQueries(-690424410) { emit ->
        emit("nodes")
      }
    }
  }

  public fun clearAll(): QueryResult<Long> {
    // The four deletes commit or roll back together. The returned result is that of the session
    // delete, the last expression in the block.
    return transactionWithResult {
      driver.execute(-1304150516, """DELETE FROM nodes""", 0)
      driver.execute(-1304150515, """DELETE FROM channels""", 0)
      driver.execute(-1304150514, """DELETE FROM configs""", 0)
      driver.execute(-1304150513, """DELETE FROM session""", 0)
    }.also {
      // Emits all four tables, so every live query in this class re-runs after the clear.
      notifyQueries(450039067) { emit ->
        emit("channels")
        emit("configs")
        emit("nodes")
        emit("session")
      }
    }
  }

  /**
   * Listens only to the nodes table, so any write that emits "nodes" re-runs a live selectNode for
   * every node_num, not just the changed one.
   */
  private inner class SelectNodeQuery<out T : Any>(
    public val node_num: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("nodes", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("nodes", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(2095436901,
        """SELECT nodes.node_num, nodes.user_id, nodes.long_name, nodes.short_name, nodes.hw_model, nodes.is_licensed, nodes.role, nodes.public_key, nodes.last_heard_epoch, nodes.snr, nodes.rssi, nodes.hops_away, nodes.via_mqtt, nodes.is_self, nodes.raw_node_info, nodes.last_heartbeat_at FROM nodes WHERE node_num = ?""",
        mapper, 1) {
      // Binds at index 0 on each execution, so node_num is fixed when the query object is created.
      bindLong(0, node_num)
    }

    override fun toString(): String = "Mesh.sq:selectNode"
  }

  /**
   * Listens to the configs table and binds section on each execution, the same pattern as
   * SelectNodeQuery.
   */
  private inner class SelectConfigQuery<out T : Any>(
    public val section: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("configs", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("configs", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-939418395,
        """SELECT payload FROM configs WHERE section = ?""", mapper, 1) {
      bindString(0, section)
    }

    override fun toString(): String = "Mesh.sq:selectConfig"
  }

  /**
   * Listens to the session table; key is bound at index 0 each time the query runs.
   */
  private inner class SelectSessionQuery<out T : Any>(
    public val key: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("session", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("session", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1976671571,
        """SELECT value FROM session WHERE key = ?""", mapper, 1) {
      bindString(0, key)
    }

    /**
     * The label joins the source file and query name, matching the names passed to the plain Query
     * constructors above.
     */
    override fun toString(): String = "Mesh.sq:selectSession"
  }
}
