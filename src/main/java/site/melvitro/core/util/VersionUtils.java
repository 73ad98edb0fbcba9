/*
 * Semantic-version range check of a version against a requirement such as ">=2.20.0".
 */
package site.melvitro.core.util;

import com.github.zafarkhaja.semver.Version;

public class VersionUtils {

    /**
     * A blank range or "*" is always satisfied; otherwise the version is parsed and tested against
     * the range expression. Unparsable input throws a runtime exception.
     */
    public static boolean satisfiesRequires(String version, String range) {
        if (range == null || range.isBlank() || range.trim().equals("*")) {
            return true;
        }
        return Version.parse(version).satisfies(range.trim());
    }
}
