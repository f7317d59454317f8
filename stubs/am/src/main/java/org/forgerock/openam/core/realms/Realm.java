// A stand-in for AM, the access-management server: not AM itself.
package org.forgerock.openam.core.realms;

/** A realm of the host, known by its path, such as "/". */
public final class Realm {
    private final String path;

    public Realm(String path) {
        this.path = path;
    }

    public String asPath() {
        return path;
    }
}
