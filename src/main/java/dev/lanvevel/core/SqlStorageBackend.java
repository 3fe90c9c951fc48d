/*
 * Persists one row per player UUID in a lanvevel_players table, on either a local SQLite file or a
 * MySQL server depending on which constructor is used. initializeSchema must succeed first, since
 * it loads the JDBC driver and creates the table; a false result tells the caller to fall back to
 * YAML. After that, loadAllPlayers and loadSinglePlayer read rows and upsertBatch writes them.
 * Every method opens and closes its own connection, so the only shared state is the immutable
 * connection settings.
 */
package dev.lanvevel.core;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;

/** JDBC player-table persistence, keyed by {@link UUID}. */
public class SqlStorageBackend {

    /** One player row as stored in SQL — keyed by UUID, never by name. */
    public record PlayerRow(UUID uuid, String name, double fallbackMoney, long shards,
                            double marketEarned, double bountiesClaimed, double bestStash) { }

    /**
     * Selects the upsert dialect in upsertBatch and decides whether credentials are passed when
     * connecting.
     */
    private final boolean mysql;
    private final String jdbcUrl;
    private final String username;
    private final String password;
    private final Logger logger;

    public SqlStorageBackend(File sqliteFile, Logger logger) {
        this.mysql = false;
        // The absolute path keeps the database location independent of the process working
        // directory.
        this.jdbcUrl = "jdbc:sqlite:" + sqliteFile.getAbsolutePath();
        this.username = null;
        this.password = null;
        this.logger = logger;
    }

    public SqlStorageBackend(String host, int port, String database, String username, String password,
                             boolean useSsl, Logger logger) {
        this.mysql = true;
        // connectTimeout is in milliseconds, so an unreachable host fails after about five
        // seconds; useSSL comes straight from the constructor argument.
        this.jdbcUrl = "jdbc:mysql://" + host + ":" + port + "/" + database + "?useSSL=" + useSsl
                + "&allowPublicKeyRetrieval=true&characterEncoding=utf8&connectTimeout=5000";
        this.username = username;
        this.password = password;
        this.logger = logger;
    }

    public boolean isMysql() { return mysql; }

    private Connection openConnection() throws SQLException {
        if (mysql) {
            return DriverManager.getConnection(jdbcUrl, username, password);
        }
        // SQLite is opened without a username or password.
        return DriverManager.getConnection(jdbcUrl);
    }

    /** Creates the players table. Returns false (and logs) when the driver/db is unavailable. */
    public boolean initializeSchema() {
        try {
            if (mysql) {
                // Class.forName throws when the driver class is missing, which lands in the catch
                // below and returns false.
                Class.forName("com.mysql.cj.jdbc.Driver");
            } else {
                Class.forName("org.sqlite.JDBC");
            }
            try (Connection conn = openConnection(); Statement st = conn.createStatement()) {
                // IF NOT EXISTS makes repeated initialisation harmless. The uuid primary key
                // allows at most one row per player, which the upserts rely on. updated_at is
                // written but never read back here.
                st.executeUpdate("CREATE TABLE IF NOT EXISTS lanvevel_players (\n" +
                        "    uuid VARCHAR(36) PRIMARY KEY,\n" +
                        "    player_name VARCHAR(32) NOT NULL,\n" +
                        "    fallback_money DOUBLE NOT NULL DEFAULT 0,\n" +
                        "    shards BIGINT NOT NULL DEFAULT 0,\n" +
                        "    market_earned DOUBLE NOT NULL DEFAULT 0,\n" +
                        "    bounties_claimed DOUBLE NOT NULL DEFAULT 0,\n" +
                        "    best_stash DOUBLE NOT NULL DEFAULT 0,\n" +
                        "    updated_at BIGINT NOT NULL DEFAULT 0\n" +
                        ")\n");
            }
            return true;
        } catch (Exception ex) {
            if (logger != null) {
                logger.severe("SQL storage initialization failed (" + ex.getMessage() + ") — falling back to YAML.");
            }
            return false;
        }
    }

    public Map<UUID, PlayerRow> loadAllPlayers() {
        Map<UUID, PlayerRow> map = new HashMap<>();
        String sql = "SELECT uuid, player_name, fallback_money, shards, market_earned, bounties_claimed, best_stash"
                + " FROM lanvevel_players";
        try (Connection conn = openConnection();
             PreparedStatement ps = conn.prepareStatement(sql);
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                // A row whose uuid text is not a valid UUID is skipped instead of aborting the
                // whole load.
                try {
                    UUID id = UUID.fromString(rs.getString("uuid"));
                    map.put(id, new PlayerRow(
                            id,
                            rs.getString("player_name"),
                            rs.getDouble("fallback_money"),
                            rs.getLong("shards"),
                            rs.getDouble("market_earned"),
                            rs.getDouble("bounties_claimed"),
                            rs.getDouble("best_stash")));
                } catch (IllegalArgumentException ignored) { }
            }
        } catch (SQLException ex) {
            // On a query failure the method still returns the map, which holds only the rows read
            // before the error.
            if (logger != null) logger.warning("Failed to load players from SQL: " + ex.getMessage());
        }
        return map;
    }

    /**
     * Looks up one player by the uuid primary key through a bound parameter.
     */
    public PlayerRow loadSinglePlayer(UUID uuid) {
        String sql = "SELECT uuid, player_name, fallback_money, shards, market_earned, bounties_claimed, best_stash"
                + " FROM lanvevel_players WHERE uuid = ?";
        try (Connection conn = openConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, uuid.toString());
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    // The row is rebuilt with the requested uuid rather than the stored string.
                    return new PlayerRow(
                            uuid,
                            rs.getString("player_name"),
                            rs.getDouble("fallback_money"),
                            rs.getLong("shards"),
                            rs.getDouble("market_earned"),
                            rs.getDouble("bounties_claimed"),
                            rs.getDouble("best_stash"));
                }
            }
        } catch (SQLException ex) {
            if (logger != null) logger.warning("Failed to query player from SQL: " + ex.getMessage());
        }
        // Null covers both a missing row and a SQL failure, so callers cannot tell these apart
        // from the result.
        return null;
    }

    /** Batch upsert — one executeBatch, autocommit off. */
    public void upsertBatch(Collection<PlayerRow> rows) {
        // An empty collection returns before any connection is opened.
        if (rows.isEmpty()) return;
        // Both dialects insert a new uuid or overwrite every stored column of an existing one:
        // MySQL through ON DUPLICATE KEY UPDATE, SQLite through ON CONFLICT(uuid) with the
        // excluded pseudo-row.
        String sql = mysql
                ? "INSERT INTO lanvevel_players (uuid, player_name, fallback_money, shards,"
                    + " market_earned, bounties_claimed, best_stash, updated_at)\n"
                    + "VALUES (?, ?, ?, ?, ?, ?, ?, ?)\n"
                    + "ON DUPLICATE KEY UPDATE\n"
                    + "    player_name = VALUES(player_name),\n"
                    + "    fallback_money = VALUES(fallback_money),\n"
                    + "    shards = VALUES(shards),\n"
                    + "    market_earned = VALUES(market_earned),\n"
                    + "    bounties_claimed = VALUES(bounties_claimed),\n"
                    + "    best_stash = VALUES(best_stash),\n"
                    + "    updated_at = VALUES(updated_at)\n"
                : "INSERT INTO lanvevel_players (uuid, player_name, fallback_money, shards,"
                    + " market_earned, bounties_claimed, best_stash, updated_at)\n"
                    + "VALUES (?, ?, ?, ?, ?, ?, ?, ?)\n"
                    + "ON CONFLICT(uuid) DO UPDATE SET\n"
                    + "    player_name = excluded.player_name,\n"
                    + "    fallback_money = excluded.fallback_money,\n"
                    + "    shards = excluded.shards,\n"
                    + "    market_earned = excluded.market_earned,\n"
                    + "    bounties_claimed = excluded.bounties_claimed,\n"
                    + "    best_stash = excluded.best_stash,\n"
                    + "    updated_at = excluded.updated_at\n";
        // One timestamp is shared by every row of the batch, so they all record the same
        // updated_at.
        long now = System.currentTimeMillis();
        try (Connection conn = openConnection()) {
            // With autocommit off, the batch runs as one transaction that is committed only after
            // executeBatch returns. An exception before the commit skips it and is logged, not
            // rethrown.
            conn.setAutoCommit(false);
            try (PreparedStatement ps = conn.prepareStatement(sql)) {
                for (PlayerRow r : rows) {
                    ps.setString(1, r.uuid().toString());
                    // player_name is NOT NULL, so a missing name is stored as Player.
                    ps.setString(2, r.name() == null ? "Player" : r.name());
                    ps.setDouble(3, r.fallbackMoney());
                    ps.setLong(4, r.shards());
                    ps.setDouble(5, r.marketEarned());
                    ps.setDouble(6, r.bountiesClaimed());
                    ps.setDouble(7, r.bestStash());
                    ps.setLong(8, now);
                    ps.addBatch();
                }
                ps.executeBatch();
                conn.commit();
            }
        } catch (SQLException ex) {
            if (logger != null) logger.warning("Failed to save SQL player batch: " + ex.getMessage());
        }
    }
}
