/*
 * Routes /amethyst and its aliases to the Amethyst Arsenal features: the shop GUI, a Shard and
 * money readout, an inspection of the held tool's timer and uses, and admin actions that open the
 * control panel, give a timed tool, or rewrite the held tool's countdown or uses. onCommand
 * lower-cases the first argument and switches on it, handing item work to AmethystManager and
 * balances to EconomyBridge. Every path returns true. Each admin branch checks lanvevel.admin
 * before it parses anything, and onTabComplete offers the admin words only to holders of that
 * node.
 */
package dev.lanvevel.commands;

import dev.lanvevel.LanveVelPlugin;
import dev.lanvevel.core.EconomyBridge;
import dev.lanvevel.core.TextUtil;
import dev.lanvevel.modules.ModuleManager;
import dev.lanvevel.modules.amethyst.AmethystManager;
import dev.lanvevel.modules.amethyst.AmethystToolType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Sound;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AmethystCommand implements TabExecutor {

    private final LanveVelPlugin plugin;
    private final AmethystManager amethyst;
    /**
     * Source of both balances shown here: Shards are looked up by player UUID, money by the Player
     * object.
     */
    private final EconomyBridge economy;

    public AmethystCommand(LanveVelPlugin plugin, AmethystManager amethyst, EconomyBridge economy) {
        this.plugin = plugin;
        this.amethyst = amethyst;
        this.economy = economy;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        // With no arguments the invoked label decides what happens, so the same executor acts as a
        // shop shortcut under the shardshop alias.
        if (args.length == 0) {
            // If players run /shardshop directly as aliases with no args, default to the shop GUI!
            if (label.equalsIgnoreCase("shardshop") && sender instanceof Player p) {
                // A disabled module stops here; checkModuleEnabled has already told the player
                // why, so the command still reports success.
                if (!checkModuleEnabled(p)) return true;
                amethyst.openAmethystShop(p);
                return true;
            }
            // Console senders land here even under the shardshop label, since only a Player can be
            // handed to openAmethystShop.
            sendHelpMenu(sender);
            return true;
        }

        // Locale.ROOT keeps the lower-casing independent of the server's default locale, so "SHOP"
        // and "shop" reach the same case everywhere.
        String sub = args[0].toLowerCase(Locale.ROOT);
        switch (sub) {
            // Each case lists its aliases; the arrow form never falls through, so exactly one
            // branch runs per call.
            case "help", "?" -> sendHelpMenu(sender);
            case "shop", "buy", "store" -> {
                if (sender instanceof Player player) {
                    if (!checkModuleEnabled(player)) return true;
                    amethyst.openAmethystShop(player);
                } else {
                    sender.sendMessage("Only in-game players can open the Amethyst Shard Shop.");
                }
            }
            case "balance", "bal", "shards" -> {
                if (sender instanceof Player player) {
                    long shards = economy.getShards(player.getUniqueId());
                    double money = economy.getMoney(player);
                    player.sendMessage(TextUtil.mm(plugin.prefix() + "<gray>Your Shards:</gray> <#a855f7><bold>" + economy.formatShards(shards) + "</bold></#a855f7> <dark_gray>|</dark_gray> <gray>Balance:</gray> <#22c55e><bold>" + economy.formatMoney(money) + "</bold></#22c55e> <dark_gray>(Use /amethyst shop to spend Shards!)</dark_gray>"));
                } else {
                    // The console has no Shard balance of its own, so it is pointed at the admin
                    // shards command instead.
                    sender.sendMessage("Usage from console: /lanvevel shards <give|take|set> <player> <amount>");
                }
            }
            case "status", "info", "timer", "check" -> {
                if (sender instanceof Player player) {
                    ItemStack held = player.getInventory().getItemInMainHand();
                    // A null ToolStatus is the only case treated as not holding an artifact;
                    // everything below is rendered from the returned record.
                    AmethystManager.ToolStatus st = amethyst.inspectTool(held);
                    if (st == null) {
                        player.sendMessage(TextUtil.mm(plugin.prefix() + "<#ef4444>Hold an Amethyst Artifact in your main hand to inspect its timer & durability!</#ef4444>"));
                        return true;
                    }

                    player.sendMessage(TextUtil.mm("<dark_gray>⎯⎯⎯⎯⎯⎯⎯⎯⎯⎯⎯⎯⎯⎯⎯⎯⎯⎯⎯⎯⎯⎯⎯⎯⎯⎯⎯⎯⎯⎯⎯⎯⎯⎯⎯⎯⎯⎯⎯⎯</dark_gray>"));
                    player.sendMessage(TextUtil.mm(" " + st.type().getDisplayName()));
                    // While unsealed() is false the countdown has not started, so the full
                    // durationSec is shown; once it is true only the live remainingSec appears.
                    if (!st.unsealed()) {
                        player.sendMessage(TextUtil.mm(" <gray>• State:</gray> <#38bdf8><bold>🔒 UNSEALED (DORMANT)</bold></#38bdf8> <dark_gray>(Starts on first use)</dark_gray>"));
                        player.sendMessage(TextUtil.mm(" <gray>• Full Lifespan:</gray> <#f59e0b><bold>" + TextUtil.formatLiveCountdown(st.durationSec()) + "</bold></#f59e0b>"));
                    } else {
                        player.sendMessage(TextUtil.mm(" <gray>• Expires In:</gray> <#f59e0b><bold>" + TextUtil.formatLiveCountdown(st.remainingSec()) + "</bold></#f59e0b>"));
                    }
                    // A maxUses of zero or less hides the durability line, leaving a time-limited
                    // tool with just its timer and integrity bar.
                    if (st.maxUses() > 0) {
                        player.sendMessage(TextUtil.mm(" <gray>• Durability:</gray> <#22c55e><bold>" + st.usesLeft() + "</bold></#22c55e><gray> / " + st.maxUses() + " uses</gray>"));
                    }
                    // integrityRatio goes straight to progressBar with a width argument of 12.
                    player.sendMessage(TextUtil.mm(" <gray>• Integrity:</gray> " + TextUtil.progressBar(st.integrityRatio(), 12)));
                    player.sendMessage(TextUtil.mm("<dark_gray>⎯⎯⎯⎯⎯⎯⎯⎯⎯⎯⎯⎯⎯⎯⎯⎯⎯⎯⎯⎯⎯⎯⎯⎯⎯⎯⎯⎯⎯⎯⎯⎯⎯⎯⎯⎯⎯⎯⎯⎯</dark_gray>"));
                } else {
                    sender.sendMessage("Only in-game players can inspect held Amethyst tools.");
                }
            }
            case "admin", "panel", "gui" -> {
                // The permission check runs before the sender-type check, so a console without the
                // node is told about permission rather than about being in-game.
                if (!sender.hasPermission("lanvevel.admin")) {
                    // The same lang key, default text and placeholder map repeat in every admin
                    // branch; changing the node means updating each copy plus the checks in
                    // sendHelpMenu and onTabComplete.
                    sender.sendMessage(plugin.lang().msg("general.no-permission", "<#ef4444>You lack permission (<white>{permission}</white>)!</#ef4444>", Map.of("permission", "lanvevel.admin")));
                    return true;
                }
                if (sender instanceof Player admin) {
                    plugin.openAdminPanel(admin);
                } else {
                    sender.sendMessage("Only in-game players can open the Admin Control GUI.");
                }
            }
            case "give" -> {
                if (!sender.hasPermission("lanvevel.admin")) {
                    sender.sendMessage(plugin.lang().msg("general.no-permission", "<#ef4444>You lack permission (<white>{permission}</white>)!</#ef4444>", Map.of("permission", "lanvevel.admin")));
                    return true;
                }
                // Player and tool name are required; the duration in args[3] is optional.
                if (args.length < 3) {
                    sender.sendMessage(TextUtil.mm(plugin.prefix() + "<#f59e0b>Usage: /amethyst give <player> <SELL_AXE|DRILL|EXCAVATOR|TREE_CHOPPER|SPONGE_BUCKET> [durationSeconds]</#f59e0b>"));
                    return true;
                }
                // Only a full name of an online player matches; offline players cannot receive a
                // tool through this path.
                Player target = Bukkit.getPlayerExact(args[1]);
                if (target == null) {
                    sender.sendMessage(TextUtil.mm(plugin.prefix() + "<#ef4444>Target player must be online!</#ef4444>"));
                    return true;
                }

                AmethystToolType type;
                try {
                    // Upper-casing lets any case work, so "drill" becomes DRILL; an unknown name
                    // throws IllegalArgumentException and is reported with the hand-written list
                    // of names.
                    type = AmethystToolType.valueOf(args[2].toUpperCase(Locale.ROOT));
                } catch (IllegalArgumentException e) {
                    sender.sendMessage(TextUtil.mm(plugin.prefix() + "<#ef4444>Unknown Amethyst tool! Choose: SELL_AXE, DRILL, EXCAVATOR, TREE_CHOPPER, SPONGE_BUCKET.</#ef4444>"));
                    return true;
                }

                // Without a fourth argument the manager's default is used; with one it is clamped
                // to at least 5 seconds, so "0" or "-30" both become 5, while "abc" or a number
                // beyond the long range is rejected.
                long dur = amethyst.getDefaultDurationSeconds();
                if (args.length >= 4) {
                    try {
                        dur = Math.max(5, Long.parseLong(args[3]));
                    } catch (NumberFormatException e) {
                        sender.sendMessage(TextUtil.mm(plugin.prefix() + "<#ef4444>Duration must be in seconds (e.g. 30 or 86400)!</#ef4444>"));
                        return true;
                    }
                }

                ItemStack tool = amethyst.createTool(type, dur);
                // addItem returns the stacks that did not fit, keyed by argument index; dropping
                // each one at the target's location means a full inventory still ends with the
                // tool in the world.
                Map<Integer, ItemStack> overflow = target.getInventory().addItem(tool);
                for (ItemStack drop : overflow.values()) {
                    target.getWorld().dropItemNaturally(target.getLocation(), drop);
                }
                // The confirmation shows the clamped value, so giving a DRILL with duration 1
                // reports a 5-second countdown.
                sender.sendMessage(TextUtil.mm(plugin.prefix() + "<#22c55e>Granted </#22c55e>" + type.getDisplayName() + " <gray>(" + TextUtil.formatLiveCountdown(dur) + ")</gray> <#22c55e>to " + target.getName() + "!</#22c55e>"));
            }
            case "settime", "setduration", "expire" -> {
                if (!sender.hasPermission("lanvevel.admin")) {
                    sender.sendMessage(plugin.lang().msg("general.no-permission", "<#ef4444>You lack permission (<white>{permission}</white>)!</#ef4444>", Map.of("permission", "lanvevel.admin")));
                    return true;
                }
                // Only a player can use this because the target is the item in the sender's own
                // main hand.
                if (sender instanceof Player admin) {
                    if (args.length < 2) {
                        admin.sendMessage(TextUtil.mm(plugin.prefix() + "<#f59e0b>Usage: /amethyst settime <seconds> (e.g. /amethyst settime 10)</#f59e0b>"));
                        return true;
                    }
                    long sec;
                    try {
                        // Clamped to at least 1 second, so 0 or a negative number still leaves a
                        // short live countdown; non-numeric text or an out-of-range long is
                        // rejected.
                        sec = Math.max(1, Long.parseLong(args[1]));
                    } catch (NumberFormatException e) {
                        admin.sendMessage(TextUtil.mm(plugin.prefix() + "<#ef4444>Seconds must be a positive number!</#ef4444>"));
                        return true;
                    }
                    ItemStack held = admin.getInventory().getItemInMainHand();
                    // A false result from setRemainingSeconds is the only signal that the held
                    // item is not an artifact; on true the chime and confirmation follow.
                    if (!amethyst.setRemainingSeconds(admin, held, sec)) {
                        admin.sendMessage(TextUtil.mm(plugin.prefix() + "<#ef4444>Hold an Amethyst Artifact in your main hand first!</#ef4444>"));
                        return true;
                    }
                    admin.playSound(admin.getLocation(), Sound.BLOCK_AMETHYST_BLOCK_CHIME, 1f, 1.3f);
                    admin.sendMessage(TextUtil.mm(plugin.prefix() + "<#22c55e>Updated held tool countdown to <#f59e0b><bold>" + TextUtil.formatLiveCountdown(sec) + "</bold></#f59e0b>! Watch it count down & shatter!</#22c55e>"));
                } else {
                    sender.sendMessage("Hold an Amethyst tool in-game to run /amethyst settime <seconds>.");
                }
            }
            case "setuses", "setdurability" -> {
                if (!sender.hasPermission("lanvevel.admin")) {
                    sender.sendMessage(plugin.lang().msg("general.no-permission", "<#ef4444>You lack permission (<white>{permission}</white>)!</#ef4444>", Map.of("permission", "lanvevel.admin")));
                    return true;
                }
                if (sender instanceof Player admin) {
                    if (args.length < 2) {
                        admin.sendMessage(TextUtil.mm(plugin.prefix() + "<#f59e0b>Usage: /amethyst setuses <uses> (e.g. /amethyst setuses 3)</#f59e0b>"));
                        return true;
                    }
                    int uses;
                    try {
                        // Clamped to at least 1 use; a value past the int range, such as
                        // 3000000000, throws NumberFormatException and gets the same message as
                        // plain text.
                        uses = Math.max(1, Integer.parseInt(args[1]));
                    } catch (NumberFormatException e) {
                        admin.sendMessage(TextUtil.mm(plugin.prefix() + "<#ef4444>Uses must be a positive integer!</#ef4444>"));
                        return true;
                    }
                    ItemStack held = admin.getInventory().getItemInMainHand();
                    // Same contract as settime: false means the held item was not accepted, and
                    // nothing else is reported.
                    if (!amethyst.setRemainingUses(admin, held, uses)) {
                        admin.sendMessage(TextUtil.mm(plugin.prefix() + "<#ef4444>Hold an Amethyst Artifact in your main hand first!</#ef4444>"));
                        return true;
                    }
                    admin.playSound(admin.getLocation(), Sound.BLOCK_AMETHYST_BLOCK_CHIME, 1f, 1.3f);
                    admin.sendMessage(TextUtil.mm(plugin.prefix() + "<#22c55e>Updated held tool durability to <#f59e0b><bold>" + uses + " uses</bold></#f59e0b> remaining!</#22c55e>"));
                } else {
                    sender.sendMessage("Hold an Amethyst tool in-game to run /amethyst setuses <uses>.");
                }
            }
            // Unknown first words fall back to the help menu rather than an error message.
            default -> sendHelpMenu(sender);
        }
        // Reached by every branch that did not return early, so Bukkit never prints the command's
        // configured usage.
        return true;
    }

    /**
     * Returns false after sending the module-disabled message when Amethyst Arsenal is off;
     * callers return at once on false. Only the shop paths call it.
     */
    private boolean checkModuleEnabled(Player player) {
        if (!plugin.getModuleManager().isEnabled(ModuleManager.PulseModule.AMETHYST_ARSENAL)) {
            player.sendMessage(plugin.lang().msg("general.module-disabled", "<#ef4444>The <white>{module}</white> module is currently disabled by an administrator.</#ef4444>", Map.of("module", "Amethyst Arsenal")));
            return false;
        }
        return true;
    }

    /**
     * Tailors the help to the sender: players also see their current Shard balance, and the admin
     * shortcuts appear only with lanvevel.admin, matching the words onTabComplete offers.
     */
    private void sendHelpMenu(CommandSender sender) {
        sender.sendMessage(TextUtil.mm("<dark_gray>⎯⎯⎯⎯⎯⎯⎯⎯⎯⎯⎯⎯⎯⎯⎯⎯⎯⎯⎯⎯⎯⎯⎯⎯⎯⎯⎯⎯⎯⎯⎯⎯⎯⎯⎯⎯⎯⎯⎯⎯</dark_gray>"));
        sender.sendMessage(TextUtil.mm(" <#a855f7><bold>✦ AMETHYST ARSENAL COMMANDS</bold></#a855f7>"));
        if (sender instanceof Player p) {
            sender.sendMessage(TextUtil.mm(" <gray>• Your Shards:</gray> <#a855f7><bold>" + economy.formatShards(economy.getShards(p.getUniqueId())) + "</bold></#a855f7> <dark_gray>(Alias: /shardshop)</dark_gray>"));
        }
        sender.sendMessage(TextUtil.mm(" <gray>• <#a855f7>/amethyst shop</#a855f7> — Open the Amethyst Shard Shop GUI</gray>"));
        sender.sendMessage(TextUtil.mm(" <gray>• <#38bdf8>/amethyst status</#38bdf8> — Inspect held tool timer & durability bar</gray>"));
        sender.sendMessage(TextUtil.mm(" <gray>• <#22c55e>/amethyst balance</#22c55e> — View your Shards & Money balance</gray>"));
        
        if (sender.hasPermission("lanvevel.admin")) {
            sender.sendMessage(TextUtil.mm(" <dark_gray>── Admin Shortcuts ──</dark_gray>"));
            sender.sendMessage(TextUtil.mm(" <gray>• <#f59e0b>/amethyst admin</#f59e0b> — Open LanveVel Admin Control Panel</gray>"));
            sender.sendMessage(TextUtil.mm(" <gray>• <#f59e0b>/amethyst give <player> <tool> [seconds]</#f59e0b> — Give custom timed tool</gray>"));
            sender.sendMessage(TextUtil.mm(" <gray>• <#f59e0b>/amethyst settime <seconds></#f59e0b> — Test countdown/shatter on held tool</gray>"));
            sender.sendMessage(TextUtil.mm(" <gray>• <#f59e0b>/amethyst setuses <uses></#f59e0b> — Test durability break on held tool</gray>"));
        }
        sender.sendMessage(TextUtil.mm("<dark_gray>⎯⎯⎯⎯⎯⎯⎯⎯⎯⎯⎯⎯⎯⎯⎯⎯⎯⎯⎯⎯⎯⎯⎯⎯⎯⎯⎯⎯⎯⎯⎯⎯⎯⎯⎯⎯⎯⎯⎯⎯</dark_gray>"));
    }

    @Nullable
    @Override
    public List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, @NotNull String alias, @NotNull String[] args) {
        // First word: everyone gets the player words and admins also get the four admin words, all
        // filtered by prefix.
        if (args.length == 1) {
            List<String> subs = new ArrayList<>(List.of("shop", "status", "balance", "help"));
            if (sender.hasPermission("lanvevel.admin")) {
                subs.addAll(List.of("admin", "give", "settime", "setuses"));
            }
            return filterPrefix(subs, args[0]);
        }
        // Past the first word only admin subcommands take arguments, so everyone else gets an
        // empty list, which shows no suggestions.
        if (!sender.hasPermission("lanvevel.admin")) return List.of();

        if (args.length == 2) {
            // Returning null makes Bukkit fall back to its default completion of online player
            // names.
            if (args[0].equalsIgnoreCase("give")) {
                return null; // Online players
            } else if (args[0].equalsIgnoreCase("settime")) {
                return filterPrefix(List.of("10", "30", "60", "300", "3600", "86400"), args[1]);
            } else if (args[0].equalsIgnoreCase("setuses")) {
                return filterPrefix(List.of("3", "10", "50", "500", "1500"), args[1]);
            }
        }
        if (args.length == 3 && args[0].equalsIgnoreCase("give")) {
            // Tool names come straight from the enum, so a new AmethystToolType shows up here at
            // once, while the usage and error texts in onCommand list the names by hand.
            return filterPrefix(Arrays.stream(AmethystToolType.values()).map(Enum::name).toList(), args[2]);
        }
        if (args.length == 4 && args[0].equalsIgnoreCase("give")) {
            return filterPrefix(List.of("30", "300", "3600", "86400"), args[3]);
        }
        return List.of();
    }

    /**
     * Case-insensitive prefix match that keeps option order; an empty input returns every option.
     * For an admin, "se" against the first-word list leaves settime and setuses.
     */
    private List<String> filterPrefix(List<String> options, String input) {
        String low = input.toLowerCase(Locale.ROOT);
        return options.stream().filter(o -> o.toLowerCase(Locale.ROOT).startsWith(low)).toList();
    }
}
