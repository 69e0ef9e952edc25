// Stand-in for Jenkins core, which Maven Central does not serve: only what the plug-in calls.
package hudson;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/** A file or folder of a workspace; here always on this machine. */
public final class FilePath {
    private final File file;

    public FilePath(File file) {
        this.file = file.toPath().toAbsolutePath().normalize().toFile();
    }

    public String getRemote() {
        return file.getPath();
    }

    public String getName() {
        return file.getName();
    }

    public FilePath getParent() {
        File parent = file.getParentFile();
        return parent == null ? null : new FilePath(parent);
    }

    public FilePath child(String relative) {
        return new FilePath(new File(file, relative));
    }

    /** True when the path, with symlinks followed, stays inside this folder. */
    public boolean isDescendant(String relative) throws IOException {
        Path root = file.toPath().toRealPath();
        Path target = file.toPath().resolve(relative).normalize();
        // A path that does not exist yet is judged by its nearest existing parent.
        Path existing = target;
        while (existing != null && !Files.exists(existing)) {
            existing = existing.getParent();
        }
        return existing != null && existing.toRealPath().startsWith(root);
    }

    /**
     * Files matching Ant-style includes, separated by commas: "*" matches within one folder name,
     * "**" any number of folders, none included.
     */
    public FilePath[] list(String includes) throws IOException {
        List<Pattern> patterns = new ArrayList<>();
        for (String include : includes.split(",")) {
            String glob = include.trim();
            if (glob.endsWith("/")) {
                glob += "**";
            }
            StringBuilder regex = new StringBuilder();
            for (int i = 0; i < glob.length(); i++) {
                char c = glob.charAt(i);
                if (glob.startsWith("**/", i)) {
                    regex.append("(?:.*/)?");
                    i += 2;
                } else if (glob.startsWith("**", i)) {
                    regex.append(".*");
                    i++;
                } else if (c == '*') {
                    regex.append("[^/]*");
                } else if (c == '?') {
                    regex.append("[^/]");
                } else {
                    regex.append(Pattern.quote(String.valueOf(c)));
                }
            }
            patterns.add(Pattern.compile(regex.toString()));
        }
        Path root = file.toPath();
        // Walks every file and excludes none, where Jenkins scans with Ant and skips Ant's default
        // excludes, such as .git folders.
        try (Stream<Path> paths = Files.walk(root)) {
            return paths.filter(Files::isRegularFile)
                    .filter(path -> {
                        String relative = root.relativize(path).toString().replace(File.separatorChar, '/');
                        return patterns.stream().anyMatch(pattern -> pattern.matcher(relative).matches());
                    })
                    .map(path -> new FilePath(path.toFile()))
                    .toArray(FilePath[]::new);
        }
    }

    public InputStream read() throws IOException {
        return Files.newInputStream(file.toPath());
    }

    public void write(String content, String encoding) throws IOException {
        // Jenkins also creates missing parent folders and takes a null encoding as the platform
        // default; this stub does neither.
        Files.writeString(file.toPath(), content, Charset.forName(encoding));
    }

    public void mkdirs() throws IOException {
        Files.createDirectories(file.toPath());
    }
}
