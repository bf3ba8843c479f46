package org.sybevia.jythonsupport;

/**
 * Settings for the scripts.
 */
public class Util {

    /**
     * True only when the system property sybevia.legacyImports is "true".
     */
    public static boolean isLegacyImports() {
        return "true".equals(System.getProperty("sybevia.legacyImports"));
    }
}
