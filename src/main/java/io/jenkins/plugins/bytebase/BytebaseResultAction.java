/*
 * Collects, per build, the command and result JSON of each Bytebase step as a Jenkins Action,
 * listed as "Bytebase results" under the build's "bytebase" URL.
 */
package io.jenkins.plugins.bytebase;

import hudson.model.Action;

import java.util.ArrayList;
import java.util.List;

/** The result JSON of every Bytebase step of a build, in the order the steps ran. */
public final class BytebaseResultAction implements Action {
    private final List<Report> reports = new ArrayList<>();

    /**
     * Both methods lock on the action, so a reader sees the list either before or after an add,
     * never halfway through it.
     */
    synchronized void addReport(String command, String json) {
        reports.add(new Report(command, json));
    }

    public synchronized List<Report> getReports() {
        // Returns a copy, so callers can iterate while later steps keep adding reports.
        return new ArrayList<>(reports);
    }

    @Override
    public String getIconFileName() {
        return "clipboard.png";
    }

    @Override
    public String getDisplayName() {
        return "Bytebase results";
    }

    @Override
    public String getUrlName() {
        return "bytebase";
    }

    /** One step's command and its result JSON. */
    public static final class Report {
        /**
         * Both fields are set once; the JSON is stored as the text the step produced.
         */
        private final String command;
        private final String json;

        Report(String command, String json) {
            this.command = command;
            this.json = json;
        }

        public String getCommand() {
            return command;
        }

        public String getJson() {
            return json;
        }
    }
}
