/*
 * Checks that player rows in lanvevel_players survive restarts in SQLite, and that MySQL takes
 * over YAML data, picks up outside edits on join and writes on quit. Each test runs servers in
 * turn and reads or edits the database directly over JDBC between or during those runs. The MySQL
 * test needs LANVEVEL_MYSQL_* variables. Without them it is skipped, except under CI=true, where
 * it fails.
 */
package dev.lanvevel;

import static dev.lanvevel.LifecycleTest.uuid;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 3: SQLITE and MYSQL storage of lanvevel_players rows. */
class StorageTest {

    @TempDir
    Path dir;

    /** Shards, fallback money and name of Steve's row, or null without one. */
    private static Object[] row(Connection c) throws SQLException {
        // Returns null when Steve has no row. Callers index the result at once, so a missing row
        // fails there.
        try (PreparedStatement ps = c.prepareStatement("SELECT shards, fallback_money, player_name FROM lanvevel_players WHERE uuid = ?")) {
            ps.setString(1, uuid("Steve").toString());
            try (ResultSet rs = ps.executeQuery()) {
                // getLong and getDouble are boxed into Long and Double, which is why the callers
                // compare against 321L and 1000.0, not 321 or 1000.
                return rs.next() ? new Object[] {rs.getLong(1), rs.getDouble(2), rs.getString(3)} : null;
            }
        }
    }

    private static void setShards(Connection c, long shards) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement("UPDATE lanvevel_players SET shards = ? WHERE uuid = ?")) {
            ps.setLong(1, shards);
            ps.setString(2, uuid("Steve").toString());
            // Exactly one updated row is required, so a missing row fails here instead of passing
            // silently.
            assertEquals(1, ps.executeUpdate());
        }
    }

    private static void await(BooleanSupplier check) throws InterruptedException {
        // Polls at most 100 times, 50 ms apart (about 5 s), then checks once more so a timeout
        // fails. Each poll of a console-based check runs a line and a tick.
        for (int i = 0; i < 100 && !check.getAsBoolean(); i++) Thread.sleep(50);
        assertTrue(check.getAsBoolean());
    }

    @Test
    void sqliteWritesRowsAndReadsThemOnBoot() throws Exception {
        try (TestServer s = TestServer.start(dir, "storage:", "  type: SQLITE")) {
            // since(0) is everything printed during boot.
            assertTrue(s.since(0).contains("enabled! Storage: SQLite"));
            // The row must be in the file once the server is stopped, since the test reads it
            // right after.
            s.run("join Steve", "/lanvevel shards set Steve 321", "stop");
        }
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + dir.resolve("plugins/LanveVel/lanvevel.db"))) {
            Object[] row = row(c);
            assertEquals(321L, row[0]);
            // 1000.0 is the fallback money of a player whose money was never set here.
            assertEquals(1000.0, row[1]);
            assertEquals("Steve", row[2]);
            // Edited behind the plugin's back, so the next boot must read the value from the
            // database.
            setShards(c, 999);
        }
        // With no config lines, start writes no config.yml, so the SQLITE setting from the first
        // run stays in effect.
        try (TestServer s = TestServer.start(dir)) {
            s.run("join Steve");
            assertTrue(s.run("Steve: /amethyst balance").contains("Your Shards: ✦999"));
        }
    }

    @Test
    void mysqlMigratesYamlRefreshesOnJoinAndFlushesOnQuit() throws Exception {
        String host = System.getenv("LANVEVEL_MYSQL_HOST"), port = System.getenv("LANVEVEL_MYSQL_PORT"),
                db = System.getenv("LANVEVEL_MYSQL_DATABASE"), user = System.getenv("LANVEVEL_MYSQL_USER"),
                pass = System.getenv("LANVEVEL_MYSQL_PASSWORD");
        if (host == null || port == null || db == null || user == null || pass == null) {
            // Under CI a missing variable is a failure, not a skip.
            assertNotEquals("true", System.getenv("CI"), "CI must set LANVEVEL_MYSQL_HOST, _PORT, _DATABASE, _USER and _PASSWORD");
            Assumptions.abort("LANVEVEL_MYSQL_* not set");
        }
        try (Connection c = DriverManager.getConnection("jdbc:mysql://" + host + ":" + port + "/" + db, user, pass)) {
            // Dropping the table gives the migration an empty table and makes reruns repeatable.
            c.createStatement().execute("DROP TABLE IF EXISTS lanvevel_players");
            // This first run uses the default storage, which the later migration message calls
            // YAML, so the balances below land in files first.
            try (TestServer s = TestServer.start(dir)) {
                s.run("join Steve", "/lanvevel shards set Steve 500", "/lanvevel eco set Steve 7000", "stop");
            }
            try (TestServer s = TestServer.start(dir, "storage:", "  type: MYSQL", "  mysql:", "    host: " + host,
                    "    port: " + port, "    database: " + db, "    username: " + user, "    password: \"" + pass + "\"")) {
                String boot = s.since(0);
                assertTrue(boot.contains("Auto-migrated existing YAML player balances & stats into SQL!"), boot);
                assertTrue(boot.contains("enabled! Storage: MySQL (Cross-Server)"));
                Object[] row = row(c);
                assertEquals(500L, row[0]);
                // Both values set under YAML now sit in the SQL row.
                assertEquals(7000.0, row[1]);

                setShards(c, 900);
                s.run("join Steve");
                // The join must reload the edited 900 from SQL, and it may arrive after a delay,
                // hence the polling.
                await(() -> s.run("Steve: /amethyst balance").contains("Your Shards: ✦900"));

                s.run("/lanvevel shards set Steve 1234", "quit Steve");
                await(() -> {
                    try {
                        // The cast unboxes the Long returned by row.
                        return (long) row(c)[0] == 1234L;
                    } catch (SQLException ex) {
                        throw new IllegalStateException(ex);
                    }
                });
            }
        }
    }
}
