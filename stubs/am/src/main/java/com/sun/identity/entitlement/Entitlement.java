// A stand-in for AM, the access-management server: not AM itself.
package com.sun.identity.entitlement;

import java.util.Map;
import java.util.Set;

/** What policies give for a resource: a value for each action (false denies it) and attributes. */
public class Entitlement {
    private final Map<String, Boolean> actionValues;
    private final Map<String, Set<String>> attributes;

    public Entitlement(Map<String, Boolean> actionValues, Map<String, Set<String>> attributes) {
        this.actionValues = actionValues;
        this.attributes = attributes;
    }

    public Map<String, Boolean> getActionValues() {
        return actionValues;
    }

    public Map<String, Set<String>> getAttributes() {
        return attributes;
    }

    @Override
    public String toString() {
        return "Entitlement{actionValues=" + actionValues + ", attributes=" + attributes + "}";
    }
}
