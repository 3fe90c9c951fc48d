// Stand-in for Paper's org.bukkit.command.Command (stubs/).
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

public abstract class Command {
    private final String name;
    private List<String> aliases = new ArrayList<>();
    /**
     * Starts empty; Bukkit's Command starts usage as a slash plus the name.
     */
    private String usageMessage = "";

    protected Command(String name) {
        this.name = name;
    }

    /** Runs the command; label is the name or alias that was typed. */
    public abstract boolean execute(CommandSender sender, String label, String[] args);

    public abstract List<String> tabComplete(CommandSender sender, String alias, String[] args);

    public String getName() { return name; }
    public List<String> getAliases() { return aliases; }
    public Command setAliases(List<String> aliases) { this.aliases = new ArrayList<>(aliases); return this; }
    public String getUsage() { return usageMessage; }
    public Command setUsage(String usage) { this.usageMessage = usage == null ? "" : usage; return this; }
}
