// Stand-in for Jenkins core, which Maven Central does not serve: only what the plug-in calls.
package hudson.tasks;

import hudson.model.AbstractProject;
import hudson.model.Descriptor;

/** Describes a build step and the jobs it may be added to. */
public abstract class BuildStepDescriptor<T> extends Descriptor<T> {
    public abstract boolean isApplicable(Class<? extends AbstractProject> type);
}
