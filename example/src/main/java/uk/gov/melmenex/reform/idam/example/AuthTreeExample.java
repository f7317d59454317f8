/*
 * Installs every AmPlugin that ServiceLoader finds into one PluginTools, prints each registered
 * node's outcome ids, adds two users and three MelmenexPolicySet entries, then reads standard
 * input line by line. Each non-blank line is split into name=value words that fill shared state,
 * transient state, the bypassMfa flag or headers. A new node of the first registered class is
 * built for each line, processed once, and its outcome and shared state are printed.
 */
package uk.gov.melmenex.reform.idam.example;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.assistedinject.Assisted;
import com.iplanet.sso.SSOTokenManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.stream.Collectors;

import org.forgerock.json.JsonValue;
import org.forgerock.openam.auth.node.api.Action;
import org.forgerock.openam.auth.node.api.Node;
import org.forgerock.openam.auth.node.api.TreeContext;
import org.forgerock.openam.core.realms.Realm;
import org.forgerock.openam.plugins.AmPlugin;
import org.forgerock.openam.plugins.PluginTools;
import org.forgerock.util.i18n.PreferredLocales;

import uk.gov.melmenex.reform.idam.authtree.mfa.Config;
import uk.gov.melmenex.reform.idam.stubs.am.AmConsole;

import static org.forgerock.json.JsonValue.json;
import static org.forgerock.json.JsonValue.object;
import static uk.gov.melmenex.reform.idam.authtree.common.Constants.MFA_DEFAULT_SSO_TOKEN_HEADER_NAME;

/**
 * Does AM's part for the auth-tree plugin, in the AM stand-in: installs the plugins that ServiceLoader finds, sets
 * up users and the MelmenexPolicySet, then runs the installed node on each request read from standard input, one a
 * line of name=value words (see README.md), and prints the outcome and the shared state.
 */
public final class AuthTreeExample {

    private AuthTreeExample() {
    }

    public static void main(String[] args) throws Exception {
        PluginTools pluginTools = new PluginTools();
        // One injector for all plugins, so every plugin registers its nodes into the same
        // PluginTools.
        Injector host = Guice.createInjector(binder -> binder.bind(PluginTools.class).toInstance(pluginTools));
        for (AmPlugin plugin : ServiceLoader.load(AmPlugin.class)) {
            host.injectMembers(plugin);
            plugin.onInstall();
        }
        for (Class<? extends Node> nodeClass : pluginTools.getAuthNodes()) {
            Node.Metadata metadata = nodeClass.getAnnotation(Node.Metadata.class);
            System.out.println(nodeClass.getSimpleName() + " outcomes: " + metadata.outcomeProvider()
                    .getDeclaredConstructor().newInstance().getOutcomes(new PreferredLocales(), json(object()))
                    .stream().map(outcome -> outcome.id).collect(Collectors.joining(", ")));
        }

        AmConsole.addUser("alice", "alice-password");
        AmConsole.addUser("bob", "bob-password");
        AmConsole.addPolicy("MelmenexPolicySet", "https://mfa.example/*", Map.of(), Map.of("mfaRequired", Set.of("true")));
        AmConsole.addPolicy("MelmenexPolicySet", "https://mfa.example/exempt/*", Map.of(),
                Map.of("mfaExempt", Set.of("true")));
        AmConsole.addPolicy("MelmenexPolicySet", "https://blocked.example/*", Map.of("GET", false), Map.of());

        // iterator().next() throws NoSuchElementException when no plugin registered a node; with
        // more than one, the pick follows the set's iteration order.
        Class<? extends Node> nodeClass = pluginTools.getAuthNodes().iterator().next();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            if (line.isBlank()) {
                continue;
            }
            JsonValue sharedState = json(object());
            JsonValue transientState = json(object());
            ListMultimap<String, String> headers = ArrayListMultimap.create();
            boolean bypassMfa = false;
            // Trimming first keeps leading spaces from producing an empty first word.
            for (String word : line.trim().split("\\s+")) {
                int separator = word.indexOf('=');
                // Math.max turns a missing '=' (index -1) into an empty name, and the value
                // becomes the whole word; separator < 1 then skips both "foo" (-1) and "=x" (0,
                // empty name).
                String name = word.substring(0, Math.max(separator, 0));
                String value = word.substring(separator + 1);
                if (separator < 1) {
                    System.out.println("Skipped " + word + ": each word is name=value");
                } else if (name.equals("username")) {
                    sharedState.put("username", value);
                } else if (name.equals("password")) {
                    transientState.put("password", value);
                } else if (name.equals("bypassMfa")) {
                    bypassMfa = Boolean.parseBoolean(value);
                } else if (name.equals("session")) {
                    // session=bob:1 opens a new session for bob at auth level 1 and sends its id
                    // under the default token header; a value without a colon, or with a level
                    // that is not a number, throws and stops the run.
                    String[] userAndLevel = value.split(":");
                    headers.put(MFA_DEFAULT_SSO_TOKEN_HEADER_NAME, SSOTokenManager.getInstance()
                            .createSSOToken(userAndLevel[0], Integer.parseInt(userAndLevel[1])).getTokenId());
                } else {
                    headers.put(name, value);
                }
            }
            // Building the node per line lets bypassMfa differ from one line to the next.
            Action action = createNode(nodeClass, bypassMfa).process(new TreeContext(sharedState, transientState, headers));
            // Prints the input shared state when the action carries none of its own.
            System.out.println(action.outcome + " " + (action.sharedState != null ? action.sharedState : sharedState));
        }
    }

    /** Creates the node as the tree engine does, with its config and realm. */
    private static Node createNode(Class<? extends Node> nodeClass, boolean bypassMfa) {
        // Only bypassMfa is overridden; the config's other methods keep their defaults.
        Config config = new Config() {
            @Override
            public boolean bypassMfa() {
                return bypassMfa;
            }
        };
        return Guice.createInjector(binder -> {
            binder.bind(Config.class).annotatedWith(Assisted.class).toInstance(config);
            binder.bind(Realm.class).annotatedWith(Assisted.class).toInstance(new Realm("/"));
        }).getInstance(nodeClass);
    }
}
