// Stand-in for PlaceholderAPI's me.clip.placeholderapi.PlaceholderAPI (stubs/).
package me.clip.placeholderapi;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import me.clip.placeholderapi.expansion.PlaceholderExpansion;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/** Fills %identifier_params% from the registered expansions; unknown or unanswered ones stay as written. */
public final class PlaceholderAPI {
    private static final Pattern PLACEHOLDER = Pattern.compile("%([^%_]+)_([^%]+)%");
    private static final Map<String, PlaceholderExpansion> EXPANSIONS = new ConcurrentHashMap<>();

    private PlaceholderAPI() {}

    public static String setPlaceholders(OfflinePlayer player, String text) {
        if (text == null) return null;
        Matcher m = PLACEHOLDER.matcher(text);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            PlaceholderExpansion exp = EXPANSIONS.get(m.group(1).toLowerCase(Locale.ROOT));
            String value = exp == null ? null : exp.onRequest(player, m.group(2));
            m.appendReplacement(out, Matcher.quoteReplacement(value == null ? m.group() : value));
        }
        m.appendTail(out);
        return out.toString();
    }

    public static String setPlaceholders(Player player, String text) {
        return setPlaceholders((OfflinePlayer) player, text);
    }

    public static boolean isRegistered(String identifier) {
        return EXPANSIONS.containsKey(identifier.toLowerCase(Locale.ROOT));
    }

    /** Registers the expansion, replacing one registered earlier under the same identifier. */
    public static boolean registerExpansion(PlaceholderExpansion expansion) {
        EXPANSIONS.put(expansion.getIdentifier().toLowerCase(Locale.ROOT), expansion);
        // Always answers true here and checks nothing about the expansion, unlike PlaceholderAPI,
        // which can refuse an expansion and return false.
        return true;
    }

    public static boolean unregisterExpansion(PlaceholderExpansion expansion) {
        return EXPANSIONS.remove(expansion.getIdentifier().toLowerCase(Locale.ROOT), expansion);
    }
}
