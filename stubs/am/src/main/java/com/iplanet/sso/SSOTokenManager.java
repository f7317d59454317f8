// A stand-in for AM, the access-management server: not AM itself.
package com.iplanet.sso;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** The host's sessions, kept in memory. */
public final class SSOTokenManager {
    private static final SSOTokenManager INSTANCE = new SSOTokenManager();

    /**
     * Sessions here never expire, unlike AM's, which time out.
     */
    private final Map<String, SSOToken> sessions = new ConcurrentHashMap<>();

    private SSOTokenManager() {
    }

    public static SSOTokenManager getInstance() {
        return INSTANCE;
    }

    /** Opens a session for a user: a login opens one at level 0, a second factor one at a higher level. */
    public SSOToken createSSOToken(String username, int authLevel) {
        SSOToken token = new SSOToken(UUID.randomUUID().toString(), username, authLevel);
        sessions.put(token.getTokenId(), token);
        return token;
    }

    public SSOToken retrieveValidTokenWithoutResettingIdleTime(String tokenId) throws SSOException {
        SSOToken token = sessions.get(tokenId);
        if (token == null) {
            throw new SSOException("No valid session has the id " + tokenId);
        }
        return token;
    }

    public void destroyToken(SSOToken token) throws SSOException {
        sessions.remove(token.getTokenId());
    }
}
