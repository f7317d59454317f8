// A stand-in for IDM, the identity-management server: not IDM itself.
package org.forgerock.selfservice.stages.utils;

import org.forgerock.json.JsonValue;
import org.forgerock.selfservice.core.ProcessContext;

public final class StageUtils {

    private StageUtils() {
    }

    /** The state field as a string, or null when the state has no such field. */
    public static String retrieveStateFieldAsString(ProcessContext context, String field) {
        JsonValue value = context.getState(field);
        return value == null ? null : value.asString();
    }
}
