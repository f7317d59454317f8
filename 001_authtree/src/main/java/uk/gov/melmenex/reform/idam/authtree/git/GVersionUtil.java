/*
 * Renders each static field of GVersion as a "name = value" line, joined by newlines. The decision
 * node prints this text once, when its class loads.
 */
package uk.gov.melmenex.reform.idam.authtree.git;

import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.stream.Collectors;

import lombok.experimental.UtilityClass;

@UtilityClass
public class GVersionUtil {

    public static String getGitInfo() {
        return Arrays.stream(GVersion.class.getDeclaredFields())
            .filter(field -> Modifier.isStatic(field.getModifiers()))
            .map(field -> {
                try {
                    // Passing null as the instance works only because the filter above keeps
                    // static fields alone.
                    return field.getName() + " = " + field.get(null).toString();
                } catch (IllegalAccessException e) {
                    return field.getName() + " = error getting the value";
                }
            })
            .collect(Collectors.joining("\n"));
    }
}
