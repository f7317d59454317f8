// A stand-in for AM, the access-management server: not AM itself.
package org.forgerock.openam.plugins;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.forgerock.openam.auth.node.api.Node;

/** What plugins register with the host: it keeps the node classes that trees can run. */
public class PluginTools {
    private final Set<Class<? extends Node>> authNodes = new LinkedHashSet<>();

    public void installAuthNode(Class<? extends Node> node) throws PluginException {
        if (!node.isAnnotationPresent(Node.Metadata.class)) {
            throw new PluginException(node.getName() + " has no @Node.Metadata, so no tree can run it");
        }
        authNodes.add(node);
    }

    /** Brings the node's registration up to its current class: here, it is installed as it stands. */
    public void upgradeAuthNode(Class<? extends Node> node) throws PluginException {
        installAuthNode(node);
    }

    public Set<Class<? extends Node>> getAuthNodes() {
        return Collections.unmodifiableSet(authNodes);
    }
}
