// A stand-in for AM, the access-management server: not AM itself.
package org.forgerock.openam.auth.node.api;

import java.util.Map;

import javax.inject.Inject;

import org.forgerock.openam.plugins.AmPlugin;
import org.forgerock.openam.plugins.PluginException;
import org.forgerock.openam.plugins.PluginTools;

/** A plugin that brings auth-tree nodes: on install, the host learns the nodes listed for the plugin's version. */
public abstract class AbstractNodeAmPlugin implements AmPlugin {

    @Inject
    protected PluginTools pluginTools;

    /** The node classes of each plugin version. */
    protected abstract Map<String, Iterable<? extends Class<? extends Node>>> getNodesByVersion();

    @Override
    public void onInstall() throws PluginException {
        for (Class<? extends Node> node : getNodesByVersion().get(getPluginVersion())) {
            pluginTools.installAuthNode(node);
        }
    }
}
