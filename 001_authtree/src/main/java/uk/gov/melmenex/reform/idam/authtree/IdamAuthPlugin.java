/*
 * Registers the plugin's single authentication node with the platform. The node list is keyed by
 * the version that getPluginVersion returns, and upgrade re-registers the same node class whatever
 * version it starts from.
 */
package uk.gov.melmenex.reform.idam.authtree;

import java.util.Collections;
import java.util.Map;

import org.forgerock.openam.auth.node.api.AbstractNodeAmPlugin;
import org.forgerock.openam.auth.node.api.Node;
import org.forgerock.openam.plugins.PluginException;

import uk.gov.melmenex.reform.idam.authtree.mfa.IdamAuthDecisionNode;

/**
 * Plugin entry point. Contains information about the nodes it provides and logic to execute upon component upgrades.
 */
public class IdamAuthPlugin extends AbstractNodeAmPlugin {

    public static final String CURRENT_BUILD_VERSION = "0.0.0";

    @Override
    protected Map<String, Iterable<? extends Class<? extends Node>>> getNodesByVersion() {
        // One map entry maps the current version to a one-element list, so a version change
        // touches only CURRENT_BUILD_VERSION.
        return Collections.singletonMap(getPluginVersion(), Collections.singletonList(IdamAuthDecisionNode.class));
    }

    @Override
    public void upgrade(String fromVersion) throws PluginException {
        pluginTools.upgradeAuthNode(IdamAuthDecisionNode.class);
    }

    @Override
    public String getPluginVersion() {
        return CURRENT_BUILD_VERSION;
    }
}
