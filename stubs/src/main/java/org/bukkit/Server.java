// Stand-in for Paper's org.bukkit.Server (stubs/).
package org.bukkit;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;
import net.kyori.adventure.text.Component;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFactory;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;

public interface Server {
    PluginManager getPluginManager();
    ServicesManager getServicesManager();
    GlobalRegionScheduler getGlobalRegionScheduler();
    RegionScheduler getRegionScheduler();
    AsyncScheduler getAsyncScheduler();
    Collection<? extends Player> getOnlinePlayers();
    Player getPlayer(UUID id);
    Player getPlayerExact(String name);
    OfflinePlayer getOfflinePlayer(UUID id);
    OfflinePlayer getOfflinePlayer(String name);
    World getWorld(String name);
    World getWorld(UUID id);
    List<World> getWorlds();
    /** Sends the message to every online player and the console; returns how many players got it. */
    int broadcast(Component message);
    Inventory createInventory(InventoryHolder owner, int size, Component title);
    ItemFactory getItemFactory();
    ConsoleCommandSender getConsoleSender();
    /** The command of that name or alias from a plugin.yml, or null. */
    PluginCommand getPluginCommand(String name);
    Logger getLogger();
    String getMinecraftVersion();
    boolean isStopping();
}
