// A stand-in for AM, the access-management server: not AM itself.
package org.forgerock.openam.auth.node.api;

import java.util.List;

import org.forgerock.json.JsonValue;
import org.forgerock.util.i18n.PreferredLocales;

/** Lists the outcomes that a node can leave by. */
public interface OutcomeProvider {

    List<Outcome> getOutcomes(PreferredLocales locales, JsonValue nodeAttributes);

    /** One way out of a node: the id that Action.goTo names, and a name to show. */
    final class Outcome {
        public final String id;
        public final String displayName;

        public Outcome(String id, String displayName) {
            this.id = id;
            this.displayName = displayName;
        }
    }
}
