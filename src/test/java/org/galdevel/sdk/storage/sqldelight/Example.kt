package org.galdevel.sdk.storage.sqldelight

import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import java.util.Properties
import org.galdevel.sdk.storage.sqldelight.internal.MeshDatabase

/**
 * Opens the SQLite file named by the one argument (creating or migrating it), stores one row of
 * each kind and prints what the database holds. Each run adds rows under a new number, so a second
 * run on the same file shows the first run's rows too.
 */
fun main(args: Array<String>) {
  val file = args.singleOrNull() ?: error("usage: Example <file.db>")
  val driver = JdbcSqliteDriver("jdbc:sqlite:$file", Properties(), MeshDatabase.Schema)
  val queries = MeshDatabase(driver).meshQueries
  val run = queries.selectAllChannels().executeAsList().size.toLong() + 1
  val now = System.currentTimeMillis()

  queries.upsertNode(run, "!node$run", "Node $run", "N$run", 9, 0, 1, null, now / 1000, 6.5, -80,
      1, 0, if (run == 1L) 1 else 0, null)
  queries.upsertHeartbeat(run, now)
  queries.upsertChannel(run - 1, 1, "channel $run", byteArrayOf(1), null, 1, 0, null)
  queries.upsertConfig("section$run", "payload $run".encodeToByteArray())
  queries.upsertSession("run$run", "stored at $now".encodeToByteArray())

  println("nodes:")
  queries.selectAllNodes().executeAsList().forEach {
    println("  ${it.node_num} ${it.user_id} '${it.long_name}' last heard ${it.last_heard_epoch}" +
        " heartbeat ${it.last_heartbeat_at} self ${it.is_self}")
  }
  println("channels:")
  queries.selectAllChannels().executeAsList().forEach {
    println("  ${it.idx} '${it.name}' role ${it.role} psk ${it.psk?.size ?: 0} bytes")
  }
  println("configs:")
  queries.selectAllConfigs().executeAsList().forEach {
    println("  ${it.section}: ${it.payload.decodeToString()}")
  }
  println("session:")
  (1..run).forEach {
    val row = queries.selectSession("run$it").executeAsOneOrNull()
    println("  run$it: ${row?.value_?.decodeToString()}")
  }
  driver.close()
}
