// A stand-in for AM, the access-management server: not AM itself.
package org.forgerock.openam.plugins;

/** A plugin that the host finds through java.util.ServiceLoader. */
public interface AmPlugin {

    String getPluginVersion();

    void onInstall() throws PluginException;

    void upgrade(String fromVersion) throws PluginException;
}
