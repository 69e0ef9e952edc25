// Stand-in for Jenkins core, which Maven Central does not serve: only what the plug-in calls.
package hudson.model;

import java.io.PrintStream;

/** The build log. */
public interface TaskListener {
    PrintStream getLogger();
}
