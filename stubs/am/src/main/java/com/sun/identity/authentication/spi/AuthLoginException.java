// A stand-in for AM, the access-management server: not AM itself.
package com.sun.identity.authentication.spi;

import com.sun.identity.shared.locale.L10NMessageImpl;

public class AuthLoginException extends L10NMessageImpl {

    public AuthLoginException(String message) {
        super(message);
    }
}
