// A stand-in for AM, the access-management server: not AM itself.
package com.sun.identity.entitlement;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.security.auth.Subject;

import uk.gov.melmenex.reform.idam.stubs.am.AmConsole;

/**
 * Evaluates the policies of one policy set, as added through {@link AmConsole}. The stand-in's policies apply to
 * every subject and environment; a policy's resource pattern may hold '*', which matches any run of characters.
 */
public class Evaluator {
    private final String policySetName;

    public Evaluator(Subject adminSubject, String policySetName) {
        this.policySetName = policySetName;
    }

    /** Gives one entitlement for the resource, merged from every policy of the set that matches it. */
    public List<Entitlement> evaluate(String realm, Subject subject, String resource,
                                      Map<String, Set<String>> environment, boolean recursive)
            throws EntitlementException {
        // Realm, subject, environment and recursive flag are ignored here; recursive evaluation in
        // AM gives an entitlement per resource below.
        List<Map.Entry<String, Entitlement>> policies = AmConsole.getPolicySet(policySetName);
        if (policies == null) {
            throw new EntitlementException("No policy set " + policySetName);
        }
        Map<String, Boolean> actionValues = new HashMap<>();
        Map<String, Set<String>> attributes = new HashMap<>();
        for (Map.Entry<String, Entitlement> policy : policies) {
            if (resource.matches(toRegex(policy.getKey()))) {
                policy.getValue().getActionValues().forEach((action, value) -> actionValues.merge(action, value, Boolean::logicalAnd));
                policy.getValue().getAttributes().forEach((name, values) ->
                        attributes.computeIfAbsent(name, key -> new LinkedHashSet<>()).addAll(values));
            }
        }
        return List.of(new Entitlement(actionValues, attributes));
    }

    private static String toRegex(String resourcePattern) {
        return Arrays.stream(resourcePattern.split("\\*", -1)).map(Pattern::quote).collect(Collectors.joining(".*"));
    }
}
