// Stand-in for Jenkins core, which Maven Central does not serve: only what the plug-in calls.
package hudson.model.queue;

import hudson.model.Queue;
import hudson.security.ACL;

import org.springframework.security.core.Authentication;

/** The identity a task runs as: here always the system, which may do everything. */
public final class Tasks {
    private Tasks() {}

    public static Authentication getAuthenticationOf2(Queue.Task task) {
        // Ignores the task, where Jenkins asks its configured queue item authenticators.
        return ACL.SYSTEM2;
    }
}
