// A stand-in for IDM, the identity-management server: not IDM itself.
package org.forgerock.selfservice.stages.email;

/** Which links a verification email may carry; the stand-in's stage does not consult it. */
public class EmailVerificationWhitelist {
}
