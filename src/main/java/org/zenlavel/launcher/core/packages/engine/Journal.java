/*
 * Journals file changes in a workspace so that an interrupted package operation can be completed
 * or undone, under an exclusive lock that lock takes and close releases. A caller locks, calls
 * begin, then calls deleteFile, writeFile, createDirectory and deleteDirectoryOnCommit, and
 * finishes with commit or undo. Each of these change methods appends one JSON line to .lip/journal
 * before it touches the disk. commit stages state.json.tmp, appends Commit and moves the staged
 * file into place; complete then drops backups and queued directories and deletes the journal.
 * After a crash, recover rereads the journal and completes it if a Commit record survives,
 * otherwise replays it backward.
 */
package org.zenlavel.launcher.core.packages.engine;

import com.google.gson.JsonObject;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Journaled file operations guarded by a workspace-wide lock.
 *
 * <p>Every mutating operation and the replacement of {@code .lip/state.json}
 * appends a record before it begins; an interrupted operation leaves a
 * journal that {@link #recover} completes if it was committed and undoes
 * otherwise.
 */
final class Journal implements Closeable {

    static final String DIR = ".lip";
    /**
     * The journal and staged state paths are workspace-relative, so file resolves them like any
     * other rel path.
     */
    static final String FILE = DIR + "/journal";
    static final String STATE_TMP = DIR + "/state.json.tmp";

    /** Symbolic links are never followed. */
    private static final LinkOption NOFOLLOW = LinkOption.NOFOLLOW_LINKS;

    /**
     * Supplies the random 32-bit suffix of backup names; deleteFile draws again while a name is
     * taken.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    /** Canonical lock directories this process holds, so one process never locks a workspace twice. */
    private static final Set<String> HELD =
            Collections.synchronizedSet(new HashSet<>());

    /** The workspace every relative path resolves against. */
    final File root;

    /** The canonical path of the workspace's {@code .lip} directory, as held in {@code HELD}. */
    private final String key;

    /** The roots outside the workspace that paths may reach through leading {@code ../}. */
    private final List<String> outside;

    /** The lock file whose channel holds the exclusive lock. */
    private final RandomAccessFile lockFile;

    /**
     * Records of the current journal in file order, matching the disk through append and rewrite;
     * undo and complete replay them.
     */
    private final List<JsonObject> records = new ArrayList<>();
    /**
     * Paths already queued by deleteDirectoryOnCommit, so a repeated call writes no second record.
     */
    private final Set<String> onCommit = new HashSet<>();
    /**
     * Append stream opened by begin and set to null by closeOut, so append works only between
     * begin and the next closeOut.
     */
    private OutputStream out;

    private Journal(File root, List<String> outside, String key, RandomAccessFile lockFile) {
        this.root = root;
        this.outside = outside;
        this.key = key;
        this.lockFile = lockFile;
    }

    /** Takes the workspace exclusive lock, or fails. */
    public static Journal lock(File root) throws PackageException {
        return lock(root, Collections.emptyList());
    }

    /**
     * Takes the workspace exclusive lock, so two operations never share a
     * workspace.
     */
    public static Journal lock(File root, List<String> outside) throws PackageException {
        File dir = new File(root, DIR);
        String key;
        try {
            // The canonical path gives two spellings of one workspace the same key, so HELD
            // rejects a second lock in this process before the file lock is tried.
            key = dir.getCanonicalPath();
        } catch (IOException e) {
            throw io("Cannot lock the workspace " + root, e);
        }
        if (!HELD.add(key)) {
            throw new PackageException(PackageException.Kind.WORKSPACE_LOCKED, null,
                    "Another operation holds the workspace " + root);
        }
        // success stays false on every failure path, so finally closes the lock file and frees the
        // key; on success the returned Journal owns both.
        boolean success = false;
        RandomAccessFile random = null;
        try {
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("cannot create " + dir);
            }
            random = new RandomAccessFile(new File(dir, "lock"), "rw");
            // tryLock returns null when another process holds the lock; an overlapping lock inside
            // this JVM throws instead and gets the same error below.
            if (random.getChannel().tryLock() == null) {
                throw new PackageException(PackageException.Kind.WORKSPACE_LOCKED, null,
                        "Another operation holds the workspace " + root);
            }
            success = true;
            // The outside roots are copied, so later changes to the caller's list do not alter
            // which paths are safe.
            return new Journal(root, Collections.unmodifiableList(new ArrayList<>(outside)),
                    key, random);
        } catch (OverlappingFileLockException e) {
            throw new PackageException(PackageException.Kind.WORKSPACE_LOCKED, null,
                    "Another operation holds the workspace " + root);
        } catch (IOException e) {
            throw io("Cannot lock the workspace " + root, e);
        } finally {
            if (!success) {
                closeQuietly(random);
                HELD.remove(key);
            }
        }
    }

    /** Starts a journal and records {@code Begin}. */
    public void begin() throws PackageException {
        // Clearing first lets one Journal run successive operations; createNewFile refuses a
        // leftover journal, which must go through recover first.
        records.clear();
        onCommit.clear();
        try {
            File journal = file(FILE);
            if (!journal.createNewFile()) {
                throw new IOException("a journal already exists");
            }
            out = new FileOutputStream(journal, true);
        } catch (IOException e) {
            throw io("Cannot create the journal", e);
        }
        // Begin carries the empty path, which parse accepts because the empty string is safe, and
        // the start time under to.
        append(record("Begin", "", Instant.now().toString()));
    }

    /**
     * Writes the state to {@code state.json.tmp}, records {@code Commit}, then
     * moves the state into place and completes the journal.
     */
    public void commit(byte[] stateBytes) throws PackageException {
        File tmp = file(STATE_TMP);
        try (FileOutputStream o = new FileOutputStream(tmp)) {
            o.write(stateBytes);
            // sync puts the staged state on disk before Commit is written, so a recovery that sees
            // Commit has a full tmp file to move.
            o.getFD().sync();
        } catch (IOException e) {
            throw io("Cannot write " + STATE_TMP, e);
        }
        // From this record on, a crash is resolved by completing: recover finds Commit, and
        // complete moves the tmp file itself.
        append(record("Commit", null, null));
        try {
            Files.move(tmp.toPath(), file(".lip/state.json").toPath(),
                    StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            // The move failed, so the journal no longer records the commit.
            records.remove(records.size() - 1);
            // A copy is passed because rewrite clears this.records before refilling it from its
            // argument.
            rewrite(new ArrayList<>(records));
            throw io("Cannot replace the state file", e);
        }
        complete();
    }

    /** Moves {@code rel} to a random backup name, recording the backup first. */
    public void deleteFile(String rel) throws PackageException {
        check(rel);
        String backup;
        do {
            // The suffix is a dot, eight hex digits and .bak; for 42, a.txt becomes
            // a.txt.0000002a.bak. Any existing entry with that name, link or not, forces another
            // draw.
            backup = rel + String.format(
                    Locale.ROOT, ".%08x.bak", RANDOM.nextInt());
        } while (Files.exists(file(backup).toPath(), NOFOLLOW));
        // The Backup record is flushed before the move, so undo can move the file back if the
        // process stops in between.
        append(record("Backup", rel, backup));
        try {
            Files.move(file(rel).toPath(), file(backup).toPath(),
                    StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            throw io("Cannot delete or replace " + rel, e);
        }
    }

    public void writeFile(String rel, InputStream in) throws PackageException {
        // try-with-resources closes the caller's stream on every path, even when check rejects
        // rel.
        try (InputStream source = in) {
            check(rel);
            if (Files.exists(file(rel).toPath(), NOFOLLOW)) {
                // An existing entry is first moved to a backup, which undo restores; Files.copy,
                // lacking REPLACE_EXISTING, fails if an entry is still there.
                deleteFile(rel);
            }
            // Recorded before copying, so undo deletes a partly copied file too.
            append(record("CreateFile", rel, null));
            Files.copy(source, file(rel).toPath());
        } catch (IOException e) {
            throw io("Cannot write " + rel, e);
        }
    }

    public void createDirectory(String rel) throws PackageException {
        check(rel);
        // Recorded before mkdir, so undo may find no directory and checks isDirectory first; mkdir
        // fails if the entry exists or the parent is missing.
        append(record("CreateDirectory", rel, null));
        if (!file(rel).mkdir()) {
            throw io("Cannot create the directory " + rel, null);
        }
    }

    /** Journals a directory to delete once the state is committed successfully. */
    public void deleteDirectoryOnCommit(String rel) throws PackageException {
        check(rel);
        if (onCommit.add(rel)) {
            append(record("DeleteDirectoryOnCommit", rel, null));
        }
    }

    /** Resolves {@code rel} against the workspace, reaching paths above it through leading {@code ../}. */
    public File file(String rel) {
        return resolve(root, rel);
    }

    /** Whether {@code rel} is a path this journal may change. */
    public boolean safe(String rel) {
        return safe(rel, outside);
    }

    /**
     * Completes a journal that holds {@code Commit}, otherwise undoes its
     * operations.
     */
    public void recover(Listener listener) throws PackageException {
        records.clear();
        try {
            String text = new String(
                    Files.readAllBytes(file(FILE).toPath()), StandardCharsets.UTF_8);
            // Only text up to the last newline is kept, so a record cut off mid-write is dropped;
            // two full lines and a partial third yield two lines.
            int end = text.lastIndexOf('\n');
            String[] lines = end < 0
                    ? new String[0]
                    : text.substring(0, end).split("\n", -1);
            for (String line : lines) {
                JsonObject record = parse(line);
                if (record != null) {
                    records.add(record);
                }
            }
        } catch (IOException e) {
            throw io("Cannot read the journal", e);
        }
        boolean committed = false;
        for (JsonObject record : records) {
            // One Commit anywhere decides the direction, whatever its position.
            committed |= op(record).equals("Commit");
        }
        listener.log(Listener.Level.WARN,
                "Recovering an interrupted operation: "
                        + (committed ? "completing it" : "undoing it"));
        if (committed) {
            complete();
        } else {
            undo();
        }
    }

    /**
     * Replays the journal backward: a created file is deleted, a backed-up one
     * is restored, a created directory is removed unless a record that could
     * not be undone lies beneath it. Records that cannot be undone stay in the
     * journal; state.json is never touched.
     */
    public void undo() throws PackageException {
        // The append stream is closed first, since undo ends by rewriting or deleting the journal
        // file.
        closeOut();
        // A staged state is discarded, so state.json keeps its value from before the operation.
        deleteQuietly(file(STATE_TMP).toPath());
        List<JsonObject> failed = new ArrayList<>();
        // Records replay newest first, so a CreateFile is undone before the earlier Backup of the
        // same path moves the old file back.
        for (int i = records.size() - 1; i >= 0; i--) {
            JsonObject record = records.get(i);
            String op = op(record);
            String rel = record.has("path") ? path(record, "path") : null;
            Path path = rel == null ? null : file(rel).toPath();
            boolean undone = true;
            try {
                // A created file is kept when an earlier Backup of that path has lost its backup
                // file, so the only remaining content is not deleted.
                if (op.equals("CreateFile") && Files.exists(path, NOFOLLOW)
                        && !backupLost(i, rel)) {
                    Files.delete(path);
                } else if (op.equals("Backup")
                        && Files.exists(file(path(record, "to")).toPath(), NOFOLLOW)) {
                    // Whatever sits at the original path is removed first, so the restoring move
                    // finds no entry in its way.
                    Files.deleteIfExists(path);
                    Files.move(file(path(record, "to")).toPath(), path,
                            StandardCopyOption.ATOMIC_MOVE);
                } else if (op.equals("CreateDirectory")) {
                    undone = true;
                    for (JsonObject later : failed) {
                        // failed holds newer records that could not be undone; a directory a with
                        // such a record at a/b.txt beneath it is kept.
                        undone &= !path(later, "path").startsWith(rel + "/");
                    }
                    if (undone && Files.isDirectory(path, NOFOLLOW)) {
                        // File.delete leaves a non-empty directory in place, and the record still
                        // counts as undone.
                        file(rel).delete();
                    }
                }
            } catch (IOException | RuntimeException e) {
                // Any I/O or runtime error marks only this record as failed; replay continues with
                // older records.
                undone = false;
            }
            if (!undone) {
                // Inserting at the front keeps failed in journal order, oldest first.
                failed.add(0, record);
            }
        }
        if (!failed.isEmpty()) {
            // A fresh Begin heads the kept records so the rewritten journal parses as before; the
            // count below excludes it, and a later recover finds no Commit and undoes again.
            failed.add(0, record("Begin", "", null));
            rewrite(failed);
            throw new PackageException(PackageException.Kind.RECOVERY_FAILED, null,
                    (failed.size() - 1)
                            + " changes of the operation cannot be undone; the journal keeps them");
        }
        file(FILE).delete();
        records.clear();
    }

    /** Releases the lock. Idempotent. */
    @Override
    public void close() {
        closeOut();
        closeQuietly(lockFile);
        // Freeing the key lets this process lock the workspace again; closing the file also
        // releases the file lock held through its channel.
        HELD.remove(key);
    }

    /** Writes one record to the journal and keeps it in memory. */
    private void append(JsonObject record) throws PackageException {
        try {
            // Each record is one JSON line flushed at once, so a crash leaves at most a truncated
            // last line, which recover drops.
            out.write((record + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
        } catch (IOException e) {
            throw io("Cannot write the journal", e);
        }
        // Added only after the write succeeds, so a failed write leaves records unchanged.
        records.add(record);
    }

    /** Whether an earlier {@code Backup} of {@code rel} has lost its backup file. */
    private boolean backupLost(int from, String rel) {
        // Only records older than index from are scanned.
        for (int j = 0; j < from; j++) {
            JsonObject record = records.get(j);
            if (op(record).equals("Backup")
                    && path(record, "path").equals(rel)
                    && !Files.exists(file(path(record, "to")).toPath(), NOFOLLOW)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether a parent directory of {@code rel}, counted from the outside root
     * it lies under if any, is a symbolic link.
     */
    private boolean hasLinkedParent(String rel) {
        // With the outside root ../packs and rel ../packs/x/y, start is 8 and the loop tests
        // ../packs and ../packs/x; the leading .. and the leaf y are never tested.
        int start = 0;
        for (String root : outside) {
            if (rel.startsWith(root + "/")) {
                start = root.length();
                break;
            }
        }
        int at = start - 1;
        while ((at = rel.indexOf('/', at + 1)) >= 0) {
            if (Files.isSymbolicLink(file(rel.substring(0, at)).toPath())) {
                return true;
            }
        }
        return false;
    }

    /** Rejects paths that are unsafe or pass through a linked parent. */
    private void check(String rel) throws PackageException {
        if (!safe(rel) || hasLinkedParent(rel)) {
            throw new PackageException(PackageException.Kind.CONFLICT, null,
                    "A package operation cannot change " + rel);
        }
    }

    /** Parses one journal line; returns null for a malformed or unsafe record. */
    private JsonObject parse(String line) {
        JsonObject record;
        try {
            record = TextFormats.parseJson(line.getBytes(StandardCharsets.UTF_8))
                    .getAsJsonObject();
            // Commit needs no path; other ops must be known and carry a path that check would
            // accept, and a Backup also a to that check would accept.
            String op = Manifest.string(record, "op", true);
            if (!op.equals("Commit")) {
                if (!op.matches("Begin|CreateDirectory|CreateFile|Backup|DeleteDirectoryOnCommit")) {
                    return null;
                }
                String rel = Manifest.string(record, "path", true);
                if (!safe(rel) || hasLinkedParent(rel)) {
                    return null;
                }
                if ((op.equals("Backup")
                        && (!safe(Manifest.string(record, "to", true))
                        || hasLinkedParent(Manifest.string(record, "to", true))))) {
                    return null;
                }
            }
        } catch (RuntimeException e) {
            // Any runtime error from parsing or reading fields turns the line into null, and
            // recover skips it.
            return null;
        }
        return record;
    }

    /**
     * Finishes a committed journal: moves the state file into place, drops the
     * backups and deletes the recorded directories, deepest first. The journal
     * goes last.
     */
    private void complete() throws PackageException {
        closeOut();
        File tmp = file(STATE_TMP);
        // The tmp file still exists when commit's own move did not run, as on recovery; otherwise
        // it is already state.json.
        if (tmp.exists()) {
            try {
                Files.move(tmp.toPath(), file(".lip/state.json").toPath(),
                        StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException e) {
                throw io("Cannot replace the state file", e);
            }
        }
        List<String> deletions = new ArrayList<>();
        for (JsonObject record : records) {
            if (op(record).equals("Backup")) {
                // Backups are dropped because a committed operation keeps what replaced them.
                deleteQuietly(file(path(record, "to")).toPath());
            }
            if (op(record).equals("DeleteDirectoryOnCommit")) {
                deletions.add(path(record, "path"));
            }
        }
        // Reversed, so the largest PathDepth comes first; removing a/b before a lets a be empty
        // when its turn comes.
        deletions.sort(Comparator.comparingInt(new PathDepth()).reversed());
        for (String rel : deletions) {
            // The empty path resolves to the workspace itself, which is never removed.
            if (!rel.isEmpty() && Files.isDirectory(file(rel).toPath(), NOFOLLOW)) {
                file(rel).delete();
            }
        }
        // The journal goes last, so a crash earlier leaves Commit on disk and recovery repeats
        // these steps, each of which tolerates being already done.
        file(FILE).delete();
        records.clear();
    }

    private void rewrite(List<JsonObject> records) throws PackageException {
        StringBuilder text = new StringBuilder();
        for (JsonObject record : records) {
            text.append(record).append('\n');
        }
        try {
            // The append stream is closed and not reopened; out stays null afterwards.
            closeOut();
            TextFormats.writeAtomically(file(FILE),
                    text.toString().getBytes(StandardCharsets.UTF_8));
            // this.records changes only after the file is replaced, so a failed write leaves
            // memory as it was.
            this.records.clear();
            this.records.addAll(records);
        } catch (IOException e) {
            throw io("Cannot rewrite the journal", e);
        }
    }

    private void closeOut() {
        closeQuietly(out);
        out = null;
    }

    /**
     * second is stored under to; a null path or second leaves that key out, as in Commit.
     */
    private static JsonObject record(String op, String path, String second) {
        JsonObject record = new JsonObject();
        record.addProperty("op", op);
        if (path != null) {
            record.addProperty("path", path);
        }
        if (second != null) {
            record.addProperty("to", second);
        }
        return record;
    }

    private static String op(JsonObject record) {
        // A missing key fails with a runtime error, which undo catches per record.
        return record.get("op").getAsString();
    }

    private static String path(JsonObject record, String name) {
        return record.get(name).getAsString();
    }

    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
                // Closing is best effort.
            }
        }
    }

    private static void deleteQuietly(Path path) {
        try {
            Files.deleteIfExists(path);
        } catch (IOException ignored) {
            // Deleting is best effort.
        }
    }

    public static boolean exists(File root) {
        // True while a journal file remains in root, which begin refuses to overwrite.
        return new File(root, FILE).exists();
    }

    /**
     * Whether {@code rel} is a relative path without NUL that climbs only
     * below one of the outside roots.
     */
    public static boolean safe(String rel, List<String> outside) {
        // For a/../b, /a/../b/ contains /../, so it passes only through below, which rejects it;
        // ../packs/x passes when ../packs is an outside root.
        return rel != null
                && !rel.startsWith("/")
                && rel.indexOf('\0') < 0
                && (!("/" + rel + "/").contains("/../") || below(rel, outside));
    }

    /**
     * Whether {@code rel} climbs only through leading {@code ../} into one of
     * the outside roots, with no other dot segments or empty segments.
     */
    public static boolean below(String rel, List<String> outside) {
        String rest = rel;
        // Leading ../ steps are stripped; the rest must be a non-empty path with no ., .. or empty
        // segment, so ../w/./x fails on /./.
        while (rest.startsWith("../")) {
            rest = rest.substring(3);
        }
        if (rest.isEmpty() || rest.equals("..")
                || ("/" + rest + "/").contains("/../")
                || ("/" + rest + "/").contains("/./")
                || rest.contains("//")) {
            return false;
        }
        for (String o : outside) {
            // The original rel must start with a root plus a slash; the root alone does not match.
            if (rel.startsWith(o + "/")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Resolves {@code rel} against {@code root}, normalizing paths that climb
     * above it.
     */
    public static File resolve(File root, String rel) {
        if (rel.isEmpty()) {
            return root;
        }
        File file = new File(root, rel);
        // Only climbing paths are normalized: under root /r/ws, ../packs/x becomes /r/packs/x,
        // while other paths keep their segments.
        if (rel.startsWith("../")) {
            return file.toPath().normalize().toFile();
        }
        return file;
    }

    /**
     * The layout's pack and world directories that lie outside the workspace
     * through leading {@code ../} and are otherwise well formed.
     */
    public static List<String> outsideRoots(BedrockLayout existing) {
        List<String> roots = new ArrayList<>();
        // A missing or unavailable layout gives no outside roots, so no ../ path is safe.
        if (existing == null || existing.unavailable != null) {
            return roots;
        }
        String[] kinds = {
                existing.behaviorPacks, existing.resourcePacks,
                existing.skinPacks, existing.worlds};
        for (String kind : kinds) {
            if (kind == null || !kind.startsWith("../")) {
                continue;
            }
            String rest = kind;
            while (rest.startsWith("../")) {
                rest = rest.substring(3);
            }
            // The same shape checks as in below, plus no trailing slash, because below and
            // hasLinkedParent add one when matching a root.
            if (rest.isEmpty() || rest.equals("..")
                    || ("/" + rest + "/").contains("/../")
                    || ("/" + rest + "/").contains("/./")
                    || rest.contains("//") || rest.endsWith("/")) {
                continue;
            }
            roots.add(kind);
        }
        return roots;
    }

    public static PackageException io(String message, Exception cause) {
        // The cause's toString is appended after a colon; a null cause, as createDirectory passes,
        // adds nothing.
        return new PackageException(PackageException.Kind.IO, null,
                message + (cause == null ? "" : ": " + cause), cause);
    }
}
