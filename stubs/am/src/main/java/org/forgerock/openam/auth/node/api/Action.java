// A stand-in for AM, the access-management server: not AM itself.
package org.forgerock.openam.auth.node.api;

import org.forgerock.json.JsonValue;

/** What a node returns: the outcome to leave by, and the states that replace the tree's, or null to keep them. */
public final class Action {
    /**
     * An action here carries no callbacks or session properties, unlike AM's.
     */
    public final String outcome;
    public final JsonValue sharedState;
    public final JsonValue transientState;

    private Action(ActionBuilder builder) {
        this.outcome = builder.outcome;
        this.sharedState = builder.sharedState;
        this.transientState = builder.transientState;
    }

    public static ActionBuilder goTo(String outcome) {
        return new ActionBuilder(outcome);
    }

    /** Builds an {@link Action}. */
    public static final class ActionBuilder {
        private final String outcome;
        private JsonValue sharedState;
        private JsonValue transientState;

        private ActionBuilder(String outcome) {
            this.outcome = outcome;
        }

        public ActionBuilder replaceSharedState(JsonValue sharedState) {
            this.sharedState = sharedState;
            return this;
        }

        public ActionBuilder replaceTransientState(JsonValue transientState) {
            this.transientState = transientState;
            return this;
        }

        public Action build() {
            return new Action(this);
        }
    }
}
