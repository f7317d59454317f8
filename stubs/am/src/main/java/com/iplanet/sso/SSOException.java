// A stand-in for AM, the access-management server: not AM itself.
package com.iplanet.sso;

public class SSOException extends Exception {

    public SSOException(String message) {
        super(message);
    }
}
