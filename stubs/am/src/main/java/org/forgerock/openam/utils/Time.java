// A stand-in for AM, the access-management server: not AM itself.
package org.forgerock.openam.utils;

public final class Time {

    private Time() {
    }

    public static long currentTimeMillis() {
        return System.currentTimeMillis();
    }
}
