/*
 * Builds in-process CREST routes: managed/user on a MemoryBackend, external/email on EmailService,
 * and selfservice/registration on an AnonymousProcessService whose stages are user details, then
 * ValidateEmailStage, with stateless snapshots. Each argument becomes an account whose userName
 * and mail are that address, so the duplicate check can find it. Reading the process starts it;
 * each JSON line of standard input is then sent as submitRequirements, carrying forward the latest
 * token when the line has none. Responses and errors are printed and the loop goes on until input
 * ends.
 */
package uk.gov.melmenex.reform.idam.example;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.forgerock.http.routing.RoutingMode;
import org.forgerock.json.JsonValue;
import org.forgerock.json.resource.Connection;
import org.forgerock.json.resource.ConnectionFactory;
import org.forgerock.json.resource.MemoryBackend;
import org.forgerock.json.resource.Requests;
import org.forgerock.json.resource.ResourceException;
import org.forgerock.json.resource.Resources;
import org.forgerock.json.resource.Router;
import org.forgerock.selfservice.core.AnonymousProcessService;
import org.forgerock.selfservice.core.ProgressStage;
import org.forgerock.selfservice.core.StorageType;
import org.forgerock.selfservice.core.config.ProcessInstanceConfig;
import org.forgerock.selfservice.core.config.StageConfig;
import org.forgerock.selfservice.stages.email.EmailVerificationWhitelist;
import org.forgerock.services.context.Context;
import org.forgerock.services.context.RootContext;

import uk.gov.melmenex.reform.idam.forgerock.selfservice.custom.ValidateEmailConfig;
import uk.gov.melmenex.reform.idam.forgerock.selfservice.custom.ValidateEmailStage;
import uk.gov.melmenex.reform.idam.stubs.idm.EmailService;
import uk.gov.melmenex.reform.idam.stubs.idm.InMemorySnapshots;
import uk.gov.melmenex.reform.idam.stubs.idm.UserDetailsConfig;
import uk.gov.melmenex.reform.idam.stubs.idm.UserDetailsStage;

import static org.forgerock.json.JsonValue.field;
import static org.forgerock.json.JsonValue.json;
import static org.forgerock.json.JsonValue.object;

/**
 * Does IDM's part for the self-service stage, in the IDM stand-in: managed/user holds the accounts named by the
 * arguments, and the registration process runs the user-details stage, then ValidateEmailStage. It starts the
 * process, then sends each line of standard input as a submitRequirements body (the last token is added when the
 * line has none), and prints each response and each email sent.
 */
public final class SelfServiceExample {

    private SelfServiceExample() {
    }

    public static void main(String[] args) throws Exception {
        Router router = new Router();
        // The stages and the requests below both go through this factory, so they share the router
        // and its routes.
        ConnectionFactory connectionFactory = Resources.newInternalConnectionFactory(router);
        router.addRoute(Router.uriTemplate("managed/user"), new MemoryBackend());
        router.addRoute(RoutingMode.EQUALS, Router.uriTemplate("external/email"), new EmailService());

        ValidateEmailConfig validateEmail = new ValidateEmailConfig()
                .setEmailServiceUrl("external/email")
                .setEmailServiceParameters(new LinkedHashMap<>(Map.of("service", "registration")))
                .setFrom("noreply@idam.example")
                .setSubjectTranslations(Map.of(Locale.ENGLISH, "Verify your email address"))
                .setMessageTranslations(Map.of(Locale.ENGLISH, "Open %link% to verify your email address."))
                .setMimeType("text/plain")
                .setVerificationLink("https://idam.example/register")
                .setVerificationLinkToken("%link%")
                .setIdentityEmailField("mail")
                .setIdentityServiceUrl("managed/user");
        // With the check on, registering an address given as an argument is answered with
        // USER_ALREADY_ACTIVE instead of an email.
        validateEmail.setEnableDuplicateUserRegistrationCheck(true);
        ProcessInstanceConfig process = new ProcessInstanceConfig()
                .setStageConfigs(List.of(new UserDetailsConfig(), validateEmail))
                .setSnapshotTokenConfig(() -> "memory")
                .setStorageType(StorageType.STATELESS);
        InMemorySnapshots snapshots = new InMemorySnapshots();
        // EQUALS routing, so only the exact path selfservice/registration reaches the process
        // service.
        router.addRoute(RoutingMode.EQUALS, Router.uriTemplate("selfservice/registration"),
                new AnonymousProcessService(process, type -> createStage(type, connectionFactory), snapshots, snapshots,
                        SelfServiceExample.class.getClassLoader()));

        Context context = new RootContext();
        // The connection is closed once standard input ends.
        try (Connection connection = connectionFactory.getConnection()) {
            for (String mail : args) {
                connection.create(context, Requests.newCreateRequest("managed/user",
                        json(object(field("userName", mail), field("mail", mail)))));
            }
            JsonValue response = connection.read(context, Requests.newReadRequest("selfservice/registration"))
                    .getContent();
            System.out.println("Response: " + response);
            // The latest token seen; it stays null until a response carries one, so lines before
            // that are sent as written.
            String token = null;
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                if (line.isBlank()) {
                    continue;
                }
                try {
                    JsonValue body = json(new ObjectMapper().readValue(line, Object.class));
                    // A line that has its own token keeps it, so an earlier step can be replayed;
                    // a line such as {"input":{"code":"123456"}} gets the latest token added.
                    if (!body.isDefined("token") && token != null) {
                        body.put("token", token);
                    }
                    response = connection.action(context,
                            Requests.newActionRequest("selfservice/registration", "submitRequirements").setContent(body))
                            .getJsonContent();
                    System.out.println("Response: " + response);
                    // defaultTo keeps the previous token when a response has none.
                    token = response.get("token").defaultTo(token).asString();
                } catch (ResourceException e) {
                    // A refused step such as a wrong code is printed, and the token is left as it
                    // was, so the next line retries the same step.
                    System.out.println("Error " + e.getCode() + ": " + e.getMessage());
                } catch (JsonProcessingException e) {
                    // A line that is not JSON is skipped and the token is left as it was.
                    System.out.println("Skipped a line that is not JSON: " + e.getOriginalMessage());
                }
            }
        }
    }

    /** The engine's stage provider: ValidateEmailStage gets the router's connection factory. */
    @SuppressWarnings("unchecked")
    private static ProgressStage<StageConfig> createStage(Class<?> type, ConnectionFactory connectionFactory) {
        // The stand-in's email stage sends at once, so no executor is handed on.
        ProgressStage<?> stage = type == ValidateEmailStage.class
                ? new ValidateEmailStage(connectionFactory, new EmailVerificationWhitelist(), null)
                : new UserDetailsStage();
        // Unchecked cast so the concrete stage can be returned where the engine expects
        // ProgressStage<StageConfig>.
        return (ProgressStage<StageConfig>) stage;
    }
}
