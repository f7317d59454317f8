// A stand-in for AM, the access-management server: not AM itself.
package org.forgerock.openam.sm.validation;

/** Names the rule that a setting must be a URL; the stand-in's console does not validate. */
public class URLValidator {
}
