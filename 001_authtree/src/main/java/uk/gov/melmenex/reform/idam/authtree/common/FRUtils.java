package uk.gov.melmenex.reform.idam.authtree.common;

import com.iplanet.sso.SSOException;
import com.iplanet.sso.SSOToken;
import com.iplanet.sso.SSOTokenManager;
import com.sun.identity.authentication.spi.AuthLoginException;
import com.sun.identity.entitlement.Evaluator;
import com.sun.identity.entitlement.opensso.SubjectUtils;

import java.util.List;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.security.auth.Subject;

import org.apache.commons.lang.StringUtils;
import org.forgerock.json.JsonValue;
import org.forgerock.openam.auth.node.api.Action;
import org.forgerock.openam.auth.node.api.NodeProcessException;
import org.forgerock.openam.auth.node.api.TreeContext;
import org.forgerock.openam.core.realms.Realm;

import static uk.gov.melmenex.reform.idam.authtree.common.Constants.*;

@SuppressWarnings("WeakerAccess")
public class FRUtils {

    /**
     * Throws SSOException when the token is no longer valid.
     */
    @Nonnull
    public String getUsernameFromToken(@Nonnull SSOToken ssoToken) throws SSOException {
        return ssoToken.getPrincipal().getName();
    }

    @Nonnull
    public Subject getSubjectFromSSOToken(@Nonnull SSOToken ssoToken) {
        return SubjectUtils.createSubject(ssoToken);
    }

    @Nonnull
    public SSOTokenManager getTokenManager() throws SSOException {
        return SSOTokenManager.getInstance();
    }

    /**
     * This method uses the {@link Login} class to log in the user.
     *
     * @param username the username
     * @param password the password
     * @param realm the realm to use in the login method
     *
     * @return a reference to the user token
     */
    @Nonnull
    public SSOToken getUserToken(@Nonnull String username, @Nonnull String password,
                                 @Nonnull Realm realm) throws AuthLoginException, NodeProcessException {
        // Authenticates through the module instance named by LOGIN_INDEX_NAME in the given realm.
        Login login = new Login(LOGIN_INDEX_NAME, realm.asPath());
        return login.login(login.createNewAuthContext(), username, password);
    }

    @Nonnull
    public SSOToken getUserToken(@Nonnull String tokenId) throws SSOException {
        // Looking the session up does not reset its idle timer, so an evaluation never extends the
        // caller's session.
        return getTokenManager().retrieveValidTokenWithoutResettingIdleTime(tokenId);
    }

    @Nonnull
    public Optional<String> extractValueFromContext(@Nonnull String key,
                                                     @Nonnull TreeContext context, boolean fromTransientState) {
        // Reads shared state unless fromTransientState is set. Passwords are read from transient
        // state.
        JsonValue jsonValue = (fromTransientState ? context.transientState : context.sharedState).get(key);
        // A missing key and a null value both give an empty Optional.
        return Optional.ofNullable(jsonValue == null ? null : jsonValue.asString());
    }

    @Nonnull
    public Optional<String> extractValueFromContext(@Nonnull String key, @Nonnull TreeContext context) {
        return extractValueFromContext(key, context, false);
    }

    @Nonnull
    public Evaluator createPolicyEvaluator(@Nonnull String policySetName) {
        // The super-admin subject only runs the evaluation. The user being judged is passed
        // separately to evaluate.
        return new Evaluator(SubjectUtils.createSuperAdminSubject(), policySetName);
    }

    /**
     * Sometimes, headers are allowed to be put into the request multiple times.
     * This method ensures the first header, if it's required, will always be available.
     *
     * @param headerName header name
     * @param context context for the current stage of processing
     * @return the first header
     */
    @Nonnull
    public String requireFirstHttpHeader(@Nonnull String headerName,
                                          @Nonnull TreeContext context) throws NodeProcessException {
        List<String> headers = context.request.headers.get(headerName);
        // Only the first value is checked. A blank first value fails even if a later value is
        // filled.
        if (headers == null || headers.isEmpty() || StringUtils.isBlank(headers.get(0))) {
            throw new NodeProcessException("Required header " + headerName
                    + " not found in the request or it was blank.");
        }
        return headers.get(0);
    }

    /**
     * A convenience method to avoid unnecessary checks if required shared state and transient state
     * remain the same.
     */
    public Action goTo(@Nonnull Enum<?> outcome) {
        return goTo(outcome, null, null);
    }

    /**
     * A null state leaves the tree's current state as it is, not empty.
     */
    public Action goTo(@Nonnull Enum<?> outcome, @Nullable JsonValue newSharedState,
                        @Nullable JsonValue newTransientState) {
        Action.ActionBuilder builder = Action.goTo(outcome.name());

        if (newSharedState != null) {
            builder.replaceSharedState(newSharedState);
        }

        if (newTransientState != null) {
            builder.replaceTransientState(newTransientState);
        }

        return builder.build();
    }

}
