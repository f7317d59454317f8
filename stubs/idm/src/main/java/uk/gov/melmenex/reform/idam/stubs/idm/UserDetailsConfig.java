// A stand-in for IDM, the identity-management server: not IDM itself.
package uk.gov.melmenex.reform.idam.stubs.idm;

import org.forgerock.selfservice.core.config.StageConfig;

/** The settings of {@link UserDetailsStage}: it has none of its own. */
public class UserDetailsConfig implements StageConfig {

    @Override
    public String getName() {
        return "userDetails";
    }

    @Override
    public String getProgressStageClassName() {
        return UserDetailsStage.class.getName();
    }
}
