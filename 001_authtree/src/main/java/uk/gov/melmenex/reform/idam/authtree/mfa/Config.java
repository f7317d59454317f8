/*
 * Node settings the platform exposes for the decision node, each with its default taken from
 * Constants. Order values rank the attributes, every attribute requires a value, and the endpoint
 * is also checked as a URL.
 */
package uk.gov.melmenex.reform.idam.authtree.mfa;

import com.sun.identity.sm.RequiredValueValidator;

import org.forgerock.openam.annotations.sm.Attribute;
import org.forgerock.openam.sm.validation.URLValidator;

import static uk.gov.melmenex.reform.idam.authtree.common.Constants.*;

public interface Config {

    @Attribute(order = 100, validators = RequiredValueValidator.class)
    default String mfaPolicySetName() {
        return MFA_DEFAULT_POLICY_SET_NAME;
    }

    @Attribute(order = 200, validators = RequiredValueValidator.class)
    default boolean bypassMfa() {
        return MFA_DEFAULT_BYPASS;
    }

    @Attribute(order = 300, validators = {RequiredValueValidator.class, URLValidator.class})
    default String prdEndpointUrl() {
        return MFA_DEFAULT_PRD_ENDPOINT_URL;
    }

    @Attribute(order = 400, validators = RequiredValueValidator.class)
    default String ssoTokenHeaderName() {
        return MFA_DEFAULT_SSO_TOKEN_HEADER_NAME;
    }
}
