// Stand-in for Paper's services manager (stubs/): providers by service, highest priority first.
package standin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.ServicesManager;

final class StandinServicesManager implements ServicesManager {
    private final Map<Class<?>, List<RegisteredServiceProvider<?>>> providers = new HashMap<>();

    /**
     * Registering fires no ServiceRegisterEvent here, unlike Bukkit, which fires one for each
     * registered provider.
     */
    @Override
    public synchronized <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        List<RegisteredServiceProvider<?>> list = providers.computeIfAbsent(service, k -> new ArrayList<>());
        list.add(new RegisteredServiceProvider<>(service, provider, priority, plugin));
        list.sort(Comparator.comparing((RegisteredServiceProvider<?> r) -> r.getPriority()).reversed());
    }

    @Override
    @SuppressWarnings("unchecked")
    public synchronized <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        List<RegisteredServiceProvider<?>> list = providers.get(service);
        return list == null || list.isEmpty() ? null : (RegisteredServiceProvider<T>) list.get(0);
    }
}
