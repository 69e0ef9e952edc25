// Stand-in for Jenkins core, which Maven Central does not serve: only what the plug-in calls.
package jenkins.tasks;

import hudson.FilePath;
import hudson.Launcher;
import hudson.model.Run;
import hudson.model.TaskListener;

import java.io.IOException;

/** A build step that runs in freestyle jobs and as a pipeline step. */
public interface SimpleBuildStep {
    void perform(Run<?, ?> run, FilePath workspace, Launcher launcher, TaskListener listener)
            throws IOException, InterruptedException;
}
