// Stand-in server (stubs/): what a plugin.yml says (Paper's PluginMeta), plus the load-order lists.
package standin;

import io.papermc.paper.plugin.configuration.PluginMeta;
import java.util.List;

record StandinPluginMeta(String name, String version, String main, List<String> depends) implements PluginMeta {
    @Override public String getName() { return name; }
    @Override public String getVersion() { return version; }
    @Override public String getMainClass() { return main; }
}
