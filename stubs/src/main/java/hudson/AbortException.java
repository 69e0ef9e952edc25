// Stand-in for Jenkins core, which Maven Central does not serve: only what the plug-in calls.
package hudson;

import java.io.IOException;

/** Fails a build with its message alone. */
public class AbortException extends IOException {
    public AbortException(String message) {
        super(message);
    }
}
