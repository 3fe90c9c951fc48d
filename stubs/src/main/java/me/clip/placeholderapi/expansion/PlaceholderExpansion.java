// Stand-in for PlaceholderAPI's me.clip.placeholderapi.expansion.PlaceholderExpansion (stubs/).
package me.clip.placeholderapi.expansion;

import me.clip.placeholderapi.PlaceholderAPI;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/** Answers %identifier_params% placeholders; params is the part after the first underscore. */
public abstract class PlaceholderExpansion {
    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    /** Whether the expansion stays registered across a PlaceholderAPI reload. */
    public boolean persist() { return false; }

    /** The value, or null to leave the placeholder as written; by default asks onPlaceholderRequest for online players. */
    public String onRequest(OfflinePlayer player, String params) {
        Player online = player == null ? null : player.getPlayer();
        return onPlaceholderRequest(online, params);
    }

    public String onPlaceholderRequest(Player player, String params) { return null; }

    public boolean register() { return PlaceholderAPI.registerExpansion(this); }

    public boolean unregister() { return PlaceholderAPI.unregisterExpansion(this); }

    public boolean isRegistered() { return PlaceholderAPI.isRegistered(getIdentifier()); }
}
