// A stand-in for AM, the access-management server: not AM itself.
package com.sun.identity.shared.locale;

public class L10NMessageImpl extends Exception {

    public L10NMessageImpl(String message) {
        super(message);
    }
}
