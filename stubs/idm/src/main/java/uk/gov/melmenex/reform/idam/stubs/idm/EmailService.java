// A stand-in for IDM, the identity-management server: not IDM itself.
package uk.gov.melmenex.reform.idam.stubs.idm;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.forgerock.json.JsonValue;
import org.forgerock.json.resource.AbstractRequestHandler;
import org.forgerock.json.resource.ActionRequest;
import org.forgerock.json.resource.ActionResponse;
import org.forgerock.json.resource.ResourceException;
import org.forgerock.services.context.Context;
import org.forgerock.util.promise.Promise;

import static org.forgerock.json.JsonValue.field;
import static org.forgerock.json.JsonValue.json;
import static org.forgerock.json.JsonValue.object;
import static org.forgerock.json.resource.Responses.newActionResponse;

/** The email service, on the action "send"; standing in for the mail server too, it keeps and prints each email. */
public class EmailService extends AbstractRequestHandler {
    private final List<JsonValue> sent = new CopyOnWriteArrayList<>();

    @Override
    public Promise<ActionResponse, ResourceException> handleAction(Context context, ActionRequest request) {
        if (!"send".equals(request.getAction())) {
            return super.handleAction(context, request);
        }
        sent.add(request.getContent());
        System.out.println("Email sent: " + request.getContent());
        return newActionResponse(json(object(field("status", "OK")))).asPromise();
    }

    /** The emails sent so far, oldest first. */
    public List<JsonValue> getSent() {
        return sent;
    }
}
