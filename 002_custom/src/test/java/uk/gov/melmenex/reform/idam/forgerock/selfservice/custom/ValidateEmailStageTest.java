/*
 * Runs the registration process over an in-memory CREST router: managed/user on a MemoryBackend,
 * external/email on the EmailService that records messages, and registration on an
 * AnonymousProcessService with stateless snapshots. register adds the routes, creates the given
 * accounts, starts the process and submits Ann's details; submit and submitCode then pass the
 * returned token back for the next step. The tests check that an existing account with the mail
 * yields only USER_ALREADY_ACTIVE, that otherwise one email carrying a numeric code is sent and
 * the code is required, and how missing, wrong and right codes are answered.
 */
package uk.gov.melmenex.reform.idam.forgerock.selfservice.custom;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.forgerock.json.JsonValue;
import org.forgerock.json.resource.BadRequestException;
import org.forgerock.json.resource.Connection;
import org.forgerock.json.resource.ConnectionFactory;
import org.forgerock.json.resource.MemoryBackend;
import org.forgerock.json.resource.ResourceException;
import org.forgerock.json.resource.Resources;
import org.forgerock.json.resource.Router;
import org.forgerock.selfservice.core.AnonymousProcessService;
import org.forgerock.selfservice.core.ProgressStage;
import org.forgerock.selfservice.core.StorageType;
import org.forgerock.selfservice.core.config.ProcessInstanceConfig;
import org.forgerock.selfservice.core.config.StageConfig;
import org.forgerock.selfservice.stages.email.EmailVerificationWhitelist;
import org.forgerock.services.context.RootContext;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import uk.gov.melmenex.reform.idam.stubs.idm.EmailService;
import uk.gov.melmenex.reform.idam.stubs.idm.InMemorySnapshots;
import uk.gov.melmenex.reform.idam.stubs.idm.UserDetailsConfig;
import uk.gov.melmenex.reform.idam.stubs.idm.UserDetailsStage;

import static org.forgerock.http.routing.RoutingMode.EQUALS;
import static org.forgerock.json.JsonValue.field;
import static org.forgerock.json.JsonValue.json;
import static org.forgerock.json.JsonValue.object;
import static org.forgerock.json.resource.Requests.newActionRequest;
import static org.forgerock.json.resource.Requests.newCreateRequest;
import static org.forgerock.json.resource.Requests.newReadRequest;
import static org.forgerock.json.resource.Router.uriTemplate;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Runs the registration process as IDM joins it: the user-details stage, then ValidateEmailStage. */
class ValidateEmailStageTest {

    /**
     * Ann's address, submitted as her mail and also used as the userName of accounts that should
     * count as duplicates.
     */
    private static final String MAIL = "ann@example.com";

    /**
     * Instance fields, so with JUnit's default of one instance per test each test gets its own
     * router, accounts and recorded emails.
     */
    private final Router router = new Router();
    /**
     * Handed to ValidateEmailStage; it reaches the same router as the connection below, so the
     * stage sees the accounts the test creates.
     */
    private final ConnectionFactory connectionFactory = Resources.newInternalConnectionFactory(router);
    private final EmailService emailService = new EmailService();
    private final Connection connection = Resources.newInternalConnection(router);

    /** Starts a registration, with these accounts in managed/user, and gives the response to Ann's details. */
    private JsonValue register(boolean duplicateCheck, String... accounts) throws ResourceException {
        ValidateEmailConfig config = new ValidateEmailConfig()
                .setEmailServiceUrl("external/email")
                .setEmailServiceParameters(new LinkedHashMap<>(Map.of("service", "registration")))
                .setSubjectTranslations(Map.of(Locale.ENGLISH, "Verify your email address"))
                .setMessageTranslations(Map.of(Locale.ENGLISH, "Open %link% to verify."))
                .setVerificationLink("https://idam.example/register")
                .setVerificationLinkToken("%link%")
                .setIdentityServiceUrl("managed/user");
        // With the check on, an account whose userName equals the submitted mail is meant to stop
        // registration before any email goes out.
        config.setEnableDuplicateUserRegistrationCheck(duplicateCheck);
        InMemorySnapshots snapshots = new InMemorySnapshots();
        router.addRoute(uriTemplate("managed/user"), new MemoryBackend());
        router.addRoute(EQUALS, uriTemplate("external/email"), emailService);
        // Stages run in list order, user details first, then the email stage; createStage supplies
        // the stage object for each config, and snapshots fills both store arguments of the
        // service.
        router.addRoute(EQUALS, uriTemplate("registration"), new AnonymousProcessService(new ProcessInstanceConfig()
                .setStageConfigs(List.of(new UserDetailsConfig(), config))
                .setSnapshotTokenConfig(() -> "memory")
                .setStorageType(StorageType.STATELESS), this::createStage, snapshots, snapshots,
                getClass().getClassLoader()));
        for (String account : accounts) {
            createAccount(account);
        }
        // Reading the process starts it at its first stage, so the submit that follows needs no
        // token.
        connection.read(new RootContext(), newReadRequest("registration"));
        return submit(json(object(field("input", object(field("user",
                object(field("givenName", "Ann"), field("sn", "Lee"), field("mail", MAIL))))))));
    }

    @SuppressWarnings("unchecked")
    private ProgressStage<StageConfig> createStage(Class<?> type) {
        // Each call makes a new stage; ValidateEmailStage gets the router's connection factory, an
        // empty whitelist and a null executor.
        ProgressStage<?> stage = type == ValidateEmailStage.class
                ? new ValidateEmailStage(connectionFactory, new EmailVerificationWhitelist(), null)
                : new UserDetailsStage();
        // Unchecked cast so the concrete stage can be returned where the engine expects
        // ProgressStage<StageConfig>.
        return (ProgressStage<StageConfig>) stage;
    }

    private void createAccount(String mail) throws ResourceException {
        connection.create(new RootContext(), newCreateRequest("managed/user", json(object(field("userName", mail)))));
    }

    private JsonValue submit(JsonValue body) throws ResourceException {
        return connection.action(new RootContext(), newActionRequest("registration", "submitRequirements")
                .setContent(body)).getJsonContent();
    }

    /**
     * A null code sends an empty input object, which checksTheCode uses to reach the "Input code
     * is missing" answer.
     */
    private JsonValue submitCode(JsonValue codeRequired, String code) throws ResourceException {
        return submit(json(object(field("token", codeRequired.get("token").getObject()),
                field("input", code == null ? object() : object(field("code", code))))));
    }

    /** The code in the link of the one email sent. */
    private String sentCode() {
        assertEquals(1, emailService.getSent().size());
        // Takes the digits after code= in the one recorded message; for "...&code=123456 to
        // verify." it returns "123456". The size check above makes index 0 the only candidate.
        Matcher code = Pattern.compile("code=(\\d+)").matcher(emailService.getSent().get(0).get("message").asString());
        assertTrue(code.find());
        return code.group(1);
    }

    @Test
    void requiresOnlyUserAlreadyActiveWhenAnAccountHasTheMail() throws Exception {
        // The account's userName equals MAIL, so the duplicate check answers before any email is
        // sent.
        JsonValue response = register(true, MAIL);
        assertEquals(List.of("USER_ALREADY_ACTIVE"), response.get("requirements").get("required").asList());
        assertEquals(List.of(), emailService.getSent());
    }

    @ParameterizedTest(name = "duplicate check {0}, account {1}")
    @CsvSource({"true, bob@example.com", "false, ann@example.com"})
    void sendsTheEmailAndRequiresTheCodeOtherwise(boolean duplicateCheck, String account) throws Exception {
        JsonValue response = register(duplicateCheck, account);
        assertEquals("validateCode", response.get("tag").asString());
        assertEquals(List.of("code"), response.get("requirements").get("required").asList());
        sentCode();
    }

    @Test
    void theEmailCarriesTheLinkAndTheUsersNames() throws Exception {
        JsonValue response = register(true);
        JsonValue email = emailService.getSent().get(0);
        assertEquals(MAIL, email.get("to").asString());
        // The message template's %link% is replaced by the verification link with ?token= and
        // &code= appended, the token being the one returned to the caller.
        assertEquals("Open https://idam.example/register?token=" + response.get("token").asString() + "&code="
                + sentCode() + " to verify.", email.get("message").asString());
        assertEquals(List.of("registration", "Ann", "Lee"), List.of(email.get("service").getObject(),
                email.get("userGivenName").getObject(), email.get("userSn").getObject()));

        // Submits a second user with only a mail; the second email must carry that address but
        // none of Ann's given name or surname.
        submit(json(object(field("input", object(field("user", object(field("mail", "cy@example.com"))))))));
        JsonValue nextEmail = emailService.getSent().get(1);
        assertEquals(List.of("cy@example.com", false, false), List.of(nextEmail.get("to").getObject(),
                nextEmail.isDefined("userGivenName"), nextEmail.isDefined("userSn")), "no earlier user's names");
    }

    @Test
    void checksTheCode() throws Exception {
        JsonValue codeRequired = register(true);
        assertEquals("Input code is missing",
                assertThrows(BadRequestException.class, () -> submitCode(codeRequired, null)).getMessage());
        // Prefixing "x" keeps the real digits but makes the code differ, giving "Invalid code".
        assertEquals("Invalid code",
                assertThrows(BadRequestException.class, () -> submitCode(codeRequired, "x" + sentCode())).getMessage());
        // Still one email sent, so sentCode returns the same code; the right code ends the process
        // with success true.
        JsonValue done = submitCode(codeRequired, sentCode());
        assertEquals("end", done.get("tag").asString());
        assertEquals(true, done.get("status").get("success").asBoolean());
    }

    @Test
    void refusesTheCodeOnceAnAccountHasTheMail() throws Exception {
        JsonValue codeRequired = register(true);
        // The account appears after the email was sent, and the code step is expected to refuse
        // with USER_ALREADY_ACTIVE even though the code is right.
        createAccount(MAIL);
        assertEquals("USER_ALREADY_ACTIVE",
                assertThrows(BadRequestException.class, () -> submitCode(codeRequired, sentCode())).getMessage());
    }
}
