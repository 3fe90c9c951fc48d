package dev.lanvevel.core;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.minimessage.MiniMessage;

/** MiniMessage parsing and the number, time and name formats used in messages and GUIs. */
public final class TextUtil {

    private static final MiniMessage MINI = MiniMessage.miniMessage();
    private static final String PLAIN = "abcdefghijklmnopqrstuvwxyz";
    private static final String SMALL = "ᴀʙᴄᴅᴇꜰɢʜɪᴊᴋʟᴍɴᴏᴘǫʀꜱᴛᴜᴠᴡxʏᴢ";
    private static final String[] SUFFIXES = {"", "K", "M", "B", "T"};

    private TextUtil() {
    }

    public static Component mm(String miniMessage) {
        return MINI.deserialize(miniMessage == null ? "" : miniMessage);
    }

    /** Same as {@link #mm} but not italic, as item names and lore are italic by default. */
    public static Component itemMm(String miniMessage) {
        return mm(miniMessage).decorationIfAbsent(TextDecoration.ITALIC, TextDecoration.State.FALSE);
    }

    public static List<Component> itemLore(List<String> lines) {
        List<Component> out = new ArrayList<>(lines.size());
        for (String line : lines) out.add(itemMm(line));
        return out;
    }

    /** Letters outside MiniMessage tags become small capitals. */
    public static String smallCaps(String miniMessage) {
        StringBuilder sb = new StringBuilder(miniMessage.length());
        boolean inTag = false;
        for (char c : miniMessage.toCharArray()) {
            if (c == '<') inTag = true;
            else if (c == '>') inTag = false;
            int idx = inTag ? -1 : PLAIN.indexOf(Character.toLowerCase(c));
            sb.append(idx >= 0 ? SMALL.charAt(idx) : c);
        }
        return sb.toString();
    }

    /** Amounts under 1000 with up to two decimals, larger ones compact (1.2K, 3.4M). */
    public static String formatMoney(double amount, String symbol) {
        double abs = Math.abs(amount);
        int tier = 0;
        while (abs >= 1000.0 && tier < SUFFIXES.length - 1) {
            abs /= 1000.0;
            tier++;
        }
        DecimalFormat fmt = new DecimalFormat("#,##0.##", DecimalFormatSymbols.getInstance(Locale.US));
        return (amount < 0 ? "-" : "") + (symbol == null ? "" : symbol) + fmt.format(abs) + SUFFIXES[tier];
    }

    public static String formatShards(long shards, String symbol) {
        return (symbol == null ? "" : symbol) + String.format(Locale.US, "%,d", shards);
    }

    /** DIAMOND_BLOCK becomes Diamond Block. */
    public static String prettyMaterial(String enumName) {
        StringBuilder sb = new StringBuilder();
        for (String word : enumName.toLowerCase(Locale.ROOT).split("_")) {
            if (word.isEmpty()) continue;
            if (sb.length() > 0) sb.append(' ');
            sb.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return sb.toString();
    }

    /** Clock style: 04:05, 1:02:03, 2d 01:02:03. */
    public static String formatLiveCountdown(long seconds) {
        long s = Math.max(0L, seconds);
        long days = s / 86400L;
        long hours = (s % 86400L) / 3600L;
        long minutes = (s % 3600L) / 60L;
        long secs = s % 60L;
        if (days > 0) return String.format(Locale.US, "%dd %02d:%02d:%02d", days, hours, minutes, secs);
        if (hours > 0) return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs);
        return String.format(Locale.US, "%02d:%02d", minutes, secs);
    }

    /** Words style without zero parts: 1d 2h, 30m, 45s. */
    public static String formatDuration(long seconds) {
        long s = Math.max(0L, seconds);
        long[] parts = {s / 86400L, (s % 86400L) / 3600L, (s % 3600L) / 60L, s % 60L};
        String[] units = {"d", "h", "m", "s"};
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            if (parts[i] == 0) continue;
            if (sb.length() > 0) sb.append(' ');
            sb.append(parts[i]).append(units[i]);
        }
        return sb.length() == 0 ? "0s" : sb.toString();
    }

    /** MiniMessage bar of {@code width} cells, coloured by how full it is. */
    public static String progressBar(double ratio, int width) {
        double r = Double.isNaN(ratio) ? 0.0 : Math.max(0.0, Math.min(1.0, ratio));
        int filled = (int) Math.round(r * width);
        String color = r > 0.5 ? "#22c55e" : r > 0.2 ? "#f59e0b" : "#ef4444";
        return "<" + color + ">" + "■".repeat(filled) + "</" + color + "><dark_gray>" + "■".repeat(width - filled) + "</dark_gray>";
    }
}
