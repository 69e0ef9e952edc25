// Stand-in for Jenkins core, which Maven Central does not serve: only what the plug-in calls.
package hudson.util;

import java.util.ArrayList;

/** The options of a select on a form. */
public class ListBoxModel extends ArrayList<ListBoxModel.Option> {
    public static final class Option {
        public final String name;
        public final String value;

        public Option(String name, String value) {
            this.name = name;
            this.value = value;
        }
    }

    public void add(String nameAndValue) {
        add(nameAndValue, nameAndValue);
    }

    /**
     * Returns nothing, where Jenkins returns the model for chaining.
     */
    public void add(String name, String value) {
        add(new Option(name, value));
    }
}
