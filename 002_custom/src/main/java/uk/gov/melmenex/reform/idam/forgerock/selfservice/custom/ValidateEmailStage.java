/*
 * Wraps the platform's email verification stage to add an optional duplicate-registration check
 * and to pass the user's names to the email service. Before delegating, each request runs
 * userAlreadyActive, which queries the identity service for users whose userName equals the "mail"
 * state value when the config flag is on. If a user is found, the stage stops the flow. Otherwise
 * it converts the config into a VerifyEmailAccountConfig with a per-request copy of the email
 * parameters, adds the names and hands off to the wrapped stage. When the stage tag is
 * "validateCode", advance instead compares the submitted code with the "code" held in state.
 */
package uk.gov.melmenex.reform.idam.forgerock.selfservice.custom;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.logging.Logger;

import javax.inject.Inject;

import org.forgerock.json.JsonPointer;
import org.forgerock.json.JsonValue;
import org.forgerock.json.resource.BadRequestException;
import org.forgerock.json.resource.Connection;
import org.forgerock.json.resource.ConnectionFactory;
import org.forgerock.json.resource.QueryRequest;
import org.forgerock.json.resource.Requests;
import org.forgerock.json.resource.ResourceException;
import org.forgerock.selfservice.core.ProcessContext;
import org.forgerock.selfservice.core.ProgressStage;
import org.forgerock.selfservice.core.StageResponse;
import org.forgerock.selfservice.core.annotations.SelfService;
import org.forgerock.selfservice.core.util.RequirementsBuilder;
import org.forgerock.selfservice.stages.email.EmailVerificationWhitelist;
import org.forgerock.selfservice.stages.email.VerifyEmailAccountConfig;
import org.forgerock.selfservice.stages.email.VerifyEmailAccountStage;
import org.forgerock.selfservice.stages.utils.StageUtils;
import org.forgerock.services.context.Context;
import org.forgerock.util.Strings;
import org.forgerock.util.query.QueryFilter;

public class ValidateEmailStage implements ProgressStage<ValidateEmailConfig> {
    private static final Logger LOG = Logger.getLogger(ValidateEmailStage.class.getName());
    /**
     * A stage tag equal to this value makes advance check the code itself instead of delegating.
     */
    private static final String VALIDATE_CODE_TAG = "validateCode";
    /**
     * Serves three roles: the requirements type, the required property name, and the
     * BadRequestException message.
     */
    private static final String USER_ALREADY_ACTIVE = "USER_ALREADY_ACTIVE";

    private final ConnectionFactory connectionFactory;
    /**
     * The platform stage that this class delegates to. It is built once in the constructor from
     * the same injected collaborators.
     */
    private final VerifyEmailAccountStage verifyEmailAccountStage;

    @Inject
    public ValidateEmailStage(final @SelfService ConnectionFactory connectionFactory,
                                final @SelfService EmailVerificationWhitelist whitelist,
                                final @SelfService ExecutorService executorService) {
        this.connectionFactory = connectionFactory;
        this.verifyEmailAccountStage = new VerifyEmailAccountStage(connectionFactory, whitelist, executorService);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public JsonValue gatherInitialRequirements(final ProcessContext context, final ValidateEmailConfig config)
            throws ResourceException {

        // When a matching user exists, only the USER_ALREADY_ACTIVE requirement is returned and
        // the wrapped stage is never called.
        if (userAlreadyActive(context, config)) {
            return RequirementsBuilder.newInstance(USER_ALREADY_ACTIVE)
                    .addRequireProperty(USER_ALREADY_ACTIVE, "User already active")
                    .build();
        }

        // transform runs first, so the names go into a fresh copy of the parameters and the
        // config's own map stays unchanged across requests.
        return verifyEmailAccountStage.gatherInitialRequirements(context, withUserNames(context, transform(config)));
    }

    private VerifyEmailAccountConfig withUserNames(ProcessContext context, VerifyEmailAccountConfig verifyEmailAccountConfig) {
        // Pass the user's names on to the email service
        JsonValue givenName = context.getState("user/givenName");
        JsonValue sn  = context.getState("user/sn");

        // A name is added only when it is present in state, to this request's copy of the parameters.
        if (givenName != null) {
            // put replaces any configured parameter that already uses the same key.
            verifyEmailAccountConfig.getEmailServiceParameters().put("userGivenName", givenName.asString());
        }

        if (sn != null) {
            verifyEmailAccountConfig.getEmailServiceParameters().put("userSn", sn.asString());

        }
        return verifyEmailAccountConfig;
    }

    private boolean userAlreadyActive(ProcessContext context, ValidateEmailConfig config) throws ResourceException {
        // The flag must be non-null, because unboxing a null Boolean here throws
        // NullPointerException.
        boolean checkIfUserIsAlreadyActive = config.getEnableDuplicateUserRegistrationCheck();
        String email = StageUtils.retrieveStateFieldAsString(context, "mail");
        // Thanks to short-circuit evaluation, findUser runs only when the flag is true, so no
        // identity query is made otherwise.
        return checkIfUserIsAlreadyActive && findUser(email, context, config).isPresent();
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public StageResponse advance(final ProcessContext context, final ValidateEmailConfig config)
            throws ResourceException {

        // For example, a request tagged "validateCode" goes to validateCode, and any other tag,
        // including none, goes to the wrapped stage.
        if (VALIDATE_CODE_TAG.equals(context.getStageTag())) {
            return validateCode(context, config);
        }

        return verifyEmailAccountStage.advance(context, withUserNames(context, transform(config)));
    }

    private StageResponse validateCode(ProcessContext context, ValidateEmailConfig config)
            throws ResourceException
    {
        // The duplicate check is repeated when the code is submitted, so a user who has become
        // registered by then is rejected before the code is compared.
        if (userAlreadyActive(context, config)){
            throw new BadRequestException(USER_ALREADY_ACTIVE);
        }

        final String originalCode = context.getState("code").asString();
        final String submittedCode = context.getInput().get("code").asString();
        // A missing or empty code gets its own error message before any comparison is made.
        if (Strings.isNullOrEmpty(submittedCode)) {
            throw new BadRequestException("Input code is missing");
        }
        // The comparison is exact and case-sensitive, so "AB12" does not match "ab12".
        if (!originalCode.equals(submittedCode)) {
            throw new BadRequestException("Invalid code");
        }

        return StageResponse.newBuilder().build();
    }

    private Optional<JsonValue> findUser(String email, ProcessContext context, ValidateEmailConfig config) throws ResourceException
    {
        QueryRequest request = Requests.newQueryRequest(config.getIdentityServiceUrl())
                .setQueryFilter(QueryFilter.equalTo(new JsonPointer("userName"), email));
        Context requestContext = context.getRequestContext();

        final List<JsonValue> users = new ArrayList<>();
        // try-with-resources closes the connection once the query completes or throws. The handler
        // returns true so that every matching result is collected.
        try (Connection connection = connectionFactory.getConnection()) {
            connection.query(requestContext, request, resourceResponse -> {
                users.add(resourceResponse.getContent());
                return true;
            });
        }

        LOG.info(String.format("IDAM ValidateEmailStage#findUser: self-registration duplicate email check: %s active users already registered with email: %s", users.size(), email));
        // Callers only test whether a result is present, so only the first match is returned.
        return users.isEmpty() ? Optional.empty() : Optional.of(users.get(0));
    }

    /**
     * Copies only the fields the base stage knows, with a copy of the email service parameters for
     * this request. The duplicate check flag, identityServiceUrl, userGivenName and userSn are not
     * passed on.
     */
    private VerifyEmailAccountConfig transform(ValidateEmailConfig config) {
        return new VerifyEmailAccountConfig()
                .setEmailServiceUrl(config.getEmailServiceUrl())
                .setEmailServiceParameters(new LinkedHashMap<>(config.getEmailServiceParameters()))
                .setSubjectTranslations(config.getSubjectTranslations())
                .setFrom(config.getFrom())
                .setMessageTranslations(config.getMessageTranslations())
                .setMimeType(config.getMimeType())
                .setVerificationLink(config.getVerificationLink())
                .setVerificationLinkToken(config.getVerificationLinkToken())
                .setIdentityEmailField(config.getIdentityEmailField());
    }
}
