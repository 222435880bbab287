/*
 * Walks every class the running JVM reports as loaded and stops at the first whose name matches,
 * by equality or by prefix.
 */
package ai.traceable.javatls.v9.util;

import java.lang.instrument.Instrumentation;

/**
 * Looks for a class among those the JVM has loaded.
 */
public class LoadedClasses {
    /**
     * With exactMatch a class name must equal className; without it a name that starts with
     * className counts, so "org.example.server." matches any class of that package.
     */
    public static boolean isClassLoaded(Instrumentation instrumentation, String className, boolean exactMatch) {
        for (Class<?> loadedClass : instrumentation.getAllLoadedClasses()) {
            String name = loadedClass.getName();
            // Equality is tested first, so a full name matches in both modes; an empty className
            // matches any class when exactMatch is false.
            if (name.equals(className) || (!exactMatch && name.startsWith(className))) {
                return true;
            }
        }
        // Also the result when no classes are reported.
        return false;
    }
}
