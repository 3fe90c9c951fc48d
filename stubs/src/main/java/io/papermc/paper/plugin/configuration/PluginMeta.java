// Stand-in for Paper's io.papermc.paper.plugin.configuration.PluginMeta (stubs/).
package io.papermc.paper.plugin.configuration;

/** What a plugin.yml says about a plugin. */
public interface PluginMeta {
    String getName();

    String getVersion();

    String getMainClass();
}
