/*
 * Turns workspace SQL files into Bytebase release file entries. `child` checks every path against
 * the workspace. `collect` lists the files matching the pattern, sorts them, and limits their
 * count and total size. Versioned releases take each file's version from its name. Declarative
 * releases use one UTC timestamp version, and a declarative rollout merges all the files into a
 * single entry.
 */
package io.jenkins.plugins.bytebase;

import hudson.AbortException;
import hudson.FilePath;
import hudson.model.TaskListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

final class WorkspaceFiles {
    private static final int MAX_BYTES = 16 * 1024 * 1024;
    /**
     * An optional v, then dotted digits at the start of the name; group 1 is the version, so
     * "v1.2.3__init.sql" gives "1.2.3" and "init.sql" does not match.
     */
    private static final Pattern VERSION = Pattern.compile("^[vV]?(\\d+(\\.\\d+)*)");

    private WorkspaceFiles() {}

    /**
     * Rejects blank, absolute, backslash and colon paths and any ".." segment: "a/../b" fails
     * while "a/..b" passes.
     */
    static void validateRelative(String path) throws AbortException {
        if (path == null
                || path.isBlank()
                || path.startsWith("/")
                || path.contains("\\")
                || path.contains(":")
                || Arrays.asList(path.split("/")).contains("..")) {
            throw new AbortException(
                    "SQL patterns and output paths must be relative to the workspace without '..'");
        }
    }

    static FilePath child(FilePath workspace, String path)
            throws IOException, InterruptedException {
        validateRelative(path);
        // `isDescendant` also rejects paths that leave the workspace through a symlink.
        if (!workspace.isDescendant(path)) {
            throw new AbortException("File path or symlink escapes the Jenkins workspace");
        }
        return workspace.child(path);
    }

    static JSONArray collect(FilePath workspace, BytebaseBuilder options, TaskListener listener)
            throws IOException, InterruptedException {
        FilePath[] files = workspace.list(options.getFilePattern());
        // Sorting by path fixes the order of the entries and of the merged declarative file.
        Arrays.sort(files, Comparator.comparing(FilePath::getRemote));
        if (files.length == 0 || files.length > 1000) {
            throw new AbortException("SQL pattern must match between 1 and 1000 files");
        }
        JSONArray releaseFiles = new JSONArray();
        ByteArrayOutputStream merged = new ByteArrayOutputStream();
        String version =
                LocalDateTime.now(ZoneOffset.UTC).format(DateTimeFormatter.ofPattern("yyyyMMdd.HHmmss"));
        long total = 0;
        for (FilePath file : files) {
            // The workspace prefix and separator are cut off and backslashes become "/", so
            // Windows agent paths pass `validateRelative` in the `child` check.
            String relative =
                    file.getRemote()
                            .substring(workspace.getRemote().length() + 1)
                            .replace('\\', '/');
            FilePath checked = child(workspace, relative);
            byte[] contents;
            try (InputStream input = checked.read()) {
                // At most MAX_BYTES + 1 bytes are read, so a 20 MiB file stops at 16 MiB + 1 and
                // exceeds the limit without being read in full.
                contents = input.readNBytes(MAX_BYTES + 1);
            }
            total += contents.length;
            if (total > MAX_BYTES) {
                throw new AbortException("SQL files exceed 16 MiB in total");
            }
            if (options.isDeclarative()) {
                // A declarative rollout joins the files with newlines into a single entry named by
                // the pattern; a declarative check keeps one entry per file.
                if (options.getCommand().equals("rollout")) {
                    if (merged.size() > 0) {
                        merged.write('\n');
                    }
                    merged.write(contents);
                } else {
                    releaseFiles.add(file(relative, version, contents));
                }
                continue;
            }
            Matcher matcher = VERSION.matcher(file.getName());
            if (matcher.find()) {
                releaseFiles.add(file(relative, matcher.group(1), contents));
            } else {
                listener.getLogger()
                        .println(
                                "Bytebase: ignoring SQL file without a migration version: " + relative);
            }
        }
        if (options.isDeclarative() && options.getCommand().equals("rollout")) {
            releaseFiles.add(file(options.getFilePattern(), version, merged.toByteArray()));
        }
        // This can happen only in versioned mode when no file name carries a version, because
        // declarative mode always adds at least one entry.
        if (releaseFiles.isEmpty()) {
            throw new AbortException("No versioned SQL migrations found");
        }
        return releaseFiles;
    }

    /**
     * The statement is sent as Base64 of the raw file bytes.
     */
    private static JSONObject file(String path, String version, byte[] contents) {
        return BytebaseClient.object(
                "path",
                path,
                "version",
                version,
                "statement",
                Base64.getEncoder().encodeToString(contents));
    }
}
