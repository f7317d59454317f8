// A stand-in for AM, the access-management server: not AM itself.
package org.forgerock.openam.auth.node.api;

import com.google.common.collect.ListMultimap;

import org.forgerock.json.JsonValue;

/** The states that a tree carries from node to node, and the HTTP request that it is processing. */
public final class TreeContext {
    public final JsonValue sharedState;
    public final JsonValue transientState;
    public final Request request;

    public TreeContext(JsonValue sharedState, JsonValue transientState, ListMultimap<String, String> headers) {
        this.sharedState = sharedState;
        this.transientState = transientState;
        this.request = new Request(headers);
    }

    /** The request's headers: each name with its values, in the order that they came. */
    public static final class Request {
        public final ListMultimap<String, String> headers;

        private Request(ListMultimap<String, String> headers) {
            this.headers = headers;
        }
    }
}
