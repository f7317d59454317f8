// A stand-in for AM, the access-management server: not AM itself.
package uk.gov.melmenex.reform.idam.stubs.am;

import com.sun.identity.entitlement.Entitlement;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** What an administrator sets up in the host's console: users, and policy sets. Kept in memory. */
public final class AmConsole {
    private static final Map<String, String> PASSWORDS = new ConcurrentHashMap<>();
    private static final Map<String, List<Map.Entry<String, Entitlement>>> POLICY_SETS = new ConcurrentHashMap<>();

    private AmConsole() {
    }

    public static void addUser(String username, String password) {
        PASSWORDS.put(username, password);
    }

    /** Adds a policy to a set, making the set if it is new: for resources that match the pattern, it gives the
     * action values and attributes. */
    public static void addPolicy(String policySetName, String resourcePattern, Map<String, Boolean> actionValues,
                                 Map<String, Set<String>> attributes) {
        POLICY_SETS.computeIfAbsent(policySetName, name -> new CopyOnWriteArrayList<>())
                .add(Map.entry(resourcePattern, new Entitlement(actionValues, attributes)));
    }

    public static boolean hasPassword(String username, String password) {
        return password.equals(PASSWORDS.get(username));
    }

    /** The policies of a set, each a resource pattern and what it gives; null for an unknown set. */
    public static List<Map.Entry<String, Entitlement>> getPolicySet(String policySetName) {
        return POLICY_SETS.get(policySetName);
    }
}
