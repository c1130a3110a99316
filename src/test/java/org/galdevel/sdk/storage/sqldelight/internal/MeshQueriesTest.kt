/*
 * Checks the generated mesh queries against real SQLite through the JDBC driver: the fields give
 * each test instance a fresh in-memory database with the current schema, plus a temporary
 * directory for the tests that need a file. The tests cover creating and reopening a file,
 * migrating older layouts built by dropping a column, then each table's upsert, select and delete
 * rules, transaction rollback, and how often query listeners fire. Small helpers insert nodes with
 * values derived from their number, count listener calls and read one text column from raw SQL.
 */
package org.galdevel.sdk.storage.sqldelight.internal

import app.cash.sqldelight.Query
import app.cash.sqldelight.db.AfterVersion
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import java.io.File
import java.util.Properties
import kotlin.io.path.createTempDirectory
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

class MeshQueriesTest {
  /**
   * This driver gets no schema in its constructor, so the schema is created here by hand; the
   * fields are built with the test instance, so each instance starts empty.
   */
  private val driver = JdbcSqliteDriver(JdbcSqliteDriver.IN_MEMORY).also {
    MeshDatabase.Schema.create(it)
  }
  private val database = MeshDatabase(driver)
  private val queries = database.meshQueries
  private val dir = createTempDirectory("mesh").toFile()

  @AfterTest
  fun close() {
    // The driver is closed before the directory is deleted, so no open connection still points
    // into it.
    driver.close()
    dir.deleteRecursively()
  }

  @Test
  fun createsTheSchemaAndReopensAFileWithoutMigrating() {
    val file = File(dir, "mesh.db")
    // Passing the schema makes the driver create the tables on an empty file and record the schema
    // version in it.
    val first = JdbcSqliteDriver("jdbc:sqlite:$file", Properties(), MeshDatabase.Schema)
    assertEquals(3, MeshDatabase.Schema.version)
    // Rows with NULL sql are SQLite's automatic indexes, so the filter leaves the four tables and
    // the one declared index.
    assertEquals(listOf("channels", "configs", "nodes", "nodes_last_heard_idx", "session"),
        strings(first, "SELECT name FROM sqlite_master WHERE sql IS NOT NULL ORDER BY name"))
    assertEquals(listOf("3"), strings(first, "PRAGMA user_version"))
    MeshDatabase(first).meshQueries.upsertConfig("lora", byteArrayOf(1))
    first.close()

    // The file already holds version 3, so reopening runs no migration and the config written
    // above is still there.
    val reopened = JdbcSqliteDriver("jdbc:sqlite:$file", Properties(), MeshDatabase.Schema)
    val payload = MeshDatabase(reopened).meshQueries.selectConfig("lora").executeAsOne()
    assertContentEquals(byteArrayOf(1), payload)
    reopened.close()
  }

  @Test
  fun migratesVersionOneWithCallbacksBetweenTheSteps() {
    // No schema is given, so the database stays empty until olderLayout builds the old tables.
    val old = JdbcSqliteDriver(JdbcSqliteDriver.IN_MEMORY)
    olderLayout(old, 1)
    val seen = mutableListOf<String>()
    // The callbacks are passed out of order, but the expected list shows the one for 1 running
    // first, after messages is gone but before the heartbeat column exists, and the one for 2
    // after the column is added.
    MeshDatabase.Schema.migrate(old, 1, 3,
        AfterVersion(2) { seen += "after 2: " + tablesAndColumns(it) },
        AfterVersion(1) { seen += "after 1: " + tablesAndColumns(it) })
    assertEquals(listOf("after 1: [nodes] heartbeat=false", "after 2: [nodes] heartbeat=true"),
        seen)
    assertEquals("[nodes] heartbeat=true", tablesAndColumns(old))
    old.close()
  }

  @Test
  fun opensAVersionTwoFileByMigratingIt() {
    val file = File(dir, "old.db")
    // A plain driver writes the old layout without the schema creating or migrating anything.
    val old = JdbcSqliteDriver("jdbc:sqlite:$file")
    olderLayout(old, 2)
    old.execute(null, "INSERT INTO nodes(node_num, long_name) VALUES (?, ?)", 2) {
      bindLong(0, 7)
      bindString(1, "kept")
    }
    // Marks the file as version 2, so the schema-aware driver below runs only the step that adds
    // last_heartbeat_at.
    old.execute(null, "PRAGMA user_version = 2", 0)
    old.close()

    val migrated = JdbcSqliteDriver("jdbc:sqlite:$file", Properties(), MeshDatabase.Schema)
    val meshQueries = MeshDatabase(migrated).meshQueries
    meshQueries.upsertHeartbeat(7, 1_000)
    val node = meshQueries.selectNode(7).executeAsOne()
    // The row written before the migration keeps its name and takes the heartbeat, so the step
    // adds the column without dropping data.
    assertEquals("kept" to 1_000L, node.long_name to node.last_heartbeat_at)
    assertEquals(listOf("3"), strings(migrated, "PRAGMA user_version"))
    migrated.close()
  }

  @Test
  fun storesAndReadsNodes() {
    assertNull(queries.selectSelfNode().executeAsOneOrNull())
    node(1, lastHeard = 100, isSelf = 0)
    node(2, lastHeard = 300, isSelf = 1)
    node(3, lastHeard = 200, isSelf = 0)
    // Rows come back by last_heard descending: 300, 200, 100 gives nodes 2, 3, 1.
    assertEquals(listOf(2L, 3L, 1L), queries.selectAllNodes().executeAsList().map { it.node_num })

    val stored = queries.selectAllNodes().executeAsList().first()
    // ByteArray fields compare by reference in a data class, so both blobs are nulled here and
    // checked by content below; node 2 gets tag 2, so public_key is [2] and raw_node_info is [2,
    // 2].
    assertEquals(
        Nodes(2, "!2", "Node 2", "N2", 43, 1, 4, null, 300, 6.25, -90, 3, 0, 1, null, null),
        stored.copy(public_key = null, raw_node_info = null))
    assertContentEquals(byteArrayOf(2), stored.public_key)
    assertContentEquals(byteArrayOf(2, 2), stored.raw_node_info)
    assertEquals(3L, queries.selectNode(3).executeAsOne().node_num)
    assertEquals(2L, queries.selectSelfNode().executeAsOne().node_num)
  }

  @Test
  fun upsertNodeKeepsTheHeartbeatAndNumbersANullNode() {
    node(5, lastHeard = 100, isSelf = 0)
    queries.upsertHeartbeat(5, 4_000)
    // Upserting the same node again replaces its fields but leaves the heartbeat of 4000 in place.
    node(5, lastHeard = 150, isSelf = 0, longName = "renamed")
    val node = queries.selectNode(5).executeAsOne()
    assertEquals(Triple("renamed", 150L, 4_000L),
        Triple(node.long_name, node.last_heard_epoch, node.last_heartbeat_at))

    // A null number lets SQLite pick one, and the expected 6 is one past the highest number, 5.
    node(null, lastHeard = 50, isSelf = 0)
    assertEquals(listOf(5L to 4_000L, 6L to null),
        queries.selectAllNodes().executeAsList().map { it.node_num to it.last_heartbeat_at })
  }

  @Test
  fun deletesNodes() {
    node(1, lastHeard = 1, isSelf = 0)
    node(2, lastHeard = 2, isSelf = 0)
    // deleteNode reports the number of rows removed: 0 for the missing node 9, 1 for node 1.
    assertEquals(0L, queries.deleteNode(9).value)
    assertEquals(1L, queries.deleteNode(1).value)
    assertEquals(listOf(2L), queries.selectAllNodes().executeAsList().map { it.node_num })
    queries.deleteAllNodes()
    assertTrue(queries.selectAllNodes().executeAsList().isEmpty())
  }

  @Test
  fun recordsHeartbeats() {
    node(1, lastHeard = 10, isSelf = 0, longName = "known")
    node(2, lastHeard = 20, isSelf = 0)
    queries.upsertHeartbeat(1, 100)
    // A second heartbeat for node 1 replaces the first, so only 200 is kept.
    queries.upsertHeartbeat(1, 200)
    // A heartbeat for unknown node 8 creates a row holding just its number and heartbeat, so its
    // long_name reads null.
    queries.upsertHeartbeat(8, 300)
    assertEquals(listOf(SelectAllHeartbeats(1, 200), SelectAllHeartbeats(8, 300)),
        queries.selectAllHeartbeats().executeAsList().sortedBy { it.node_num })
    assertEquals("known", queries.selectNode(1).executeAsOne().long_name)
    assertNull(queries.selectNode(8).executeAsOne().long_name)

    // A null heartbeat drops node 8 from selectAllHeartbeats, yet its row stays.
    queries.upsertHeartbeat(8, null)
    assertEquals(listOf(SelectAllHeartbeats(1, 200)), queries.selectAllHeartbeats().executeAsList())
    assertNotNull(queries.selectNode(8).executeAsOneOrNull())
  }

  @Test
  fun replacesChannelsWholeAndListsThemByIndex() {
    queries.upsertChannel(2, 2, "second", null, null, 0, 0, null)
    queries.upsertChannel(0, 1, "primary", byteArrayOf(9), 1, 1, 1, byteArrayOf(7))
    // Unlike nodes, a channel upsert replaces the whole row: psk, settings and the other fields
    // from the earlier call become null or take the new values.
    queries.upsertChannel(0, 1, "renamed", null, null, 0, 1, null)
    assertEquals(listOf(Channels(0, 1, "renamed", null, null, 0, 1, null),
        Channels(2, 2, "second", null, null, 0, 0, null)),
        queries.selectAllChannels().executeAsList())
    queries.upsertChannel(1, 3, "full", byteArrayOf(5), 4, 1, 0, byteArrayOf(6))
    // Channels are listed by idx, so index 1 of the list is the channel with idx 1, between 0 and
    // 2.
    val full = queries.selectAllChannels().executeAsList()[1]
    assertEquals(Channels(1, 3, "full", null, 4, 1, 0, null),
        full.copy(psk = null, settings_raw = null))
    assertContentEquals(byteArrayOf(5), full.psk)
    assertContentEquals(byteArrayOf(6), full.settings_raw)
    queries.deleteAllChannels()
    assertTrue(queries.selectAllChannels().executeAsList().isEmpty())
  }

  @Test
  fun keepsOnePayloadPerConfigSection() {
    queries.upsertConfig("lora", byteArrayOf(1))
    queries.upsertConfig("device", byteArrayOf(2))
    queries.upsertConfig("lora", byteArrayOf(3))
    assertContentEquals(byteArrayOf(3), queries.selectConfig("lora").executeAsOne())
    assertNull(queries.selectConfig("mqtt").executeAsOneOrNull())
    // Payloads are turned into lists because ByteArray equality would compare references.
    assertEquals(mapOf("device" to listOf<Byte>(2), "lora" to listOf<Byte>(3)),
        queries.selectAllConfigs().executeAsList().associate { it.section to it.payload.toList() })
    queries.deleteAllConfigs()
    assertTrue(queries.selectAllConfigs().executeAsList().isEmpty())
  }

  @Test
  fun tellsASessionRowHoldingNullFromNoRow() {
    queries.upsertSession("token", byteArrayOf(4))
    // Storing null keeps a row, so selectSession returns it with a null value_, while a missing
    // key returns no row.
    queries.upsertSession("empty", null)
    assertContentEquals(byteArrayOf(4), queries.selectSession("token").executeAsOne().value_)
    assertNull(queries.selectSession("empty").executeAsOne().value_)
    assertNull(queries.selectSession("missing").executeAsOneOrNull())
    queries.deleteSession("token")
    assertNull(queries.selectSession("token").executeAsOneOrNull())
    assertNotNull(queries.selectSession("empty").executeAsOneOrNull())
  }

  @Test
  fun clearAllEmptiesEveryTable() {
    node(1, lastHeard = 1, isSelf = 1)
    queries.upsertChannel(0, 1, null, null, null, 0, 0, null)
    queries.upsertConfig("lora", byteArrayOf(1))
    queries.upsertSession("key", byteArrayOf(1))
    queries.clearAll()
    assertTrue(queries.selectAllNodes().executeAsList().isEmpty())
    assertTrue(queries.selectAllChannels().executeAsList().isEmpty())
    assertTrue(queries.selectAllConfigs().executeAsList().isEmpty())
    assertNull(queries.selectSession("key").executeAsOneOrNull())
  }

  @Test
  fun transactionCommitsAllCallsOrNone() {
    database.transaction {
      queries.upsertConfig("lora", byteArrayOf(1))
      queries.upsertHeartbeat(3, 30)
    }
    // The thrown error rolls back all three calls, including deleteAllNodes, so the node made by
    // the first transaction's heartbeat survives.
    assertFailsWith<IllegalStateException> {
      database.transaction {
        queries.upsertConfig("device", byteArrayOf(2))
        queries.upsertSession("key", null)
        queries.deleteAllNodes()
        error("abort")
      }
    }
    assertEquals(listOf("lora"), queries.selectAllConfigs().executeAsList().map { it.section })
    assertNull(queries.selectSession("key").executeAsOneOrNull())
    assertEquals(listOf(SelectAllHeartbeats(3, 30)), queries.selectAllHeartbeats().executeAsList())
  }

  @Test
  fun liveQueriesAreToldOncePerTransactionAndOnlyForTheirTable() {
    val nodes = listen(queries.selectAllNodes())
    val channels = listen(queries.selectAllChannels())
    val configs = listen(queries.selectConfig("lora"))
    val session = listen(queries.selectSession("key"))
    // The lambda reads the counters each time it runs, so it shows the counts at that moment.
    val counts = { listOf(nodes[0], channels[0], configs[0], session[0]) }

    node(1, lastHeard = 1, isSelf = 0)
    assertEquals(listOf(1, 0, 0, 0), counts())
    database.transaction {
      queries.upsertChannel(0, 1, null, null, null, 0, 0, null)
      queries.upsertChannel(1, 1, null, null, null, 0, 0, null)
      queries.upsertHeartbeat(1, 10)
    }
    // Two channel writes and a node heartbeat inside one transaction tell each affected listener
    // once, so nodes rises to 2 and channels to 1.
    assertEquals(listOf(2, 1, 0, 0), counts())
    queries.upsertConfig("device", byteArrayOf(1))
    // The listener on the "lora" config fires for a write to "device": notices go by table, not by
    // key.
    assertEquals(listOf(2, 1, 1, 0), counts())
    queries.upsertSession("other", null)
    assertEquals(listOf(2, 1, 1, 1), counts())
    queries.clearAll()
    // clearAll touches all four tables and tells each listener once.
    assertEquals(listOf(3, 2, 2, 2), counts())
  }

  /**
   * With num 2 this writes user "!2", short name "N2", public_key [2] and raw_node_info [2, 2]; a
   * null num gives tag 0 and the text "null" in the names.
   */
  private fun node(num: Long?, lastHeard: Long, isSelf: Long, longName: String = "Node $num") {
    val tag = num?.toByte() ?: 0
    queries.upsertNode(num, "!$num", longName, "N$num", 43, 1, 4, byteArrayOf(tag), lastHeard, 6.25,
        -90, 3, 0, isSelf, byteArrayOf(tag, tag))
  }

  /**
   * A one-element array lets the listener lambda raise a count that the test reads later.
   */
  private fun listen(query: Query<*>): IntArray {
    val count = IntArray(1)
    query.addListener { count[0]++ }
    return count
  }

  /**
   * The layout before version 3: nodes without last_heartbeat_at, and version 1 also has messages.
   */
  private fun olderLayout(driver: SqlDriver, version: Int) {
    // The old layout is the current schema with the heartbeat column dropped from nodes.
    MeshDatabase.Schema.create(driver)
    driver.execute(null, "ALTER TABLE nodes DROP COLUMN last_heartbeat_at", 0)
    if (version == 1) {
      driver.execute(null, "CREATE TABLE messages (id INTEGER PRIMARY KEY, body BLOB)", 0)
    }
  }

  private fun tablesAndColumns(driver: SqlDriver): String {
    // The result looks like "[nodes] heartbeat=false": which of nodes and messages exist, and
    // whether nodes has the heartbeat column.
    val tables = strings(driver, "SELECT name FROM sqlite_master WHERE name IN ('nodes','messages')")
    val columns = strings(driver, "SELECT name FROM pragma_table_info('nodes')")
    return "$tables heartbeat=${"last_heartbeat_at" in columns}"
  }

  /**
   * Reads column 0 of each row as text; a NULL value there makes the !! throw.
   */
  private fun strings(driver: SqlDriver, sql: String): List<String> =
    driver.executeQuery(null, sql, { cursor ->
      QueryResult.Value(buildList { while (cursor.next().value) add(cursor.getString(0)!!) })
    }, 0).value
}
