// A stand-in for IDM, the identity-management server: not IDM itself.
package uk.gov.melmenex.reform.idam.stubs.idm;

import org.forgerock.json.JsonValue;
import org.forgerock.json.resource.BadRequestException;
import org.forgerock.selfservice.core.ProcessContext;
import org.forgerock.selfservice.core.ProgressStage;
import org.forgerock.selfservice.core.StageResponse;
import org.forgerock.selfservice.core.util.RequirementsBuilder;

/** The registration stage that asks for the new user: it keeps the user in state "user", and its mail in "mail". */
public class UserDetailsStage implements ProgressStage<UserDetailsConfig> {

    @Override
    public JsonValue gatherInitialRequirements(ProcessContext context, UserDetailsConfig config) {
        return RequirementsBuilder.newInstance("New user details")
                .addRequireProperty("user", RequirementsBuilder.newObject("User details"))
                .build();
    }

    @Override
    public StageResponse advance(ProcessContext context, UserDetailsConfig config) throws BadRequestException {
        JsonValue user = context.getInput().get("user");
        if (!user.isMap()) {
            throw new BadRequestException("The user is missing");
        }
        context.putState("user", user.getObject());
        if (user.get("mail").isString()) {
            context.putState("mail", user.get("mail").asString());
        }
        return StageResponse.newBuilder().build();
    }
}
