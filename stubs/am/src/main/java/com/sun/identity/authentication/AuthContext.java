// A stand-in for AM, the access-management server: not AM itself.
package com.sun.identity.authentication;

import com.iplanet.sso.SSOToken;
import com.iplanet.sso.SSOTokenManager;
import com.sun.identity.authentication.spi.AuthLoginException;
import com.sun.identity.shared.locale.L10NMessageImpl;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;

import uk.gov.melmenex.reform.idam.stubs.am.AmConsole;

/**
 * One login. The stand-in has one module, "DataStore", which asks for a username and a password and checks them
 * against the users added through {@link AmConsole}, whatever the realm.
 */
public class AuthContext {
    private static final String DATA_STORE_MODULE = "DataStore";

    /** How a login names what it logs in with. */
    public enum IndexType { MODULE_INSTANCE }

    /** Where a login stands. */
    public enum Status { IN_PROGRESS, SUCCESS, FAILED }

    private Status status;
    private SSOToken ssoToken;

    public AuthContext(String orgName) {
    }

    public void login(IndexType indexType, String indexName) throws AuthLoginException {
        if (indexType != IndexType.MODULE_INSTANCE || !DATA_STORE_MODULE.equals(indexName)) {
            throw new AuthLoginException("No authentication module " + indexName);
        }
        status = Status.IN_PROGRESS;
    }

    public boolean hasMoreRequirements() {
        return status == Status.IN_PROGRESS;
    }

    public Callback[] getRequirements() {
        return new Callback[] {new NameCallback("User Name"), new PasswordCallback("Password", false)};
    }

    public void submitRequirements(Callback[] callbacks) {
        String username = ((NameCallback) callbacks[0]).getName();
        char[] password = ((PasswordCallback) callbacks[1]).getPassword();
        if (password != null && AmConsole.hasPassword(username, new String(password))) {
            ssoToken = SSOTokenManager.getInstance().createSSOToken(username, 0);
            status = Status.SUCCESS;
        } else {
            status = Status.FAILED;
        }
    }

    public Status getStatus() {
        return status;
    }

    public SSOToken getSSOToken() throws L10NMessageImpl {
        if (ssoToken == null) {
            throw new L10NMessageImpl("The login has not succeeded");
        }
        return ssoToken;
    }
}
