// A stand-in for AM, the access-management server: not AM itself.
package org.forgerock.openam.plugins;

public class PluginException extends Exception {

    public PluginException(String message) {
        super(message);
    }
}
