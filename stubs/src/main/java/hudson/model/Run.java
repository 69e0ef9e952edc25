// Stand-in for Jenkins core, which Maven Central does not serve: only what the plug-in calls.
package hudson.model;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** One build, with the actions attached to it. Saving is a no-op: nothing is kept on disk. */
public class Run<J, R> {
    private final List<Action> actions = new CopyOnWriteArrayList<>();

    public <T extends Action> T getAction(Class<T> type) {
        return actions.stream().filter(type::isInstance).map(type::cast).findFirst().orElse(null);
    }

    public void addAction(Action action) {
        actions.add(action);
    }

    public void save() throws IOException {}
}
