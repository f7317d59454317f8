// A stand-in for AM, the access-management server: not AM itself.
package com.sun.identity.entitlement;

public class EntitlementException extends Exception {

    public EntitlementException(String message) {
        super(message);
    }
}
