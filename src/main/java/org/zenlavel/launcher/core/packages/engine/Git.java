/*
 * Reads git repositories over https through the engine's Http: the refs come from the smart-HTTP
 * advertisement (info/refs?service=git-upload-pack, with annotated tags peeled to their commits),
 * and the content at a commit from the host's archive zip, with its single top folder stripped so
 * that the package file sits at the root.
 */
package org.zenlavel.launcher.core.packages.engine;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Request;

final class Git {
    private final Http http;

    Git(Http http) {
        this.http = http;
    }

    /** A ref of a repository: its full name and the lowercase id of the commit it points at. */
    static final class Ref {
        final String name;
        final String commit;

        Ref(String name, String commit) {
            this.name = name;
            this.commit = commit;
        }
    }

    /** The refs of the repository at a location such as github.com/owner/repo. */
    List<Ref> lsRefs(String location) throws PackageException {
        String url = "https://" + location + ".git/info/refs?service=git-upload-pack";
        Map<String, String> refs = http.withProxy(url, source -> http.send(new Request.Builder().url(source).build(),
                (in, length) -> advertisement(in)));
        List<Ref> result = new ArrayList<>();
        for (Map.Entry<String, String> ref : refs.entrySet()) result.add(new Ref(ref.getKey(), ref.getValue()));
        return result;
    }

    /** Parses the pkt-lines of an advertisement; a peeled entry (name^{}) replaces its tag's id. */
    private static Map<String, String> advertisement(InputStream in) throws IOException {
        Map<String, String> refs = new LinkedHashMap<>();
        boolean service = false;
        while (true) {
            byte[] head = in.readNBytes(4);
            if (head.length < 4) break;
            int length;
            try {
                length = Integer.parseInt(new String(head, StandardCharsets.US_ASCII), 16);
            } catch (NumberFormatException e) {
                throw new IOException("not a git refs advertisement");
            }
            if (length == 0) continue;
            if (length < 4) throw new IOException("not a git refs advertisement");
            byte[] body = in.readNBytes(length - 4);
            if (body.length < length - 4) throw new IOException("the git refs advertisement was cut off");
            String line = new String(body, StandardCharsets.UTF_8).replaceAll("\n$", "");
            if (line.startsWith("# service=")) {
                service = true;
                continue;
            }
            int nul = line.indexOf('\0');
            if (nul >= 0) line = line.substring(0, nul);
            int space = line.indexOf(' ');
            String id = space < 0 ? "" : line.substring(0, space).toLowerCase(java.util.Locale.ROOT);
            if (!id.matches("[0-9a-f]{40}")) throw new IOException("not a git refs advertisement");
            String name = line.substring(space + 1);
            if (id.matches("0{40}")) continue; // an empty repository advertises only its capabilities
            if (name.endsWith("^{}")) refs.put(name.substring(0, name.length() - 3), id);
            else refs.putIfAbsent(name, id);
        }
        if (!service) throw new IOException("not a git smart-HTTP answer");
        return refs;
    }

    /** The files of the repository at a commit, relative to the repository root. */
    Archive archive(String location, String commit, String label) throws PackageException {
        String[] parts = location.split("/");
        if (parts.length != 3 || !parts[0].equalsIgnoreCase("github.com")) {
            throw new PackageException(PackageException.Kind.NETWORK, label,
                    "Cannot download " + location + ": only repositories at github.com/<owner>/<name> can be downloaded");
        }
        Archive zip = http.zip("https://github.com/" + parts[1] + "/" + parts[2] + "/archive/" + commit + ".zip", false, label);
        String top = zip.files().isEmpty() ? "" : zip.files().get(0).replaceAll("/.*", "/");
        List<String> files = new ArrayList<>();
        for (String file : zip.files()) {
            if (top.isEmpty() || !file.startsWith(top)) {
                zip.close();
                throw new PackageException(PackageException.Kind.INVALID_PACKAGE, label,
                        "The archive of " + location + " at " + commit + " has no single top folder");
            }
            files.add(file.substring(top.length()));
        }
        return new Archive() {
            @Override
            public List<String> files() {
                return files;
            }

            @Override
            public InputStream open(String name) throws IOException {
                return zip.open(top + name);
            }

            @Override
            public void close() {
                zip.close();
            }
        };
    }
}
