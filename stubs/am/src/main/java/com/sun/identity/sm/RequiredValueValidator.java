// A stand-in for AM, the access-management server: not AM itself.
package com.sun.identity.sm;

/** Names the rule that a setting must have a value; the stand-in's console does not validate. */
public class RequiredValueValidator {
}
