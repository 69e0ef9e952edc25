// Stand-in for Jenkins core, which Maven Central does not serve: only what the plug-in calls.
package hudson.util;

/** The answer of a form check: its kind and the message shown beside the field. */
public final class FormValidation {
    /**
     * Lacks the WARNING kind that Jenkins has, and keeps messages as given, where Jenkins escapes
     * them as HTML.
     */
    public enum Kind { OK, ERROR }

    public final Kind kind;
    private final String message;

    private FormValidation(Kind kind, String message) {
        this.kind = kind;
        this.message = message;
    }

    public static FormValidation ok() {
        return new FormValidation(Kind.OK, null);
    }

    public static FormValidation ok(String message) {
        return new FormValidation(Kind.OK, message);
    }

    public static FormValidation error(String message) {
        return new FormValidation(Kind.ERROR, message);
    }

    public String getMessage() {
        return message;
    }
}
