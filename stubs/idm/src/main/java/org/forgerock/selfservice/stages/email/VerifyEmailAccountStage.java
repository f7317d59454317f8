// A stand-in for IDM, the identity-management server: not IDM itself.
package org.forgerock.selfservice.stages.email;

import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.forgerock.json.JsonValue;
import org.forgerock.json.resource.BadRequestException;
import org.forgerock.json.resource.Connection;
import org.forgerock.json.resource.ConnectionFactory;
import org.forgerock.json.resource.Requests;
import org.forgerock.json.resource.ResourceException;
import org.forgerock.selfservice.core.IllegalStageTagException;
import org.forgerock.selfservice.core.ProcessContext;
import org.forgerock.selfservice.core.ProgressStage;
import org.forgerock.selfservice.core.ServiceUtils;
import org.forgerock.selfservice.core.StageResponse;
import org.forgerock.selfservice.core.util.RequirementsBuilder;
import org.forgerock.selfservice.stages.utils.StageUtils;
import org.forgerock.util.Strings;

import static org.forgerock.json.JsonValue.field;
import static org.forgerock.json.JsonValue.json;
import static org.forgerock.json.JsonValue.object;

/**
 * Verifies a user's email address: it sends a random code, inside a verification link, to the address, and asks for
 * the code under the "validateCode" tag. Checking the code is left to the stage that wraps this one. The email goes
 * at once, through the connection factory; the whitelist and the executor are not used by the stand-in.
 */
public class VerifyEmailAccountStage implements ProgressStage<VerifyEmailAccountConfig> {
    private static final String VALIDATE_CODE_TAG = "validateCode";
    private static final SecureRandom RANDOM = new SecureRandom();

    private final ConnectionFactory connectionFactory;

    public VerifyEmailAccountStage(ConnectionFactory connectionFactory, EmailVerificationWhitelist whitelist,
                                   ExecutorService executorService) {
        this.connectionFactory = connectionFactory;
    }

    @Override
    public JsonValue gatherInitialRequirements(ProcessContext context, VerifyEmailAccountConfig config) {
        if (context.containsState("mail")) {
            return RequirementsBuilder.newEmptyRequirements();
        }
        return RequirementsBuilder.newInstance("Verify your email address")
                .addRequireProperty("mail", "Email address")
                .build();
    }

    @Override
    public StageResponse advance(ProcessContext context, VerifyEmailAccountConfig config) throws ResourceException {
        // Any tag other than the initial one throws here, including validateCode, unlike IDM's own
        // stage, which takes the validateCode tag and checks the submitted code against the one
        // kept in the state.
        if (!ServiceUtils.INITIAL_TAG.equals(context.getStageTag())) {
            throw new IllegalStageTagException(context.getStageTag());
        }
        String inputMail = context.getInput().get("mail").asString();
        String mail = Strings.isNullOrEmpty(inputMail) ? StageUtils.retrieveStateFieldAsString(context, "mail") : inputMail;
        if (Strings.isNullOrEmpty(mail)) {
            throw new BadRequestException("Email address is missing");
        }
        String code = String.format("%06d", RANDOM.nextInt(1_000_000));
        context.putState("mail", mail);
        context.putState("code", code);
        return StageResponse.newBuilder()
                .setStageTag(VALIDATE_CODE_TAG)
                .setRequirements(RequirementsBuilder.newInstance("Enter the code sent to your email address")
                        .addRequireProperty("code", "Verification code")
                        .build())
                .setCallback((callbackContext, snapshotToken) -> sendEmail(callbackContext, config, mail, code, snapshotToken))
                .build();
    }

    private void sendEmail(ProcessContext context, VerifyEmailAccountConfig config, String mail, String code,
                           String snapshotToken) throws ResourceException {
        String link = config.getVerificationLink() + (config.getVerificationLink().contains("?") ? "&" : "?")
                + "token=" + snapshotToken + "&code=" + code;
        JsonValue email = json(object(
                field("to", mail),
                field("from", config.getFrom()),
                field("subject", firstOf(config.getSubjectTranslations())),
                field("message", firstOf(config.getMessageTranslations()).replace(config.getVerificationLinkToken(), link)),
                field("type", config.getMimeType())));
        config.getEmailServiceParameters().forEach(email::put);
        try (Connection connection = connectionFactory.getConnection()) {
            connection.action(context.getRequestContext(),
                    Requests.newActionRequest(config.getEmailServiceUrl(), "send").setContent(email));
        }
    }

    /** The stand-in sends every email in the first language configured. */
    private static String firstOf(Map<?, String> translations) {
        return translations.values().iterator().next();
    }
}
