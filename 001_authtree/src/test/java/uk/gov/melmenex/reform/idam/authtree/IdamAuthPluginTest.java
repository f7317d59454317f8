/*
 * Checks, through ServiceLoader and Guice, that the plugin registers IdamAuthDecisionNode with the
 * injected PluginTools on install and on upgrade, and that the node's declared outcome provider
 * lists seven outcome ids in enum order. Each test loads a new plugin instance, but all of them
 * report into the one PluginTools field of the test instance.
 */
package uk.gov.melmenex.reform.idam.authtree;

import com.google.inject.Guice;
import com.google.inject.Injector;

import java.util.List;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.stream.Collectors;

import org.forgerock.openam.auth.node.api.Node;
import org.forgerock.openam.plugins.AmPlugin;
import org.forgerock.openam.plugins.PluginTools;
import org.forgerock.util.i18n.PreferredLocales;
import org.junit.jupiter.api.Test;

import uk.gov.melmenex.reform.idam.authtree.mfa.IdamAuthDecisionNode;

import static org.forgerock.json.JsonValue.json;
import static org.forgerock.json.JsonValue.object;
import static org.junit.jupiter.api.Assertions.assertEquals;

class IdamAuthPluginTest {

    /**
     * Bound into the plugin by loadPlugin, so after onInstall or upgrade the test reads the
     * registered node classes back from this object.
     */
    private final PluginTools pluginTools = new PluginTools();

    private AmPlugin loadPlugin() {
        Injector host = Guice.createInjector(binder -> binder.bind(PluginTools.class).toInstance(pluginTools));
        // Takes the first AmPlugin on the class path; orElseThrow fails the test when none is
        // registered.
        AmPlugin plugin = ServiceLoader.load(AmPlugin.class).findFirst().orElseThrow();
        host.injectMembers(plugin);
        return plugin;
    }

    @Test
    void installsItsNode() throws Exception {
        loadPlugin().onInstall();
        assertEquals(Set.of(IdamAuthDecisionNode.class), pluginTools.getAuthNodes());
    }

    @Test
    void upgradesItsNodeThroughPluginTools() throws Exception {
        // Upgrading is expected to leave the same single node registered as a plain install does.
        loadPlugin().upgrade("0.0.0");
        assertEquals(Set.of(IdamAuthDecisionNode.class), pluginTools.getAuthNodes());
    }

    @Test
    void theNodeListsItsSevenOutcomes() throws Exception {
        Node.Metadata metadata = IdamAuthDecisionNode.class.getAnnotation(Node.Metadata.class);
        // Builds the provider reflectively through its no-argument constructor and keeps only each
        // outcome's id; the expected order is the enum's declaration order because the provider
        // streams values().
        List<String> ids = metadata.outcomeProvider().getDeclaredConstructor().newInstance()
                .getOutcomes(new PreferredLocales(), json(object()))
                .stream().map(outcome -> outcome.id).collect(Collectors.toList());
        assertEquals(List.of("ALLOW", "BLOCK", "ERROR", "MFA_REQUIRED", "MFA_REQUIRED_WELSH", "MISSING_CREDENTIALS",
                "STEP_UP"), ids);
    }
}
