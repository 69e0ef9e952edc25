// Stand-in for Jenkins core, which Maven Central does not serve: only what the plug-in calls.
package hudson.model;

/** The build queue. */
public final class Queue {
    private Queue() {}

    /** Something that can be queued and run, such as a job. */
    public interface Task {}
}
