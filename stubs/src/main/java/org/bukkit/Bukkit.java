// Stand-in for Paper's org.bukkit.Bukkit (stubs/).
package org.bukkit;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import net.kyori.adventure.text.Component;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFactory;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;

/** Static access to the one running server. */
public final class Bukkit {
    /**
     * Unlike Bukkit, whose setServer throws UnsupportedOperationException once a server is set,
     * setServer here replaces or clears this at any time.
     */
    private static Server server;

    private Bukkit() {}

    public static Server getServer() { return server; }

    /** Set by the server when it starts (and cleared with null when it is gone). */
    public static void setServer(Server newServer) { server = newServer; }

    public static PluginManager getPluginManager() { return server.getPluginManager(); }
    public static ServicesManager getServicesManager() { return server.getServicesManager(); }
    public static GlobalRegionScheduler getGlobalRegionScheduler() { return server.getGlobalRegionScheduler(); }
    public static RegionScheduler getRegionScheduler() { return server.getRegionScheduler(); }
    public static AsyncScheduler getAsyncScheduler() { return server.getAsyncScheduler(); }
    public static Collection<? extends Player> getOnlinePlayers() { return server.getOnlinePlayers(); }
    public static Player getPlayer(UUID id) { return server.getPlayer(id); }
    public static Player getPlayerExact(String name) { return server.getPlayerExact(name); }
    public static OfflinePlayer getOfflinePlayer(UUID id) { return server.getOfflinePlayer(id); }
    public static OfflinePlayer getOfflinePlayer(String name) { return server.getOfflinePlayer(name); }
    public static World getWorld(String name) { return server.getWorld(name); }
    public static World getWorld(UUID id) { return server.getWorld(id); }
    public static List<World> getWorlds() { return server.getWorlds(); }
    public static int broadcast(Component message) { return server.broadcast(message); }
    public static Inventory createInventory(InventoryHolder owner, int size, Component title) { return server.createInventory(owner, size, title); }
    public static ItemFactory getItemFactory() { return server.getItemFactory(); }
    public static ConsoleCommandSender getConsoleSender() { return server.getConsoleSender(); }
    public static String getMinecraftVersion() { return server.getMinecraftVersion(); }
    public static boolean isStopping() { return server.isStopping(); }
}
