package uk.gov.melmenex.reform.idam.authtree.mfa.outcome;

/**
 * The outcomes of the {@link uk.gov.melmenex.reform.idam.authtree.mfa.IdamAuthDecisionNode}; the node leaves by
 * the outcome's name.
 */
public enum Outcome {
    /**
     * The provider lists outcomes in this order, and the plugin test asserts that order.
     */
    ALLOW,
    BLOCK,
    ERROR,
    MFA_REQUIRED,
    MFA_REQUIRED_WELSH,
    MISSING_CREDENTIALS,
    STEP_UP
}
