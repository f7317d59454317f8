/*
 * Logs a user in with a username and password by driving the platform's callback-based
 * authentication context to completion. createNewAuthContext opens a context for the organisation
 * and starts a login against the named module instance. login then answers each round of name and
 * password callbacks until none remain, and returns the session token only on success. The context
 * passed to login must come from createNewAuthContext, as FRUtils does.
 */
package uk.gov.melmenex.reform.idam.authtree.common;

import com.iplanet.sso.SSOToken;
import com.sun.identity.authentication.AuthContext;
import com.sun.identity.authentication.spi.AuthLoginException;
import com.sun.identity.shared.locale.L10NMessageImpl;

import javax.annotation.Nonnull;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

import org.forgerock.openam.auth.node.api.NodeProcessException;

public class Login {

    /**
     * Used as the module instance name when the login starts.
     */
    private final String loginIndexName;

    /**
     * Passed to the AuthContext constructor, so it selects the organisation or realm path that the
     * login runs in.
     */
    private final String orgName;

    public Login(@Nonnull String loginIndexName, @Nonnull String orgName) {
        this.loginIndexName = loginIndexName;
        this.orgName = orgName;
    }

    @Nonnull
    public AuthContext createNewAuthContext() throws AuthLoginException {
        AuthContext loginContext = new AuthContext(orgName);

        loginContext.login(AuthContext.IndexType.MODULE_INSTANCE, loginIndexName);

        return loginContext;
    }

    protected void addLoginCallbackMessage(@Nonnull Callback[] callbacks,
                                           @Nonnull String username,
                                           @Nonnull String password) throws UnsupportedCallbackException {
        // Fills the callbacks in place. Any type other than name or password stops the whole
        // round, and login turns that into a NodeProcessException.
        for (Callback callback: callbacks) {
            if (callback instanceof NameCallback) {
                NameCallback nameCallback = (NameCallback) callback;
                nameCallback.setName(username);
            } else if (callback instanceof PasswordCallback) {
                PasswordCallback passwordCallback = (PasswordCallback) callback;
                passwordCallback.setPassword(password.toCharArray());

            } else {
                throw new UnsupportedCallbackException(callback);
            }
        }
    }

    /**
     * This method logs in using the passed credentials as a data store-based login callback.
     *
     * @param loginContext an {@link AuthContext}
     * @param username the username
     * @param password the password
     * @return a reference to the {@link SSOToken} if the login has succeeded
     * @throws NodeProcessException if there is an explicit error
     */
    @Nonnull
    public SSOToken login(@Nonnull AuthContext loginContext,
                          @Nonnull String username,
                          @Nonnull String password) throws NodeProcessException {
        try {
            // Each pass fetches one round of callbacks and submits it. A null array is not
            // submitted, and the loop asks again.
            while (loginContext.hasMoreRequirements()) {
                Callback[] callbacks = loginContext.getRequirements();
                if (callbacks != null) {
                    addLoginCallbackMessage(callbacks, username, password);
                    loginContext.submitRequirements(callbacks);
                }
            }
            // Any status other than SUCCESS, such as a failed login, falls through to the
            // exception below.
            if (loginContext.getStatus() == AuthContext.Status.SUCCESS) {
                return loginContext.getSSOToken();
            }
        } catch (L10NMessageImpl | UnsupportedCallbackException e) {
            // L10NMessageImpl also covers AuthLoginException, so platform login errors are wrapped
            // here too.
            throw new NodeProcessException(e);
        }

        throw new NodeProcessException("Failed to login the user, status is " + loginContext.getStatus());
    }

}
