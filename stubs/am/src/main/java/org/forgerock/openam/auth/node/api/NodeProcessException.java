// A stand-in for AM, the access-management server: not AM itself.
package org.forgerock.openam.auth.node.api;

public class NodeProcessException extends Exception {

    public NodeProcessException(String message) {
        super(message);
    }

    public NodeProcessException(Throwable cause) {
        super(cause);
    }
}
