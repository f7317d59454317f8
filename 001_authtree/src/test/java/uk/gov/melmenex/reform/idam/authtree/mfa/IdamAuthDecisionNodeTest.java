/*
 * Drives IdamAuthDecisionNode through TreeContext against a user and MelmenexPolicySet entries
 * registered once in AmConsole, and checks which outcome it picks. Each case builds a new node
 * through Guice with a Config whose bypassMfa is set per case and the root realm. Credentials
 * arrive as username in shared state and password in transient state; the redirect target, origin
 * IP, languages and session id arrive as headers. The cases cover password login, existing
 * sessions at two auth levels, missing inputs, and ending the session a login opens.
 */
package uk.gov.melmenex.reform.idam.authtree.mfa;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.google.inject.Guice;
import com.google.inject.assistedinject.Assisted;
import com.iplanet.sso.SSOException;
import com.iplanet.sso.SSOToken;
import com.iplanet.sso.SSOTokenManager;
import com.sun.identity.authentication.spi.AuthLoginException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.forgerock.json.JsonValue;
import org.forgerock.openam.auth.node.api.Action;
import org.forgerock.openam.auth.node.api.NodeProcessException;
import org.forgerock.openam.auth.node.api.TreeContext;
import org.forgerock.openam.core.realms.Realm;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import uk.gov.melmenex.reform.idam.authtree.common.FRUtils;
import uk.gov.melmenex.reform.idam.stubs.am.AmConsole;

import static org.forgerock.json.JsonValue.field;
import static org.forgerock.json.JsonValue.json;
import static org.forgerock.json.JsonValue.object;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class IdamAuthDecisionNodeTest {

    private static final String APP = "https://app.example/home";
    private static final String MFA_APP = "https://mfa.example/home";

    /**
     * Static and run once, so every test sees the same user and policies: mfa.example needs MFA,
     * its exempt subtree carries mfaExempt, and blocked.example denies GET.
     */
    @BeforeAll
    static void setUpHost() {
        AmConsole.addUser("alice", "alice-password");
        AmConsole.addPolicy("MelmenexPolicySet", "https://mfa.example/*", Map.of(), Map.of("mfaRequired", Set.of("true")));
        AmConsole.addPolicy("MelmenexPolicySet", "https://mfa.example/exempt/*", Map.of(),
                Map.of("mfaExempt", Set.of("true")));
        AmConsole.addPolicy("MelmenexPolicySet", "https://blocked.example/*", Map.of("GET", false), Map.of());
    }

    /** Creates the node as the tree engine does, with a config that keeps its defaults but bypassMfa. */
    private static IdamAuthDecisionNode node(boolean bypassMfa) {
        Config config = new Config() {
            @Override
            public boolean bypassMfa() {
                return bypassMfa;
            }
        };
        // Both bindings carry the Assisted annotation, so they fill injection points marked
        // @Assisted; a new injector per call keeps cases from sharing a node.
        return Guice.createInjector(binder -> {
            binder.bind(Config.class).annotatedWith(Assisted.class).toInstance(config);
            binder.bind(Realm.class).annotatedWith(Assisted.class).toInstance(new Realm("/"));
        }).getInstance(IdamAuthDecisionNode.class);
    }

    private static Action process(boolean bypassMfa, JsonValue sharedState, JsonValue transientState,
                                  ListMultimap<String, String> headers) throws Exception {
        return node(bypassMfa).process(new TreeContext(sharedState, transientState, headers));
    }

    /** Headers as name, value pairs. */
    private static ListMultimap<String, String> headers(String... namesAndValues) {
        ListMultimap<String, String> headers = ArrayListMultimap.create();
        // Steps by two, pairing each name with the value after it; an odd count would throw
        // ArrayIndexOutOfBoundsException on the last name.
        for (int i = 0; i < namesAndValues.length; i += 2) {
            headers.put(namesAndValues[i], namesAndValues[i + 1]);
        }
        return headers;
    }

    private static Action login(String password, boolean bypassMfa, ListMultimap<String, String> headers)
            throws Exception {
        return process(bypassMfa, json(object(field("username", "alice"))), json(object(field("password", password))),
                headers);
    }

    /**
     * An empty CSV column gives null, so those rows send no Accept-Language header. With bypassMfa
     * true, the MFA resource is expected to give ALLOW while the blocked resource still gives
     * BLOCK.
     */
    @ParameterizedTest(name = "{0} on {1}, Accept-Language {2}, bypassMfa {3}: {4}")
    @CsvSource({
        "wrong,          https://app.example/home,        ,      false, ERROR",
        "alice-password, https://app.example/home,        ,      false, ALLOW",
        "alice-password, https://mfa.example/home,        ,      false, MFA_REQUIRED",
        "alice-password, https://mfa.example/home,        cy,    false, MFA_REQUIRED_WELSH",
        "alice-password, https://mfa.example/home,        cy;en, false, ERROR",
        "alice-password, https://mfa.example/exempt/home, ,      false, ALLOW",
        "alice-password, https://blocked.example/home,    ,      false, BLOCK",
        "alice-password, https://mfa.example/home,        ,      true,  ALLOW",
        "alice-password, https://blocked.example/home,    ,      true,  BLOCK",
    })
    void decidesOnUsernameAndPassword(String password, String resource, String languages, boolean bypassMfa,
                                      String outcome) throws Exception {
        ListMultimap<String, String> headers = headers("X-Redirect-URI", resource, "X-Origin-IP", "10.0.0.1");
        if (languages != null) {
            // "cy;en" becomes two header values, and that row expects ERROR while "cy" alone gives
            // MFA_REQUIRED_WELSH; Set.of fixes no order, so the row must pass whichever value
            // comes first.
            headers.putAll("Accept-Language", Set.of(languages.split(";")));
        }
        assertEquals(outcome, login(password, bypassMfa, headers).outcome);
    }

    @Test
    void decidesOnAnExistingSession() throws Exception {
        // A level-1 session on the MFA resource is expected to give ALLOW with username and
        // authLevel in shared state, while the level-0 session below gives STEP_UP.
        String signedInWithMfa = SSOTokenManager.getInstance().createSSOToken("bob", 1).getTokenId();
        Action allowed = process(false, json(object()), json(object()),
                headers("Idam.Session", signedInWithMfa, "X-Redirect-URI", MFA_APP, "X-Origin-IP", "10.0.0.1"));
        assertEquals("ALLOW", allowed.outcome);
        assertEquals(Map.of("username", "bob", "authLevel", 1), allowed.sharedState.asMap());

        String signedInWithPassword = SSOTokenManager.getInstance().createSSOToken("bob", 0).getTokenId();
        assertEquals("STEP_UP", process(false, json(object()), json(object()),
                headers("Idam.Session", signedInWithPassword, "X-Redirect-URI", MFA_APP, "X-Origin-IP", "10.0.0.1"))
                .outcome);
        // An unknown session id ends in ERROR; no username or password is given, so there is
        // nothing to fall back on.
        assertEquals("ERROR", process(false, json(object()), json(object()),
                headers("Idam.Session", "no-such-session", "X-Redirect-URI", APP, "X-Origin-IP", "10.0.0.1")).outcome);
        assertEquals("ALLOW", login("alice-password", false,
                headers("Idam.Session", " ", "X-Redirect-URI", APP, "X-Origin-IP", "10.0.0.1")).outcome,
                "a blank session id falls back to the username and password");
    }

    @Test
    void needsCredentialsAndBothHeaders() throws Exception {
        // A username without a password gives MISSING_CREDENTIALS, while lacking either
        // X-Redirect-URI or X-Origin-IP gives ERROR even with good credentials.
        assertEquals("MISSING_CREDENTIALS", process(false, json(object(field("username", "alice"))), json(object()),
                headers("X-Redirect-URI", APP, "X-Origin-IP", "10.0.0.1")).outcome);
        assertEquals("ERROR", login("alice-password", false, headers("X-Origin-IP", "10.0.0.1")).outcome);
        assertEquals("ERROR", login("alice-password", false, headers("X-Redirect-URI", APP)).outcome);
    }

    @Test
    void endsTheSessionThatItsLoginOpens() throws Exception {
        List<SSOToken> opened = new ArrayList<>();
        IdamAuthDecisionNode node = node(false);
        // Wraps FRUtils to record every token the node's login opens and hands back the first one,
        // so the check below looks at the session this login created.
        node.setFrUtils(new FRUtils() {
            @Override
            public SSOToken getUserToken(String username, String password, Realm realm)
                    throws AuthLoginException, NodeProcessException {
                opened.add(super.getUserToken(username, password, realm));
                return opened.get(0);
            }
        });
        assertEquals("MFA_REQUIRED", node.process(new TreeContext(json(object(field("username", "alice"))),
                json(object(field("password", "alice-password"))),
                headers("X-Redirect-URI", MFA_APP, "X-Origin-IP", "10.0.0.1"))).outcome);
        // After the MFA_REQUIRED decision the recorded session must no longer be retrievable; the
        // lookup that does not reset idle time is expected to throw SSOException.
        assertThrows(SSOException.class,
                () -> SSOTokenManager.getInstance().retrieveValidTokenWithoutResettingIdleTime(opened.get(0).getTokenId()));
    }
}
