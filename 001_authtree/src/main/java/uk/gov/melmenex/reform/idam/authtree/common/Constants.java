/*
 * Shared constants: header names the decision node reads from each request, policy attribute
 * names, and the defaults behind Config's default methods.
 */
package uk.gov.melmenex.reform.idam.authtree.common;

import lombok.experimental.UtilityClass;

@UtilityClass
public class Constants {

    /**
     * The name of the IDAM-specific policy set.
     */
    public static final String MFA_DEFAULT_POLICY_SET_NAME = "MelmenexPolicySet";

    public static final String REDIRECT_URI_HEADER = "X-Redirect-URI";

    public static final String ORIGIN_IP_HEADER = "X-Origin-IP";

    /**
     * Default for bypassing the MFA check.
     */
    public static final boolean MFA_DEFAULT_BYPASS = false;


    /**
     * The decision node treats these attributes as set only when their first value equals "true",
     * ignoring case.
     */
    public static final String MFA_REQUIRED_POLICY_ATTRIBUTE = "mfaRequired";
    public static final String MFA_EXEMPT_POLICY_ATTRIBUTE = "mfaExempt";

    /**
     * A DataStore index name used for logging in.
     */
    public static final String LOGIN_INDEX_NAME = "DataStore";

    public static final String MFA_PRD_ENDPOINT_USERID_PLACEHOLDER = "{{userIdentifier}}";

    /**
     * The default endpoint keeps the placeholder at the end of its query string, right after
     * userId=.
     */
    public static final String MFA_DEFAULT_PRD_ENDPOINT_URL
            = "https://localhost/refdata/external/v1/organisations/mfa?userId="
            + MFA_PRD_ENDPOINT_USERID_PLACEHOLDER;

    public static final String MFA_DEFAULT_SSO_TOKEN_HEADER_NAME = "Idam.Session";
}
