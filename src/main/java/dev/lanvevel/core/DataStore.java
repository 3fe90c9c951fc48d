/*
 * Keeps per-player names, fallback money, shards and three stat totals, plus string-keyed market
 * volume, in concurrent in-memory maps that callers read and mutate. load() must run first. It
 * fills the maps from lanvevel-data.yml, and then, when storage.type selects SQLite or MySQL and
 * the schema initializes, either migrates those values into an empty SQL store or overwrites them
 * with SQL rows. Mutators set a shared dirty flag. saveAll writes to SQL when a backend is active
 * and always to the YAML file, together with caller-serialized bounties, jammers, decoys and
 * orders.
 */
package dev.lanvevel.core;

import dev.lanvevel.LanveVelPlugin;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

public class DataStore {

    private final LanveVelPlugin plugin;
    private final File dataFile;

    /**
     * Per-player maps keyed by UUID; a UUID may be present in some maps and absent from others, so
     * readers fall back to config defaults.
     */
    private final Map<UUID, String> playerNames = new ConcurrentHashMap<>();
    private final Map<UUID, Double> fallbackMoney = new ConcurrentHashMap<>();
    private final Map<UUID, Long> shards = new ConcurrentHashMap<>();

    private final Map<UUID, Double> statMarketEarned = new ConcurrentHashMap<>();
    private final Map<UUID, Double> statBountiesClaimed = new ConcurrentHashMap<>();
    private final Map<UUID, Double> statBestStash = new ConcurrentHashMap<>();

    /**
     * Keyed by arbitrary strings, not UUIDs, and persisted only to YAML; it never goes into SQL
     * rows.
     */
    private final Map<String, Double> marketNetVolume = new ConcurrentHashMap<>();

    /**
     * Set by mutators and cleared by an unforced saveAll, so repeated periodic saves skip writing
     * when nothing changed.
     */
    private final AtomicBoolean dirty = new AtomicBoolean(false);

    /**
     * Null means YAML-only storage; assigned only after a backend's schema initializes
     * successfully.
     */
    private SqlStorageBackend sqlBackend;

    public DataStore(LanveVelPlugin plugin) {
        this.plugin = plugin;
        this.dataFile = new File(plugin.getDataFolder(), "lanvevel-data.yml");
    }

    /**
     * YAML is read before the SQL backend starts so that boot migration has the file's values to
     * copy.
     */
    public synchronized void load() {
        loadFromYaml();
        initOptionalSqlBackend();
    }

    private void loadFromYaml() {
        if (!dataFile.exists()) return;
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(dataFile);

        ConfigurationSection namesSec = yaml.getConfigurationSection("names");
        if (namesSec != null) {
            for (String key : namesSec.getKeys(false)) {
                // Keys that are not valid UUIDs are skipped silently rather than aborting the
                // load.
                try { playerNames.put(UUID.fromString(key), namesSec.getString(key, "Player")); } catch (IllegalArgumentException ignored) {}
            }
        }

        ConfigurationSection moneySec = yaml.getConfigurationSection("money");
        if (moneySec != null) {
            for (String key : moneySec.getKeys(false)) {
                try { fallbackMoney.put(UUID.fromString(key), moneySec.getDouble(key)); } catch (IllegalArgumentException ignored) {}
            }
        }

        ConfigurationSection shardSec = yaml.getConfigurationSection("shards");
        if (shardSec != null) {
            for (String key : shardSec.getKeys(false)) {
                try { shards.put(UUID.fromString(key), shardSec.getLong(key)); } catch (IllegalArgumentException ignored) {}
            }
        }

        loadDoubleMap(yaml.getConfigurationSection("stats.market-earned"), statMarketEarned);
        loadDoubleMap(yaml.getConfigurationSection("stats.bounties-claimed"), statBountiesClaimed);
        loadDoubleMap(yaml.getConfigurationSection("stats.best-stash"), statBestStash);

        ConfigurationSection marketSec = yaml.getConfigurationSection("market-volume");
        if (marketSec != null) {
            for (String key : marketSec.getKeys(false)) {
                marketNetVolume.put(key, marketSec.getDouble(key));
            }
        }
    }

    private void loadDoubleMap(ConfigurationSection sec, Map<UUID, Double> target) {
        if (sec == null) return;
        for (String key : sec.getKeys(false)) {
            try { target.put(UUID.fromString(key), sec.getDouble(key)); } catch (IllegalArgumentException ignored) {}
        }
    }

    /**
     * Any storage.type other than SQLITE or MYSQL (after trimming and uppercasing), or a backend
     * whose schema fails to initialize, leaves the store in YAML-only mode.
     */
    private void initOptionalSqlBackend() {
        String mode = plugin.getConfig().getString("storage.type", "YAML").trim().toUpperCase(Locale.ROOT);
        if ("SQLITE".equals(mode)) {
            if (!plugin.getDataFolder().exists()) plugin.getDataFolder().mkdirs();
            File dbFile = new File(plugin.getDataFolder(), "lanvevel.db");
            SqlStorageBackend candidate = new SqlStorageBackend(dbFile, plugin.getLogger());
            if (candidate.initializeSchema()) {
                this.sqlBackend = candidate;
                syncOrMigrateSqlOnBoot();
                plugin.getLogger().info("Storage backend active: SQLite (lanvevel.db)");
            }
        } else if ("MYSQL".equals(mode)) {
            String host = plugin.getConfig().getString("storage.mysql.host", "127.0.0.1");
            int port = plugin.getConfig().getInt("storage.mysql.port", 3306);
            String db = plugin.getConfig().getString("storage.mysql.database", "lanvevel");
            String user = plugin.getConfig().getString("storage.mysql.username", "root");
            String pass = plugin.getConfig().getString("storage.mysql.password", "");
            boolean ssl = plugin.getConfig().getBoolean("storage.mysql.use-ssl", false);
            SqlStorageBackend candidate = new SqlStorageBackend(host, port, db, user, pass, ssl, plugin.getLogger());
            if (candidate.initializeSchema()) {
                this.sqlBackend = candidate;
                syncOrMigrateSqlOnBoot();
                plugin.getLogger().info("Storage backend active: MySQL (" + host + ":" + port + "/" + db + ")");
            }
        } else {
            sqlBackend = null;
        }
    }

    private void syncOrMigrateSqlOnBoot() {
        if (sqlBackend == null) return;
        Map<UUID, SqlStorageBackend.PlayerRow> sqlRows = sqlBackend.loadAllPlayers();
        // Migration runs only when SQL has no players and YAML has money or shards; names or stats
        // alone do not trigger it. Otherwise SQL rows win over the YAML values loaded earlier.
        if (sqlRows.isEmpty() && (!shards.isEmpty() || !fallbackMoney.isEmpty())) {
            sqlBackend.upsertBatch(collectAllPlayerRows());
            plugin.getLogger().info("Auto-migrated existing YAML player balances & stats into SQL!");
            return;
        }
        for (SqlStorageBackend.PlayerRow row : sqlRows.values()) applySqlRow(row);
    }

    private void applySqlRow(SqlStorageBackend.PlayerRow row) {
        // A blank SQL name keeps whatever name YAML supplied, but every numeric field is
        // overwritten.
        if (row.name() != null && !row.name().isEmpty()) playerNames.put(row.uuid(), row.name());
        fallbackMoney.put(row.uuid(), row.fallbackMoney());
        shards.put(row.uuid(), row.shards());
        statMarketEarned.put(row.uuid(), row.marketEarned());
        statBountiesClaimed.put(row.uuid(), row.bountiesClaimed());
        statBestStash.put(row.uuid(), row.bestStash());
    }

    public boolean isMysqlActive() {
        return sqlBackend != null && sqlBackend.isMysql();
    }

    public String getStorageModeDisplay() {
        if (sqlBackend == null) return "YAML";
        return sqlBackend.isMysql() ? "MySQL (Cross-Server)" : "SQLite";
    }

    /**
     * Reloads one player's row from SQL; a missing row leaves the in-memory values untouched, and
     * without a backend nothing happens.
     */
    public void refreshPlayerFromSql(UUID uuid) {
        if (sqlBackend == null) return;
        SqlStorageBackend.PlayerRow row = sqlBackend.loadSinglePlayer(uuid);
        if (row != null) applySqlRow(row);
    }

    /**
     * Writes one player immediately, filling any absent field with the defaults from
     * buildPlayerRow.
     */
    public void flushSinglePlayerToSql(UUID uuid) {
        if (sqlBackend == null) return;
        sqlBackend.upsertBatch(List.of(buildPlayerRow(uuid)));
    }

    private List<SqlStorageBackend.PlayerRow> collectAllPlayerRows() {
        // The union of keys from every per-player map means a player known only through, say, one
        // stat still gets a full row.
        Set<UUID> all = new HashSet<>();
        all.addAll(playerNames.keySet());
        all.addAll(fallbackMoney.keySet());
        all.addAll(shards.keySet());
        all.addAll(statMarketEarned.keySet());
        all.addAll(statBountiesClaimed.keySet());
        all.addAll(statBestStash.keySet());

        List<SqlStorageBackend.PlayerRow> list = new ArrayList<>(all.size());
        for (UUID id : all) list.add(buildPlayerRow(id));
        return list;
    }

    /**
     * Absent money and shards get the configured starting values (1000.0 and 25 by default),
     * absent stats 0.0 and an absent name Player, matching what the getters would create.
     */
    private SqlStorageBackend.PlayerRow buildPlayerRow(UUID id) {
        return new SqlStorageBackend.PlayerRow(
                id,
                playerNames.getOrDefault(id, "Player"),
                fallbackMoney.getOrDefault(id, plugin.getConfig().getDouble("general.starting-fallback-money", 1000.0)),
                shards.getOrDefault(id, plugin.getConfig().getLong("general.starting-shards", 25L)),
                statMarketEarned.getOrDefault(id, 0.0),
                statBountiesClaimed.getOrDefault(id, 0.0),
                statBestStash.getOrDefault(id, 0.0)
        );
    }

    /**
     * Reads the file from disk on each call, so it reflects the last save, not unsaved in-memory
     * changes; a missing file yields an empty configuration.
     */
    public YamlConfiguration readRawYaml() {
        if (!dataFile.exists()) return new YamlConfiguration();
        return YamlConfiguration.loadConfiguration(dataFile);
    }

    public synchronized void saveAll(Map<String, Object> serializedBounties,
                                     Map<String, Object> serializedJammers,
                                     Map<String, Object> serializedDecoys,
                                     Map<String, Object> serializedOrders,
                                     boolean force) {
        // Unforced saves proceed only if dirty was true, clearing it atomically; a forced save
        // skips the compareAndSet entirely, so the flag keeps its value and the next unforced save
        // writes again if it was set.
        if (!force && !dirty.compareAndSet(true, false)) return;
        if (sqlBackend != null) sqlBackend.upsertBatch(collectAllPlayerRows());

        // A fresh configuration is built each time, so the file holds exactly the current maps;
        // passing null for a serialized map drops that section from the file.
        YamlConfiguration yaml = new YamlConfiguration();
        for (Map.Entry<UUID, String> e : playerNames.entrySet()) yaml.set("names." + e.getKey(), e.getValue());
        for (Map.Entry<UUID, Double> e : fallbackMoney.entrySet()) yaml.set("money." + e.getKey(), e.getValue());
        for (Map.Entry<UUID, Long> e : shards.entrySet()) yaml.set("shards." + e.getKey(), e.getValue());
        for (Map.Entry<UUID, Double> e : statMarketEarned.entrySet()) yaml.set("stats.market-earned." + e.getKey(), e.getValue());
        for (Map.Entry<UUID, Double> e : statBountiesClaimed.entrySet()) yaml.set("stats.bounties-claimed." + e.getKey(), e.getValue());
        for (Map.Entry<UUID, Double> e : statBestStash.entrySet()) yaml.set("stats.best-stash." + e.getKey(), e.getValue());
        for (Map.Entry<String, Double> e : marketNetVolume.entrySet()) yaml.set("market-volume." + e.getKey(), e.getValue());

        if (serializedBounties != null) {
            for (Map.Entry<String, Object> e : serializedBounties.entrySet()) yaml.set("bounties." + e.getKey(), e.getValue());
        }
        if (serializedJammers != null) {
            for (Map.Entry<String, Object> e : serializedJammers.entrySet()) yaml.set("jammers." + e.getKey(), e.getValue());
        }
        if (serializedDecoys != null) {
            for (Map.Entry<String, Object> e : serializedDecoys.entrySet()) yaml.set("decoys." + e.getKey(), e.getValue());
        }
        if (serializedOrders != null) {
            for (Map.Entry<String, Object> e : serializedOrders.entrySet()) yaml.set("orders." + e.getKey(), e.getValue());
        }

        // A failed save is only logged; the dirty flag was already cleared, so nothing is retried
        // until another change or a forced save.
        try {
            if (!plugin.getDataFolder().exists()) plugin.getDataFolder().mkdirs();
            yaml.save(dataFile);
        } catch (IOException ex) {
            plugin.getLogger().severe("Failed to save lanvevel-data.yml: " + ex.getMessage());
        }
    }

    public void markDirty() { dirty.set(true); }

    public void recordPlayerName(UUID uuid, String name) {
        if (name == null || name.isEmpty()) return;
        String prev = playerNames.put(uuid, name);
        // Dirty is set only when the name actually changes, e.g. on first record or a rename.
        if (!name.equals(prev)) dirty.set(true);
    }

    public String getPlayerName(UUID uuid) { return playerNames.get(uuid); }

    public void addMarketEarned(UUID uuid, double amount) {
        if (amount <= 0) return;
        statMarketEarned.merge(uuid, amount, Double::sum);
        dirty.set(true);
    }

    public void addBountiesClaimed(UUID uuid, double amount) {
        if (amount <= 0) return;
        statBountiesClaimed.merge(uuid, amount, Double::sum);
        dirty.set(true);
    }

    public void recordAppraisedStash(UUID uuid, double worth) {
        if (worth <= 0) return;
        // Keeps the maximum: with a stored 500, worth 300 leaves 500 and worth 800 stores 800;
        // dirty is set either way.
        statBestStash.compute(uuid, (k, prev) -> (prev == null || worth > prev) ? worth : prev);
        dirty.set(true);
    }

    /**
     * These return the live maps, so callers' edits bypass the dirty flag and must call markDirty
     * to be written by an unforced save.
     */
    public Map<UUID, Long> getShardsMap() { return shards; }
    public Map<UUID, Double> getMarketEarnedMap() { return statMarketEarned; }
    public Map<UUID, Double> getBountiesClaimedMap() { return statBountiesClaimed; }
    public Map<UUID, Double> getBestStashMap() { return statBestStash; }

    public double getFallbackMoney(UUID uuid) {
        // An unseen player is inserted with the starting balance without marking dirty, so the
        // entry is written only alongside some later change.
        return fallbackMoney.computeIfAbsent(uuid, k -> plugin.getConfig().getDouble("general.starting-fallback-money", 1000.0));
    }

    public void setFallbackMoney(UUID uuid, double amount) {
        fallbackMoney.put(uuid, Math.max(0.0, amount));
        dirty.set(true);
    }

    public void depositFallbackMoney(UUID uuid, double amount) {
        // No sign check here: for a new player with the 1000.0 default, depositing 250 gives 1250
        // and depositing -1200 gives -200, since only setFallbackMoney clamps.
        fallbackMoney.compute(uuid, (k, cur) -> {
            double base = (cur == null) ? plugin.getConfig().getDouble("general.starting-fallback-money", 1000.0) : cur;
            return base + amount;
        });
        dirty.set(true);
    }

    public boolean withdrawFallbackMoney(UUID uuid, double amount) {
        // A one-element array carries the result out of the lambda, which cannot assign a local,
        // and compute keeps the check and subtraction atomic per key. With a balance of 1000,
        // withdrawing 1200 leaves 1000 and returns false, though an absent entry is still created
        // at the default.
        final boolean[] ok = {false};
        fallbackMoney.compute(uuid, (k, cur) -> {
            double base = (cur == null) ? plugin.getConfig().getDouble("general.starting-fallback-money", 1000.0) : cur;
            if (base >= amount) { ok[0] = true; return base - amount; }
            return base;
        });
        if (ok[0]) dirty.set(true);
        return ok[0];
    }

    public long getShards(UUID uuid) {
        return shards.computeIfAbsent(uuid, k -> plugin.getConfig().getLong("general.starting-shards", 25L));
    }

    public void setShards(UUID uuid, long amount) {
        shards.put(uuid, Math.max(0L, amount));
        dirty.set(true);
    }

    public void addShards(UUID uuid, long amount) {
        // Same unchecked arithmetic as depositFallbackMoney, with the starting-shards default of
        // 25 for a new player.
        shards.compute(uuid, (k, cur) -> {
            long base = (cur == null) ? plugin.getConfig().getLong("general.starting-shards", 25L) : cur;
            return base + amount;
        });
        dirty.set(true);
    }

    public boolean withdrawShards(UUID uuid, long amount) {
        final boolean[] ok = {false};
        shards.compute(uuid, (k, cur) -> {
            long base = (cur == null) ? plugin.getConfig().getLong("general.starting-shards", 25L) : cur;
            // Mirrors withdrawFallbackMoney: with 25 shards, withdrawing 30 fails and leaves 25,
            // while withdrawing 25 succeeds and leaves 0.
            if (base >= amount) { ok[0] = true; return base - amount; }
            return base;
        });
        if (ok[0]) dirty.set(true);
        return ok[0];
    }

    /**
     * Live map shared with callers; changes here are saved only when something marks the store
     * dirty or the save is forced.
     */
    public Map<String, Double> getMarketNetVolumeMap() { return marketNetVolume; }
}
