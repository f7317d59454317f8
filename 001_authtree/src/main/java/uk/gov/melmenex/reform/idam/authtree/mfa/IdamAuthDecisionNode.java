package uk.gov.melmenex.reform.idam.authtree.mfa;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.inject.assistedinject.Assisted;
import com.iplanet.sso.SSOException;
import com.iplanet.sso.SSOToken;
import com.sun.identity.entitlement.Entitlement;
import com.sun.identity.entitlement.EntitlementException;
import com.sun.identity.entitlement.Evaluator;

import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.security.auth.Subject;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.forgerock.json.JsonValue;
import org.forgerock.openam.auth.node.api.Action;
import org.forgerock.openam.auth.node.api.Node;
import org.forgerock.openam.auth.node.api.NodeProcessException;
import org.forgerock.openam.auth.node.api.TreeContext;
import org.forgerock.openam.core.realms.Realm;
import org.forgerock.openam.utils.Time;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import uk.gov.melmenex.reform.idam.authtree.common.FRUtils;
import uk.gov.melmenex.reform.idam.authtree.git.GVersionUtil;
import uk.gov.melmenex.reform.idam.authtree.mfa.outcome.IDAMAuthDecisionOutcomeProvider;
import uk.gov.melmenex.reform.idam.authtree.mfa.outcome.Outcome;

import static java.lang.Boolean.FALSE;
import static uk.gov.melmenex.reform.idam.authtree.common.Constants.*;
import static uk.gov.melmenex.reform.idam.authtree.mfa.outcome.Outcome.ALLOW;
import static uk.gov.melmenex.reform.idam.authtree.mfa.outcome.Outcome.BLOCK;
import static uk.gov.melmenex.reform.idam.authtree.mfa.outcome.Outcome.ERROR;
import static uk.gov.melmenex.reform.idam.authtree.mfa.outcome.Outcome.MFA_REQUIRED;
import static uk.gov.melmenex.reform.idam.authtree.mfa.outcome.Outcome.MFA_REQUIRED_WELSH;
import static uk.gov.melmenex.reform.idam.authtree.mfa.outcome.Outcome.MISSING_CREDENTIALS;
import static uk.gov.melmenex.reform.idam.authtree.mfa.outcome.Outcome.STEP_UP;

/**
 * An authentication node that expects the client application to provide the necessary HTTP headers with each request.
 *
 * REQUEST:
 * <ul>
 * <li>X-Origin-IP header field containing the source IP</li>
 * <li>X-Redirect-URI header field containing the resource URI to evaluate the policies against</li>
 * <li>optionally, a session token header (see <code>ssoTokenHeaderName</code>) identifying an existing session</li>
 * </ul>
 *
 * BEHAVIOR:
 * <ul>
 * <li>If a session token is supplied, it is used; otherwise the username/password from the shared/transient
 * state are used to log in</li>
 * <li>If the username/password is not present, set the outcome to "MISSING_CREDENTIALS"</li>
 * <li>If the user is already authenticated at a higher auth level, set the outcome to "ALLOW"</li>
 * <li>Otherwise, evaluate the configured policy set for the user, resource and origin IP;</li>
 * <li>Blocking actions result in "BLOCK"; if <code>bypassMfa</code> is set to true, set the outcome to "ALLOW"</li>
 * <li>The presence of <code>mfaRequired=true</code> (and absence of <code>mfaExempt=true</code>) in the policy
 * response determines whether the user should be prompted for an OTP.</li>
 * </ul>
 */
@Node.Metadata(outcomeProvider = IDAMAuthDecisionOutcomeProvider.class,
        configClass = Config.class)
public class IdamAuthDecisionNode implements Node {

    /**
     * Logs to the "amAuth" logger, not to a logger named after the class.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger("amAuth");

    private final Realm realm;
    private final Config config;

    /**
     * Not final so that tests can replace it through setFrUtils.
     */
    private FRUtils frUtils = new FRUtils();

    static {
        // Runs once per class load and writes to standard output, not to the logger.
        System.out.println(IdamAuthDecisionNode.class.getSimpleName() + " git build information:\n"
                + GVersionUtil.getGitInfo());
    }

    @Inject
    public IdamAuthDecisionNode(@Assisted Config config, @Assisted Realm realm) {
        this.realm = realm;
        this.config = config;
    }

    @Override
    public Action process(@Nonnull TreeContext context) {
        // Read again in finally to log the processing time at debug level.
        long startTime = Time.currentTimeMillis();
        SSOToken loginToken = null;
        try {
            LOGGER.info("IDAM Auth node started");
            // The username comes from shared state. The password comes from transient state in the
            // next step.
            Optional<String> username = frUtils.extractValueFromContext("username", context);

            Optional<String> password = frUtils.extractValueFromContext("password", context, true);

            // Only the first value of the session header is used. A blank value counts as absent.
            List<String> tokenIdValues = context.request.headers.get(config.ssoTokenHeaderName());
            Optional<String> tokenId = Optional.ofNullable(
                    CollectionUtils.isEmpty(tokenIdValues) ? null : tokenIdValues.get(0)
            );

            // Works on a copy, so the context's shared state changes only when an outcome carries
            // this copy.
            JsonValue newSharedState = context.sharedState.copy();

            SSOToken userToken;
            boolean useSessionToken = tokenId.isPresent() && StringUtils.isNotBlank(tokenId.get());

            // An existing session takes precedence over credentials. Its username and auth level
            // are recorded for later nodes.
            if (useSessionToken) {
                userToken = frUtils.getUserToken(tokenId.get());
                newSharedState.put("username", frUtils.getUsernameFromToken(userToken));
                newSharedState.put("authLevel", userToken.getAuthLevel());
                LOGGER.info("SSOToken obtained from token id.");
            } else if (!username.isPresent() || !password.isPresent()) {
                return frUtils.goTo(MISSING_CREDENTIALS, newSharedState, null);

            } else {
                // Also kept in loginToken, so that finally destroys only the session created here
                // and never the caller's.
                userToken = loginToken = frUtils.getUserToken(username.get(), password.get(), realm);
                LOGGER.info("SSOToken obtained from username/password.");

            }

            // Any auth level above 0 counts as already past MFA. Redirect and origin headers are
            // then not required.
            if (userToken.getAuthLevel() > 0) {
                LOGGER.info("User already authenticated using MFA.");
                return frUtils.goTo(ALLOW, newSharedState, null);
            }

            // A missing or blank header throws, and the catch turns that into ERROR.
            String resource = frUtils.requireFirstHttpHeader(REDIRECT_URI_HEADER, context);
            String originIp = frUtils.requireFirstHttpHeader(ORIGIN_IP_HEADER, context);

            List<Entitlement> entitlements = evaluateMfaPolicySet(userToken, realm.asPath(), resource, originIp);

            LOGGER.info("Policy evaluation results={}", entitlements);

            // Only the first entitlement is used. An empty result throws, and the catch turns that
            // into ERROR.
            Outcome mfaOutcome = calculateMfaOutcome(entitlements.get(0), context);

            // A session caller needing MFA is sent to STEP_UP. No shared state is replaced, so the
            // username and auth level put into the copy are not kept.
            if (useSessionToken && (mfaOutcome == Outcome.MFA_REQUIRED || mfaOutcome == Outcome.MFA_REQUIRED_WELSH)) {
                LOGGER.info("StepUp Authentication - no OTP required");
                return frUtils.goTo(STEP_UP);

            } else {
                return frUtils.goTo(mfaOutcome, newSharedState, null);
            }


        } catch (Exception e) {
            LOGGER.error("Error processing IDAM Auth node", e);
            return frUtils.goTo(ERROR);

        } finally {
            // The session opened by the login serves only this evaluation, so it ends here.
            try {
                if (loginToken != null) {
                    frUtils.getTokenManager().destroyToken(loginToken);
                }
            } catch (SSOException e) {
                LOGGER.warn("Could not destroy the session opened by the login", e);
            }
            // The check keeps the duration from being computed when debug logging is off.
            if (LOGGER.isDebugEnabled()) {
                long duration = Time.currentTimeMillis() - startTime;
                LOGGER.debug("Node processing time: {}", Duration.of(duration, ChronoUnit.MILLIS));
            }
        }
    }

    /**
     * Evaluates the configured MFA policy set for the user.
     *
     * @param userToken an SSO token used for authentication
     * @param realm the realm to look up the rules in
     * @param resource the resource URI
     * @param originIp the IP address
     * @return a list of matching {@link Entitlement}s
     * @throws EntitlementException if there is an explicit error
     * @throws SSOException if there is an explicit error
     */
    @Nonnull
    protected List<Entitlement> evaluateMfaPolicySet(@Nonnull SSOToken userToken,
                                                     @Nonnull String realm,
                                                     @Nonnull String resource,
                                                     @Nonnull String originIp)
            throws EntitlementException, SSOException {

        LOGGER.debug("Creating an Evaluator for policy set {}", config.mfaPolicySetName());
        Evaluator evaluator = frUtils.createPolicyEvaluator(config.mfaPolicySetName());

        // The origin IP is the only environment entry, under "requestIp".
        Map<String, Set<String>> environment = ImmutableMap.of(
                "requestIp", ImmutableSet.of(originIp)
        );

        Subject userSubject = frUtils.getSubjectFromSSOToken(userToken);

        LOGGER.info("Evaluating policies for user={}, resource={}, environment={}, realm={}",
                frUtils.getUsernameFromToken(userToken),
                resource,
                environment,
                realm);


        // The final false asks for this resource alone, not its subtree.
        return evaluator.evaluate(
                realm,
                userSubject,
                resource,
                environment,
                false
        );
    }


    /**
     * This method assumes only one policy per set.
     *
     * @param entitlement an instance of {@link Entitlement}
     * @param context the context to extract the headers from
     * @return an outcome of the {@link IdamAuthDecisionNode}
     * @throws NodeProcessException if more than one Accept-Language header value is present
     */
    @Nonnull
    protected Outcome calculateMfaOutcome(@Nonnull Entitlement entitlement,
                                           @Nonnull TreeContext context) throws NodeProcessException {

        // Any action whose value is FALSE counts as blocking.
        boolean hasBlockingActions = entitlement.getActionValues()
                .entrySet().stream()
                .anyMatch(entry -> FALSE.equals(entry.getValue()));

        // Blocking is checked before bypass, so bypassMfa never lets a denied request through.
        if (hasBlockingActions) {
            LOGGER.info("Non-MFA blocking actions present.");
            return BLOCK;
        }

        if (config.bypassMfa()) {
            LOGGER.warn("MFA check bypassed by configuration.");
            return ALLOW;
        }

        // A null attribute map is treated as empty, which ends in ALLOW below.
        Map<String, Set<String>> entitlementAttributes = Optional.ofNullable(entitlement.getAttributes())
                .orElse(new HashMap<>());

        if (!hasAttributeSet(MFA_REQUIRED_POLICY_ATTRIBUTE, entitlementAttributes)) {
            LOGGER.info("The application does not require MFA ({} is not set).", MFA_REQUIRED_POLICY_ATTRIBUTE);
            return ALLOW;
        }

        // Organisation-level exemption is not evaluated yet
        boolean userOrgIsExemptFromMFA = false;

        if (userOrgIsExemptFromMFA) {
            LOGGER.info("The user organisation is exempt from MFA.");
            return ALLOW;
        }

        // An exemption overrides mfaRequired. It is checked only after mfaRequired has been found
        // set.
        if (hasAttributeSet(MFA_EXEMPT_POLICY_ATTRIBUTE, entitlementAttributes)) {
            LOGGER.info("The user is exempt from MFA ({} is set) based on role(s)/identity.",
                    MFA_EXEMPT_POLICY_ATTRIBUTE);
            return ALLOW;
        }

        List<String> languageHeaders = context.request.headers.get("Accept-Language");

        LOGGER.debug("Language headers={}", languageHeaders);

        return getLocalizedMfaOutcome(languageHeaders);
    }

    /**
     * Only the first value the set yields is compared. Anything other than "true", in any case,
     * counts as unset.
     */
    private boolean hasAttributeSet(@Nonnull String attributeName,
                                    @Nonnull Map<String, Set<String>> entitlementAttributes) {
        Set<String> attributes = entitlementAttributes.get(attributeName);

        return !CollectionUtils.isEmpty(attributes) && "true".equalsIgnoreCase(attributes.iterator().next());
    }

    /**
     * Returns the correct language outcome based on the supplied locale.
     *
     * @param languageHeaders all language headers as supplied in the request
     * @return the correct version of the MFA REQUIRED outcome
     */
    @Nonnull
    protected static Outcome getLocalizedMfaOutcome(@Nullable List<String> languageHeaders) throws NodeProcessException {
        // A null or empty list falls through to English.
        if (languageHeaders != null) {
            // Two or more values throw, and process turns that into ERROR.
            if (languageHeaders.size() > 1) {
                throw new NodeProcessException(
                        "The node currently supports only one Accept-Language header value."
                );
            }
            if (languageHeaders.size() == 1) {
                String preferredLocale = languageHeaders.get(0);
                // Only an exact "cy", in any case, selects Welsh. "cy-GB" or "cy,en;q=0.5" gives
                // English.
                if ("cy".equalsIgnoreCase(preferredLocale)) {
                    return MFA_REQUIRED_WELSH;
                }
            }
        }
        // English is the default
        return MFA_REQUIRED;
    }

    @VisibleForTesting
    protected void setFrUtils(@Nonnull FRUtils frUtils) {
        this.frUtils = frUtils;
    }

}
