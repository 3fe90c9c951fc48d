// Stand-in for Paper's console command sender (stubs/): every permission, messages printed as [console] lines.
package standin;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.command.ConsoleCommandSender;

final class StandinConsoleSender implements ConsoleCommandSender {
    private final StandinServer server;

    StandinConsoleSender(StandinServer server) {
        this.server = server;
    }

    @Override public String getName() { return "CONSOLE"; }
    @Override public boolean hasPermission(String permission) { return true; }

    @Override
    public void sendMessage(String message) {
        for (String line : message.split("\n", -1)) server.print("[console] " + line);
    }

    @Override
    public void sendMessage(Component message) {
        // Colours are lost: plain text is printed, while Paper's console shows them.
        sendMessage(PlainTextComponentSerializer.plainText().serialize(message));
    }
}
