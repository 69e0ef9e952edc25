// Stand-in for Jenkins core, which Maven Central does not serve: only what the plug-in calls.
package hudson.util;

/** A secret value; here kept in memory as it is. */
public final class Secret {
    private final String value;

    private Secret(String value) {
        this.value = value;
    }

    public static Secret fromString(String value) {
        return new Secret(value == null ? "" : value);
    }

    public String getPlainText() {
        return value;
    }
}
