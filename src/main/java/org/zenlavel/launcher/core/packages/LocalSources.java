/*
 * Copies a user-picked archive or folder tree into managed storage under {data}/local, naming the
 * destination folder by the leading hex digits of a SHA-256 computed while the bytes are copied.
 * Both import paths follow the same steps. They stage into a fresh .tmp-{uuid} folder, derive the
 * key from the finished digest, then move the staged entry under the key folder or return the one
 * already there, and always delete the staging folder. Folder imports walk the Node abstraction,
 * so plain disk folders (fileNode) and Storage Access Framework trees (Saf.TreeNode) share one
 * recursive copy. Names from users or providers pass through sanitize or isSafeEntryName before
 * they reach the filesystem.
 */
package org.zenlavel.launcher.core.packages;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import okio.ByteString;

import org.zenlavel.launcher.core.packages.engine.Config;

/**
 * Imports user-supplied packages (an archive picked from SAF, or a folder tree) into
 * managed storage, keyed by a SHA-256 digest of their content: the same package added
 * twice lands in the same place.
 * <p>
 * Layout:
 *
 * <pre>
 *   local/{first 12 hex digits of the SHA-256}/{archive or folder}
 *   local/.tmp-{uuid}/{name}                     briefly, while an import is staged
 * </pre>
 */
public final class LocalSources {

    /** Managed-storage folder holding imported packages. */
    public static final String DIR_NAME = "local";

    /** The key is the first 12 hex digits of the SHA-256. */
    static final int HASH_DIGITS = 12;

    /** User-chosen names are truncated to this before use. */
    private static final int MAX_NAME_LENGTH = 80;

    /** Folder-tree copies recurse; cap depth against pathological trees. */
    static final int MAX_DEPTH = 32;

    private LocalSources() {
    }

    /** The directory {@code {data}/local}; it is not created here. */
    public static File localDir(File dataDir) {
        return new File(dataDir, DIR_NAME);
    }

    /**
     * Strip {@code name} to a single safe path segment: every character other than letters,
     * digits, dot, underscore and dash replaced by an underscore, leading dots cleared,
     * over-long names tail-truncated. A name that ends up empty returns the empty string
     * and is the caller's problem to default (an archive vs. a folder need different
     * defaults).
     */
    public static String sanitize(String name) {
        // Null and blank names both end up empty, and the caller then substitutes its own default.
        String base = name == null ? "" : name.trim();
        StringBuilder safe = new StringBuilder(base.length());
        for (int i = 0; i < base.length(); i++) {
            char c = base.charAt(i);
            // The whitelist is ASCII-only, so accented or non-Latin letters also become
            // underscores; "../my pack" becomes ".._my_pack" at this step.
            boolean ok = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || c == '.' || c == '_' || c == '-';
            safe.append(ok ? c : '_');
        }
        String s = safe.toString();
        // Dropping leading dots means the result is never hidden and never "." or "..":
        // ".._my_pack" becomes "_my_pack", and "..." becomes empty.
        while (s.startsWith(".")) {
            s = s.substring(1);
        }
        if (s.length() > MAX_NAME_LENGTH) {
            // Keeps the last 80 characters rather than the first, so the tail of a long name
            // survives.
            s = s.substring(s.length() - MAX_NAME_LENGTH);
        }
        return s;
    }

    /** @return a safe file name ending in .mcmodpack for modpack files, else in .zip. */
    public static String archiveName(String name) {
        String base = name == null ? "" : name.trim();
        // The extension is chosen from the trimmed name as given, before any stripping or
        // sanitizing.
        String ext = ModpackExport.isModpackFile(base) ? ".mcmodpack" : ".zip";
        // The comparison is case-insensitive. For a name that is not a modpack file, "Pack.ZIP"
        // loses ".ZIP" and returns as "Pack.zip", while "Pack.tar" keeps its text and becomes
        // "Pack.tar.zip".
        if (base.toLowerCase(Locale.ROOT).endsWith(ext)) {
            base = base.substring(0, base.length() - ext.length());
        }
        base = sanitize(base);
        // A name with nothing usable left, such as ".zip" alone, becomes "package" plus the
        // extension.
        return (base.isEmpty() ? "package" : base) + ext;
    }

    /** @return the folder-safe form of a chosen folder name, or "package" when empty. */
    public static String folderName(String name) {
        String clean = sanitize(name);
        return clean.isEmpty() ? "package" : clean;
    }

    /** A readable view onto the thing being imported. {@code open} throws if unreadable. */
    public interface Node {
        /**
         * Child names are checked with isSafeEntryName before use; the import root's name goes
         * through folderName instead.
         */
        String name();

        boolean isDirectory();

        /** The children; throws if the list cannot be enumerated. */
        List<Node> children() throws IOException;

        /** The leaf's bytes — {@code open} throws if it cannot be opened for reading. */
        InputStream open() throws IOException;
    }

    /**
     * Import an archive as a managed file named after {@code displayName}, keyed by the
     * SHA-256 of {@code open()}'s bytes. Stages under {@code local/.tmp-…} then moves to
     * the final key path; the temp tree is deleted either way. Returns the resulting
     * file (existing or new).
     */
    public static File importArchive(File dataDir, String displayName, Opener open) throws IOException {
        File root = localDir(dataDir);
        // A random UUID keeps concurrent imports from sharing a staging folder, and mkdirs also
        // creates the local root on first use.
        File tmp = new File(root, ".tmp-" + UUID.randomUUID());
        if (!tmp.mkdirs()) {
            throw new IOException("cannot create " + tmp);
        }
        try {
            // The final name depends only on displayName, so one archive imported under two names
            // ends up as two files in the same key folder.
            String fileName = archiveName(displayName);
            File staged = new File(tmp, fileName);
            MessageDigest digest = sha256();
            // The digest sees exactly the bytes written to the staged file, and both streams are
            // closed before the digest is read below.
            try (InputStream in = open.open(); OutputStream out = new FileOutputStream(staged)) {
                if (in == null) {
                    throw new IOException("cannot open " + displayName);
                }
                copy(in, out, digest);
            }
            // Twelve hex digits are the first 6 of the 32 SHA-256 bytes.
            File keyDir = new File(root, hex(digest.digest()).substring(0, HASH_DIGITS));
            File finalFile = new File(keyDir, fileName);
            // same bytes as what is already in here → the existing import is the right one
            boolean reuse = finalFile.isFile() && finalFile.length() == staged.length();
            if (!reuse) {
                if (!keyDir.isDirectory() && !keyDir.mkdirs()) {
                    throw new IOException("cannot create " + keyDir);
                }
                // REPLACE_EXISTING covers a same-named file under this key whose length differs.
                Files.move(staged.toPath(), finalFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            return finalFile;
        } finally {
            // Runs on success and on failure; after a successful move only the staging folder
            // itself is left to delete.
            deleteTree(tmp);
        }
    }

    /**
     * Copy a folder tree into managed storage as {@code local/{key}/{foldername}}, keyed by
     * a digest over every entry's relative path and every file's bytes. Identical trees
     * import once. Same staging as {@link #importArchive}; returns the final folder.
     */
    public static File importDirectory(File dataDir, Node source) throws IOException {
        // Checked before anything is created, so a leaf node never leaves a staging folder behind.
        if (!source.isDirectory()) {
            throw new IOException(source.name() + " is not a folder");
        }
        File root = localDir(dataDir);
        File tmp = new File(root, ".tmp-" + UUID.randomUUID());
        String dirName = folderName(source.name());
        File staged = new File(tmp, dirName);
        // The staged folder already carries the final name, so the later move needs no rename;
        // mkdirs also creates .tmp-{uuid} and the local root.
        if (!staged.mkdirs()) {
            throw new IOException("cannot create " + staged);
        }
        try {
            MessageDigest digest = sha256();
            // Starts with an empty relative path at depth 0. The root folder's own name never
            // enters the digest, so identical contents under different folder names share a key
            // folder but get separate final folders.
            copyTree(source, staged, "", digest, 0);
            File keyDir = new File(root, hex(digest.digest()).substring(0, HASH_DIGITS));
            File finalDir = new File(keyDir, dirName);
            // An existing folder at the final path is taken as the same tree, and the new staged
            // copy is dropped by the finally block.
            if (finalDir.isDirectory()) {
                return finalDir; // same tree imported before
            }
            if (!keyDir.isDirectory() && !keyDir.mkdirs()) {
                throw new IOException("cannot create " + keyDir);
            }
            // No replace option: if finalDir exists by the time of the move, Files.move throws
            // instead of merging.
            Files.move(staged.toPath(), finalDir.toPath());
            return finalDir;
        } finally {
            deleteTree(tmp);
        }
    }

    /** One byte source. {@code open()} throws when the stream cannot be opened. */
    @FunctionalInterface
    public interface Opener {
        /**
         * Declares only FileNotFoundException, matching ContentResolver.openInputStream, so a
         * lambda around that call fits directly.
         */
        InputStream open() throws java.io.FileNotFoundException;
    }

    private static MessageDigest sha256() throws IOException {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            // Wraps NoSuchAlgorithmException so callers handle IOException only.
            throw new IOException(e);
        }
    }

    private static void copyTree(Node source, File dest, String relPath, MessageDigest digest, int depth)
            throws IOException {
        // The root's entries are copied at depth 0 and a folder k levels below the root at depth
        // k. A folder 33 levels down therefore reaches depth 33 and fails the whole import, even
        // when it is empty.
        if (depth > MAX_DEPTH) {
            throw new IOException("the folder is nested too deeply: " + relPath);
        }
        // Copies into a new list so sorting never touches the list the Node returned.
        ArrayList<Node> children = new ArrayList<>(source.children());
        // listing order varies between runs (SAF listings, File.list) — sort for a
        // stable key
        children.sort(Comparator.comparing(Node::name));
        for (Node child : children) {
            String name = child.name();
            // A name containing a separator or NUL, or equal to "." or "..", aborts the whole
            // import; it is never skipped or renamed.
            if (!isSafeEntryName(name)) {
                throw new IOException("invalid file name in the folder: " + name);
            }
            // Relative paths always use '/', so "mods/a.jar" hashes the same text at any depth.
            String childRel = relPath.isEmpty() ? name : relPath + "/" + name;
            File out = new File(dest, name);
            if (child.isDirectory()) {
                // mark the directory itself — an empty folder still belongs to the key
                digest.update(("D " + childRel + "\n").getBytes(StandardCharsets.UTF_8));
                // mkdirs returns false when the entry already exists, so two children with the
                // same name fail the import.
                if (!out.mkdirs()) {
                    throw new IOException("cannot create " + out);
                }
                copyTree(child, out, childRel, digest, depth + 1);
            } else {
                // The "F " marker and path go in before the content, and the zero byte after it.
                // Renaming a file or moving bytes between files therefore changes the key.
                digest.update(("F " + childRel + "\n").getBytes(StandardCharsets.UTF_8));
                try (InputStream in = child.open(); OutputStream os = new FileOutputStream(out)) {
                    if (in == null) {
                        throw new IOException("cannot open " + childRel);
                    }
                    copy(in, os, digest);
                }
                digest.update((byte) 0); // file boundary
            }
        }
    }

    /** Whether a single entry name cannot escape its folder. */
    public static boolean isSafeEntryName(String name) {
        // Checks one segment only: names like "..." or ".hidden" pass here.
        return name != null && !name.isEmpty() && !name.equals(".") && !name.equals("..")
                && name.indexOf('/') < 0 && name.indexOf('\\') < 0 && name.indexOf('\0') < 0;
    }

    private static void copy(InputStream in, OutputStream os, MessageDigest digest) throws IOException {
        byte[] buf = new byte[64 * 1024];
        int n;
        // Each chunk goes to the digest and then to the output, so the hash covers exactly what
        // was written.
        while ((n = in.read(buf)) > 0) {
            digest.update(buf, 0, n);
            os.write(buf, 0, n);
        }
    }

    /** Recursively delete {@code entry}, warning when something is left behind. */
    private static void deleteTree(File entry) {
        // A failed delete only produces a warning, so it never replaces the import's result or
        // exception.
        if (!Config.delete(entry)) {
            PackageService.warn("cannot delete " + entry);
        }
    }

    /**
     * The {@link Node} view of a file or directory on plain disk. {@code children()} lists
     * at call time and skips symbolic links.
     */
    public static Node fileNode(File dir) {
        return new Node() {
            public String name() {
                return dir.getName();
            }

            public boolean isDirectory() {
                return dir.isDirectory();
            }

            public List<Node> children() throws IOException {
                // list() returns null when dir is not a directory or cannot be read, and both
                // cases become an IOException.
                String[] entries = dir.list();
                if (entries == null) {
                    throw new IOException("cannot list " + dir);
                }
                ArrayList<Node> children = new ArrayList<>();
                for (String entry : entries) {
                    File child = new File(dir, entry);
                    // a directory symlink could lead anywhere — only real entries travel
                    if (!Files.isSymbolicLink(child.toPath())) {
                        children.add(fileNode(child));
                    }
                }
                return children;
            }

            public InputStream open() throws FileNotFoundException {
                // Only meaningful for files; copyTree calls open only on nodes that report
                // isDirectory false.
                return new FileInputStream(dir);
            }
        };
    }

    private static String hex(byte[] bytes) {
        // Okio renders two lowercase hex digits per byte.
        return ByteString.of(bytes).hex();
    }

    /**
     * SAF interop: imports a document or folder tree picked by the user. The calls query
     * the ContentResolver and copy bytes, so run them off the main thread.
     */
    public static final class Saf {
        private Saf() {
        }

        /** Copy an archive chosen from SAF into local managed storage. */
        public static File importDocument(Context context, Uri documentUri) throws IOException {
            ContentResolver resolver = context.getContentResolver();
            // "package.zip" is only the last-resort fallback; archiveName still sanitizes the name
            // and fixes its extension.
            String name = displayName(resolver, documentUri, "package.zip");
            // The lambda defers opening until importArchive has created its staging folder, and a
            // null stream there becomes an IOException.
            return LocalSources.importArchive(PackageService.get().dataDir(), name,
                    () -> openDocument(resolver, documentUri));
        }

        /** Copy a folder tree selected through ACTION_OPEN_DOCUMENT_TREE. */
        public static File importTree(Context context, Uri treeUri) throws IOException {
            ContentResolver resolver = context.getContentResolver();
            // The tree's root document id serves both for looking up its display name and as the
            // root node's documentId.
            String treeId = DocumentsContract.getTreeDocumentId(treeUri);
            String name = displayName(resolver,
                    DocumentsContract.buildDocumentUriUsingTree(treeUri, treeId), "package");
            // The root node is marked as a directory without querying its MIME type, so
            // importDirectory's folder check always passes for it.
            return LocalSources.importDirectory(PackageService.get().dataDir(),
                    new TreeNode(resolver, treeUri, treeId, name, true));
        }

        /** The document's display name, else the last segment of its URI, else {@code fallback}. */
        public static String displayName(Context context, Uri uri, String fallback) {
            return displayName(context.getContentResolver(), uri, fallback);
        }

        private static InputStream openDocument(ContentResolver resolver, Uri documentUri)
                throws FileNotFoundException {
            return resolver.openInputStream(documentUri);
        }

        private static String displayName(ContentResolver resolver, Uri uri, String fallback) {
            try (Cursor cursor = resolver.query(uri, new String[]{DocumentsContract.Document.COLUMN_DISPLAY_NAME},
                    null, null, null)) {
                // Guards against a null cursor, an empty result, an SQL NULL and a blank string
                // before trusting the provider's name.
                if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                    String name = cursor.getString(0);
                    if (name != null && !name.trim().isEmpty()) {
                        return name.trim();
                    }
                }
            } catch (RuntimeException ignored) {
                // names are cosmetic; fall back to the URI
            }
            // Falls back to the URI text: a last segment such as "primary:Download/pack.zip"
            // yields "pack.zip", the part after the last '/' or ':'.
            String last = uri.getLastPathSegment();
            if (last != null) {
                last = last.substring(Math.max(last.lastIndexOf('/'), last.lastIndexOf(':')) + 1).trim();
                if (!last.isEmpty()) {
                    return last;
                }
            }
            return fallback;
        }

        /**
         * Every child and content URI is rebuilt from the same treeUri plus a document id, so the
         * whole walk goes through the tree URI the user picked.
         */
        public static final class TreeNode implements Node {
            private final ContentResolver resolver;
            private final Uri treeUri;
            private final String documentId;
            private final String name;
            private final boolean directory;

            public TreeNode(ContentResolver resolver, Uri treeUri, String documentId, String name, boolean directory) {
                this.resolver = resolver;
                this.treeUri = treeUri;
                this.documentId = documentId;
                this.name = name;
                this.directory = directory;
            }

            @Override
            public String name() {
                return name;
            }

            @Override
            public boolean isDirectory() {
                return directory;
            }

            @Override
            public List<Node> children() throws IOException {
                ArrayList<Node> children = new ArrayList<>();
                Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, documentId);
                String[] projection = new String[]{
                        DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                        DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                        DocumentsContract.Document.COLUMN_MIME_TYPE
                };
                try (Cursor cursor = resolver.query(childrenUri, projection, null, null, null)) {
                    if (cursor == null) {
                        throw new IOException("cannot list " + name);
                    }
                    // Columns are read by projection position: 0 is the id, 1 the name, 2 the MIME
                    // type.
                    while (cursor.moveToNext()) {
                        String childId = cursor.getString(0);
                        String childName = cursor.getString(1);
                        String mime = cursor.getString(2);
                        if (childId == null || childName == null) {
                            continue; // one unreadable entry must not end the whole walk
                        }
                        // Only the exact directory MIME type marks a folder; a null or any other
                        // type is treated as a file and later opened for reading.
                        children.add(new TreeNode(resolver, treeUri, childId, childName,
                                DocumentsContract.Document.MIME_TYPE_DIR.equals(mime)));
                    }
                } catch (SecurityException | IllegalArgumentException e) {
                    // a missing permission is a failed source, not a crash
                    throw new IOException("cannot list " + name + ": " + e.getMessage(), e);
                }
                return children;
            }

            @Override
            public InputStream open() throws IOException {
                Uri docUri = DocumentsContract.buildDocumentUriUsingTree(treeUri, documentId);
                try {
                    // Permission and argument errors become IOException, so a revoked grant fails
                    // the import like any read error.
                    return resolver.openInputStream(docUri);
                } catch (SecurityException | IllegalArgumentException e) {
                    throw new IOException("cannot read " + name + ": " + e.getMessage(), e);
                }
            }
        }
    }

}
