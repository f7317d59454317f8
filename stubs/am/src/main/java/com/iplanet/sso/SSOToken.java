// A stand-in for AM, the access-management server: not AM itself.
package com.iplanet.sso;

import java.security.Principal;

/** A user's session: its id, its user and the level at which the user signed in. */
public final class SSOToken {
    private final String tokenId;
    private final String username;
    private final int authLevel;

    /**
     * AM's SSOToken is an interface; this stub is a final class.
     */
    SSOToken(String tokenId, String username, int authLevel) {
        this.tokenId = tokenId;
        this.username = username;
        this.authLevel = authLevel;
    }

    public String getTokenId() {
        return tokenId;
    }

    public Principal getPrincipal() {
        return () -> username;
    }

    public int getAuthLevel() {
        return authLevel;
    }
}
