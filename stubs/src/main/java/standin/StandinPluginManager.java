// Stand-in for Paper's plugin manager (stubs/): the plug-ins by name and the @EventHandler methods.
package standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;

final class StandinPluginManager implements PluginManager {
    private record Handler(Plugin plugin, Listener listener, Method method, Class<?> type, EventHandler info) {}

    private final StandinServer server;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private volatile List<Handler> handlers = List.of();

    StandinPluginManager(StandinServer server) {
        this.server = server;
    }

    /** The plug-ins in load order. */
    synchronized List<Plugin> plugins() { return new ArrayList<>(plugins.values()); }

    synchronized void add(Plugin plugin) { plugins.put(plugin.getName(), plugin); }

    @Override
    public synchronized Plugin getPlugin(String name) { return plugins.get(name); }

    @Override
    public synchronized void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods are found here, where Bukkit also registers the listener class's own
        // non-public handlers.
        List<Method> methods = new ArrayList<>(List.of(listener.getClass().getMethods()));
        methods.sort(Comparator.comparing(Method::getName));
        List<Handler> list = new ArrayList<>(handlers);
        for (Method m : methods) {
            EventHandler info = m.getAnnotation(EventHandler.class);
            if (info == null || m.isBridge() || m.isSynthetic() || m.getParameterCount() != 1
                    || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) continue;
            m.setAccessible(true);
            list.add(new Handler(plugin, listener, m, m.getParameterTypes()[0], info));
        }
        list.sort(Comparator.comparing(h -> h.info().priority()));
        handlers = list;
    }

    /** Drops the listeners of a disabled plug-in. */
    synchronized void unregisterAll(Plugin plugin) {
        List<Handler> list = new ArrayList<>(handlers);
        list.removeIf(h -> h.plugin() == plugin);
        handlers = list;
    }

    @Override
    public void callEvent(Event event) {
        for (Handler h : handlers) {
            if (!h.type().isInstance(event) || !h.plugin().isEnabled()) continue;
            if (h.info().ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                h.method().invoke(h.listener(), event);
            } catch (InvocationTargetException ex) {
                server.getLogger().log(Level.SEVERE, "Could not pass event " + event.getClass().getSimpleName()
                        + " to " + h.plugin().getName(), ex.getCause());
            } catch (IllegalAccessException ex) {
                throw new IllegalStateException(ex);
            }
        }
    }
}
