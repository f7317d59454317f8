/*
 * Build metadata as static constants: the artifact coordinates, version, source revision and build
 * time. GVersionUtil reads each static field here by reflection, so any static field added here
 * also appears in its output.
 */
package uk.gov.melmenex.reform.idam.authtree.git;

public final class GVersion {

    public static final String MAVEN_GROUP = "uk.gov.melmenex.reform.idam.authtree";
    public static final String MAVEN_NAME = "idam-forgerock-auth-tree-node";
    public static final String VERSION = "1.0.1";
    public static final int GIT_REVISION = 45;
    public static final String GIT_SHA = "b83de5a6fd77ef5874d5decdd279355ed41a1e23";
    public static final String GIT_DATE = "2020-11-05T12:28:41Z";
    public static final String GIT_BRANCH = "master";
    public static final String BUILD_DATE = "2020-11-20T12:07:57Z";
    public static final long BUILD_UNIX_TIME = 1605874077065L;
    public static final int DIRTY = 0;

    private GVersion() {
    }
}
