// Stand-in for Paper's org.bukkit.command.PluginCommand (stubs/).
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/** A command declared in a plugin.yml, run through its executor and completed through its tab completer. */
public final class PluginCommand extends Command {
    private final Plugin owningPlugin;
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String name, Plugin owner) {
        super(name);
        this.owningPlugin = owner;
    }

    @Override
    public boolean execute(CommandSender sender, String label, String[] args) {
        if (!owningPlugin.isEnabled() || executor == null) return false;
        boolean ok = executor.onCommand(sender, this, label, args);
        if (!ok && !getUsage().isEmpty()) {
            for (String line : getUsage().replace("<command>", label).split("\n")) sender.sendMessage(line);
        }
        return ok;
    }

    /** The completer's words; without a completer (or when it gives null) the names of online players. */
    @Override
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        List<String> result = completer == null ? null : completer.onTabComplete(sender, this, alias, args);
        if (result != null) return result;
        String last = args.length == 0 ? "" : args[args.length - 1].toLowerCase(Locale.ROOT);
        List<String> names = new ArrayList<>();
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (p.getName().toLowerCase(Locale.ROOT).startsWith(last)) names.add(p.getName());
        }
        return names;
    }

    public Plugin getPlugin() { return owningPlugin; }
    public void setExecutor(CommandExecutor executor) { this.executor = executor; }
    public void setTabCompleter(TabCompleter completer) { this.completer = completer; }
}
