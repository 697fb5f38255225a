/*
 * Turns package requests into a set of selected packages and an order to install them in.
 * Candidates lists the possible versions of one source (git tags, a pinned commit, CurseForge
 * files, a URL or a local path) and reads them lazily through the resolver's cached read, newest
 * first. Search walks the request list depth first: it selects a candidate, appends that
 * candidate's dependencies as new requests, and undoes everything when a later request fails.
 * solve runs the search and then orders the members with a pass over strongly connected
 * components. All of these types share the resolver's caches of refs, reads, candidates, assets
 * and CurseForge projects for the resolver's lifetime, and every archive it opens stays open until
 * close.
 */
package org.zenlavel.launcher.core.packages.engine;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import lombok.SneakyThrows;

/**
 * Turns {@link Source}s into installable packages.
 *
 * <p>One Resolver caches what it learns while it lives: the refs of every repository, the read of every
 * commit or file, the candidates of every request and the project of every CurseForge source. Requests are
 * solved by a backtracking search that tries the newest candidate of each request first.</p>
 */
final class Resolver implements Closeable {
    /** The candidates of one source and range, read lazily, newest first. */
    public final class Candidates {
        /**
         * Each pair is consumed once, in order, by get through next. The commit is null for a URL,
         * local or CurseForge source. The version is the tag or file version that read checks the
         * manifest against, or null for a branch, a pinned commit or a non-repository source.
         */
        private final List<String[]> archives = new ArrayList<>(); // [commit, version] to read, newest first
        /**
         * Only reads that produced a manifest with an entry for this environment, inside the
         * range, land here. Positions never change, so get(i) always returns the same candidate.
         */
        private final List<Candidate> loaded = new ArrayList<>();
        /**
         * Index of the next pair in archives to read. It only grows, so one Candidates reads each
         * pair at most once.
         */
        private int next;
        /**
         * The most recent ref, project or read failure. A later successful read does not clear it,
         * and none() uses it only when no candidate was found.
         */
        private PackageException failure;
        /**
         * Set as soon as any read had a manifest but no entry for the variant, side and platform.
         * none() then reports that before any other failure.
         */
        private boolean entryless;
        final Source source;
        final String rangeText;
        private final SemVer.Range range;
        /**
         * Passed to every read so that the cached read is bypassed. It is also part of the key
         * under which resolve caches this object.
         */
        private final boolean fresh;

        public Candidates(Source source, String rangeText, boolean fresh) throws PackageException {
            this.source = source;
            this.rangeText = rangeText;
            this.range = rangeText == null ? null : SemVer.Range.parse(rangeText);
            this.fresh = fresh;
            // A range that does not parse is rejected here, before any ref or file is fetched.
            if (rangeText != null && range == null) {
                throw new PackageException(PackageException.Kind.INVALID_ARGUMENT, rangeText,
                        "'" + rangeText + "' is not a range");
            }

            // A URL or local source has exactly one possible package, so a single pair with both
            // halves null is queued, and read uses the location alone.
            if (source.kind != Source.Kind.REPO) {
                this.archives.add(new String[2]);
                return;
            }

            // The versions of a CurseForge source are the files of its project, filtered by version and range.
            if (isCurseForge(source)) {
                // CurseForge files are addressed by file version only, so a branch, tag or commit
                // is refused outright rather than ignored.
                if (source.branch != null || source.tag != null || source.rev != null) {
                    throw new PackageException(PackageException.Kind.INVALID_ARGUMENT, source.toString(),
                            "A package of CurseForge is installed by version only"
                                    + " (e.g. '" + source.location + "@1234567.0.0', the version of the file 1234567),"
                                    + " not by branch, tag or commit.");
                }
                // A project load failure is kept for none() instead of being thrown, which leaves
                // archives empty so that get finds no candidate.
                try {
                    for (SemVer v : curseForgeProject(source).versions) {
                        // An exact version keeps only the file whose version compares equal. For
                        // example, @1234567.0.0 keeps the single file 1234567. Otherwise every
                        // file inside the range is queued, in the order the project lists them.
                        if (source.version != null && v.compareTo(source.version) != 0) {
                            continue;
                        }
                        if (range != null && !range.matches(v)) {
                            continue;
                        }
                        this.archives.add(new String[]{null, v.toString()});
                    }
                } catch (PackageException e) {
                    this.failure = e;
                }
                return;
            }

            if (source.rev != null) {
                // A pinned commit is read as is, without a tag version.
                this.archives.add(new String[]{source.rev, null});
                return;
            }

            // refs throws every failure except a network one, which it remembers. Only the
            // rethrown network failure reaches this catch and is kept for none().
            try {
                selectRefs(refs(source.location));
            } catch (PackageException e) {
                this.failure = e;
            }
        }

        /**
         * Fills archives from the repository's refs. With a version, branch or tag given, only the
         * matching ref is queued. Otherwise, every tag of the form v<semver> that fits the range
         * is queued, newest first.
         */
        private void selectRefs(List<Git.Ref> refs) {
            // A version, branch or tag names one ref; with none given, every version tag in the range is a
            // candidate, newest first.
            String wanted = source.version != null ? "refs/tags/v" + source.version
                    : source.branch != null ? "refs/heads/" + source.branch
                    : source.tag != null ? "refs/tags/" + source.tag : null;

            List<Object[]> tags = new ArrayList<>();
            for (Git.Ref ref : refs) {
                // Only refs under refs/tags/v carry a version. For example, refs/tags/v1.2.0 gives
                // the text 1.2.0. Any other ref gives a null tag, and value is used only when it
                // is not null.
                String tag = ref.name.startsWith("refs/tags/v") ? ref.name.substring("refs/tags/v".length()) : null;
                SemVer value = SemVer.parse(tag);

                // When a ref is wanted, the range plays no part in choosing it, and tags stays
                // empty, because the branch below requires wanted to be null. The range is checked
                // later, against the manifest version, in get.
                if (wanted != null && ref.name.equals(wanted)) {
                    // A branch carries no tag version; a tag carries its version only when it parses.
                    this.archives.add(new String[]{ref.commit, source.branch == null && value != null ? tag : null});
                } else if (wanted == null && value != null && (range == null || range.matches(value))) {
                    tags.add(new Object[]{value, ref.name, ref.commit});
                }
            }

            // Sorted by version, then by ref name, and then reversed, so the newest version comes
            // first. Two refs with equal versions are ordered by ref name in reverse, which keeps
            // the order deterministic.
            tags.sort(Comparator
                    .comparing((Object[] b) -> (SemVer) b[0])
                    .thenComparing(b -> (String) b[1])
                    .reversed());
            for (Object[] b : tags) {
                // The pair carries the tag text as written, not a normalised SemVer. read
                // therefore compares the manifest version against that exact text.
                this.archives.add(new String[]{(String) b[2], ((String) b[1]).substring("refs/tags/v".length())});
            }
        }

        /** The index-th candidate, newest first; null when there is none. */
        public Candidate get(int index) throws PackageException {
            // Pairs are read until the requested index is filled or archives runs out. For
            // example, if the first two pairs fail to read, get(0) reads three pairs to produce
            // its candidate, and a later get(1) resumes at the fourth.
            while (this.loaded.size() <= index && this.next < this.archives.size()) {
                String[] sel = this.archives.get(this.next++);

                // Progress is reported as position next-1 out of archives.size(), keyed by the
                // source.
                Resolver.this.http.listener.progress("resolve:" + this.source, Listener.Stage.RESOLVE,
                        this.source.toString(), this.next - 1, this.archives.size(), false);

                // read caches by location, commit and file version. Another Candidates for the
                // same source with a different range reuses these reads instead of fetching again.
                Read read = Resolver.this.read(this.source, sel[0], sel[1], this.fresh);

                // A read outcome lands in exactly one of four cases: failed read, no entry for
                // this environment, version outside the range, or accepted. The range check on the
                // manifest version matters for branch, tag and commit refs, whose selection never
                // consulted the range.
                Manifest.Entry entry = read.manifest == null ? null
                        : read.manifest.entry(this.source.variant, Resolver.this.side, Resolver.this.platform);

                // Overwrites any earlier failure, so none() reports the last failed read.
                if (read.manifest == null) {
                    this.failure = read.failure;
                } else if (entry == null) {
                    this.entryless = true;
                } else if (this.range != null && !this.range.matches(read.manifest.version)) {
                    // The version of the package file is outside the range.
                } else {
                    this.loaded.add(new Candidate(this.source, read.manifest, entry, sel[0], read.archive));
                    // An accepted candidate keeps the read's archive, so the reset below is
                    // skipped.
                    continue;
                }

                // A repository read that yields no candidate does not keep its archive.
                if (this.source.kind == Source.Kind.REPO && !isCurseForge(this.source)) {
                    // Only the reference is cleared; the archive stays in opened and is closed
                    // with the resolver, and heldArchives stops counting this read. A CurseForge
                    // read keeps its archive because Candidate.archive refetches a dropped archive
                    // through git only.
                    read.archive = null;
                }
            }

            // An index past the last readable candidate yields null, which search takes as the end
            // of its choices.
            return index < this.loaded.size() ? this.loaded.get(index) : null;
        }

        /**
         * The failure to report when no candidate was found: a network failure stays a {@code NETWORK} error,
         * reported as itself.
         */
        public PackageException none() {
            // Builds the label used in the messages. For example, a source printed as x with range
            // ^1.0 gives "x ^1.0", and without a range just "x".
            String rangeText = this.source + (this.rangeText == null ? "" : " " + this.rangeText);
            if (this.entryless) {
                return new PackageException(PackageException.Kind.NO_ENTRY_FOR_ENVIRONMENT, this.source.toString(),
                        "No package of " + rangeText + " has an entry for the side " + Resolver.this.side
                                + " and the platform " + Resolver.this.platform);
            }
            // A network failure is returned as its own kind, with its argument replaced by this
            // source.
            if (this.failure != null && this.failure.kind == PackageException.Kind.NETWORK) {
                return this.failure.withArgument(this.source.toString());
            }
            // Anything else becomes NO_PACKAGE_FOUND. The message appends the kept failure's
            // message if there is one. Otherwise it appends "no matching tag" when nothing was
            // queued, or nothing at all when every read succeeded but none fitted.
            return new PackageException(PackageException.Kind.NO_PACKAGE_FOUND, this.source.toString(),
                    "No package found for " + rangeText
                            + (this.failure != null ? ": " + this.failure.getMessage()
                               : this.archives.isEmpty() ? ": no matching tag" : ""));
        }

    }

    /** One package under consideration. */
    public final class Candidate {
        final Source source;
        final Manifest manifest;
        final Manifest.Entry entry;
        final String commit; // null for a downloaded archive
        /**
         * Built from the manifest id through the source, and always compared through key, so
         * letter case does not matter.
         */
        final String identity;
        /**
         * Null for a candidate made from the state file, or when the read that produced it had
         * dropped its archive.
         */
        private Archive archive; // the contents of the package - fetched on first use
        /**
         * Null until modNames computes it, unless installed has already filled it from the
         * package's file list.
         */
        private List<String> modNames; // one per mcmods asset, in order

        public Candidate(Source source, Manifest manifest, Manifest.Entry entry, String commit, Archive archive) {
            this.source = source;
            this.manifest = manifest;
            this.entry = entry;
            this.commit = commit;
            this.identity = source.identity(manifest.id);
            this.archive = archive;
        }

        public String version() {
            return this.manifest.version;
        }

        /** The contents of the package, fetched on first use. */
        public Archive archive() throws PackageException {
            // The archive is fetched only when it is missing. The read is not fresh, so it
            // normally returns the cached outcome for this source and commit.
            if (this.archive == null) {
                Read read = read(this.source, this.commit, isCurseForge(this.source) ? version() : null, false);
                // A cached read with a manifest but no archive had its archive dropped by
                // Candidates.get, so the commit is fetched directly through git.
                if (read.archive == null && read.manifest != null) {
                    // The read dropped its archive; the commit is fetched again.
                    read.archive = Resolver.this.git.archive(this.source.location, this.commit, this.source.toString());
                    Resolver.this.opened.add(read.archive);
                }
                if (read.archive == null) {
                    // No archive means the read failed. Its failure is rethrown with the source as
                    // its argument.
                    throw read.failure.withArgument(this.source.toString());
                }
                this.archive = read.archive;
            }
            return this.archive;
        }

        /** The first mod name of the package, or null when it has none. */
        public String modName() {
            // May fetch every mcmods asset and throws the same package errors as modNames.
            List<String> names = modNames();
            return names.isEmpty() ? null : names.get(0);
        }

        /** The mod names, one per mcmods asset, in asset order - read from the manifest.json of each asset. */
        @SneakyThrows
        public List<String> modNames() {
            // Memoised. Only a complete, successful pass stores the list, so a failing package
            // throws again on every call.
            if (this.modNames != null) {
                return this.modNames;
            }

            List<String> names = new ArrayList<>();
            // Exactly one name per mcmods asset is produced. An asset whose name cannot be read
            // fails the whole package instead of being skipped.
            for (Manifest.Asset asset : this.entry.mcmods()) {
                JsonElement name = null;
                try {
                    // asset may fetch the asset over the network. Its PackageException is not
                    // caught here and escapes through SneakyThrows. Only the manifest.json at the
                    // root of the asset is consulted.
                    byte[] bstick = asset(this, asset).read("manifest.json");
                    JsonElement stick = bstick == null ? null : TextFormats.parseJson(bstick);
                    // A manifest.json that is not a JSON object gives no name.
                    if (stick != null && stick instanceof JsonObject) {
                        name = stick.getAsJsonObject().get("name");
                    }
                } catch (IOException | IllegalArgumentException e) {
                    // An unreadable or malformed manifest.json yields no mod name; the check below fails the package.
                }
                // The name must be a JSON string matching MOD_NAME. For example, my_mod-1.2
                // passes, while "-mod", "my mod" or a number fails the package.
                if (name == null || !(name instanceof JsonPrimitive)
                        || !name.getAsJsonPrimitive().isString() || !MOD_NAME.matcher(name.getAsString()).matches()) {
                    throw new PackageException(PackageException.Kind.INVALID_PACKAGE, this.source.toString(),
                            "The mod name of " + this.identity + " cannot be read from the manifest.json"
                                    + " of its mcmod asset" + (this.entry.mcmods().size() > 1
                                    ? " (" + asset.describe() + ")" : ""));
                }
                // Names are compared through key, so MyMod and mymod in two assets count as a
                // duplicate and fail the package.
                for (String seen : names) {
                    if (key(seen).equals(key(name.getAsString()))) {
                        throw new PackageException(PackageException.Kind.INVALID_PACKAGE, this.source.toString(),
                                "Two mcmod assets of " + this.identity + " have the mod name " + seen);
                    }
                }
                names.add(name.getAsString());
            }
            this.modNames = Collections.unmodifiableList(names);
            return this.modNames;
        }

        /** The mod name of one asset. */
        public String modName(Manifest.Asset asset) {
            // The name is looked up at the position of the asset in mcmods. An asset that is not
            // among them gives index -1, which the list rejects with IndexOutOfBoundsException.
            return modNames().get(this.entry.mcmods().indexOf(asset));
        }

        /** Whether the state file records this very package: identity, version, commit and, for a local source, its path. */
        public boolean sameAs(StateFile.Pkg pkg) {
            // Identity is compared case-insensitively, and the version and the commit must be
            // equal, with a null commit matching only a null commit. A local source must also have
            // the same path text, since the same version may sit at another path.
            return key(this.identity).equals(key(pkg.identity()))
                    && version().equals(pkg.manifest.version)
                    && (this.commit == null ? pkg.commit == null : this.commit.equals(pkg.commit))
                    && (this.source.kind != Source.Kind.LOCAL || this.source.toString().equals(pkg.ref));
        }
    }

    /** A selected package: one per identity. */
    public static final class Member {
        /**
         * Member is keyed in Search.members by key(identity); only one member exists per identity.
         */
        final Candidate candidate;
        // Whether a request that selected or reused this member was explicit.
        boolean explicit;

        public Member(Candidate candidate, boolean explicit) {
            this.candidate = candidate;
            this.explicit = explicit;
        }
    }

    /** One requirement to satisfy: a dependency, or an argument of the command line. */
    public static final class Request {
        final Source source;
        /**
         * Kept as text and parsed wherever a range is needed; satisfies treats an unparsable range
         * as not satisfied.
         */
        final String range; // null for any version
        final boolean explicit; // recorded as {@code explicit} when it makes the member
        /**
         * Passed to resolve, where it bypasses the read cache and is part of the candidates cache
         * key.
         */
        final boolean fresh;
        /**
         * Dependencies queued by select always set this, so an installed dependency that still
         * fits is kept instead of being upgraded.
         */
        final boolean keep; // reuse an installed package matching the request instead of taking the newest
        /**
         * A null value marks a command-line argument, whose failures are thrown at once instead of
         * recorded for backtracking.
         */
        final String neededBy; // null for an argument of the command line
        /**
         * Not set by the constructor; it stays false unless a caller sets it after building the
         * request.
         */
        boolean replaceable; // a selected package that has one of its mod names may stand in for it

        public Request(Source source, String range, boolean explicit, boolean fresh, boolean keep, String neededBy) {
            this.source = source;
            this.range = range;
            this.explicit = explicit;
            this.fresh = fresh;
            this.keep = keep;
            this.neededBy = neededBy;
        }
    }

    /** The backtracking search: take the newest choice of each request, descend, and on conflict try the next one. */
    public final class Search {
        /**
         * Selection order is kept so that the selected set reads in the order the search chose it;
         * order later sorts it for installation.
         */
        final Map<String, Member> members = new LinkedHashMap<>(); // by identity, in insertion order
        /**
         * Keyed by key(mod name), so two packages may not hold names that differ only in case.
         */
        final Map<String, String> mods = new HashMap<>();   // by mod name -> the identity that has it
        /**
         * Filled by solve from the existing packages. content and kept requests draw on it, but
         * nothing here removes from it.
         */
        final Map<String, Candidate> installed = new HashMap<>(); // by identity
        /**
         * Only the first failure is stored. Later dead ends during backtracking do not overwrite
         * it, so solve reports the first request that could not be satisfied.
         */
        PackageException failure; // the first one reached

        @SneakyThrows
        public boolean search(List<Request> requests, int index) {
            if (index == requests.size()) {
                return true;
            }

            Request request = requests.get(index);

            // The client game is not a package: it is checked against the game of the instance.
            if (request.source.kind == Source.Kind.REPO && ClientGame.is(request.source.location)) {
                String refusal = clientGame(request);
                if (refusal == null) {
                    return search(requests, index + 1);
                }
                // A command-line argument is thrown at once. A dependency only fails this branch
                // of the search.
                if (request.neededBy == null) {
                    throw new PackageException(PackageException.Kind.NO_PACKAGE_FOUND, request.source.toString(),
                            refusal);
                }
                return fail(request, null, refusal);
            }

            // The dedicated server is not a package either, and is never satisfied here.
            if (isServer(request.source)) {
                String abstained = "github.com/LiteLDev/bds names the dedicated server, which is not a package"
                        + " and which Zenlavel Launcher does not run: it is never downloaded, and only a"
                        + " server workspace of lip has it";

                if (request.neededBy == null) {
                    throw new PackageException(PackageException.Kind.INVALID_ARGUMENT, request.source.toString(),
                            abstained);
                }

                return fail(request, null, abstained);
            }

            // Content is never resolved: it is installed or it is missing.
            if (isContent(request.source)) {
                return content(requests, index, request);
            }

            // The first member that stands in for the request settles it.
            for (Member member : this.members.values()) {
                if (!standsIn(member.candidate, request)) {
                    continue;
                }
                boolean was = member.explicit;
                member.explicit |= request.explicit;
                if (search(requests, index + 1)) {
                    return true;
                }
                // Undoing the explicit flag keeps a failed branch from leaving a member marked
                // explicit by a request that was never settled.
                member.explicit = was;
                return false;
            }

            // Another package of the same identity is already selected.
            String identity = request.source.kind == Source.Kind.REPO ? key(request.source.identity(request.source.location)) : null;
            if (identity != null && this.members.containsKey(identity)) {
                return fail(request, null, "it needs another package of the identity "
                        + this.members.get(identity).candidate.identity);
            }

            // A kept request tries an installed package that stands in for it before any other choice.
            Candidate kept = null;
            if (request.keep) {
                // Every installed candidate that stands in overwrites kept, so the last one met in
                // the map's iteration order is the one tried.
                for (Candidate candidate : this.installed.values()) {
                    if (standsIn(candidate, request)) {
                        kept = candidate;
                    }
                }
            }

            Candidates choices = null;
            int tried = 0;
            // Index -1 is the kept package; indexes from 0 on are the resolved choices, newest
            // first. The loop ends only by returning.
            for (int i = kept == null ? 0 : -1; ; i++) {
                if (i >= 0 && choices == null) {
                    // Only resolved once a choice beyond the kept package is needed.
                    choices = resolve(request.source, request.range, request.fresh);
                }
                Candidate candidate = i < 0 ? kept : choices.get(i);
                // Running out of choices with tried at 0 means nothing fitted at all, which is
                // thrown for an argument and recorded for a dependency. Running out after some
                // tries means every choice failed deeper down, where the failure was already
                // recorded.
                if (candidate == null) {
                    if (tried == 0) {
                        PackageException none = choices.none();
                        if (request.neededBy == null) {
                            throw none;
                        }
                        return fail(request, none, none.getMessage());
                    }
                    return false;
                }

                // The kept package is also among the choices; it is not tried twice.
                if (i >= 0 && kept != null && candidate.version().equals(kept.version())
                        && key(candidate.identity).equals(key(kept.identity))) {
                    continue;
                }
                tried++;

                String sid = key(candidate.identity);
                // A choice whose identity another source already selected is recorded as a
                // failure, only if it is the first, and the loop moves on to the next choice
                // instead of returning.
                if (this.members.containsKey(sid)) {
                    fail(request, null, "its package " + candidate.identity + " is already selected from "
                            + this.members.get(sid).candidate.source);
                } else if (select(requests, index, request, candidate)) {
                    return true;
                }
            }
        }

        /** Whether a candidate satisfies the request and, when the candidate is pinned to a ref, may stand in for it. */
        private boolean standsIn(Candidate candidate, Request request) throws PackageException {
            // A pinned candidate may stand in for a request only in one of three cases. The
            // request names a ref itself, in which case satisfies compared the refs. Or the
            // candidate's tag version fits the range. Or the request's own resolution has at least
            // one candidate, which may fetch refs and read packages.
            return satisfies(candidate, request)
                    && (!candidate.source.hasRef()
                        || request.source.hasRef()
                        || tagSatisfies(candidate.source, request)
                        || resolve(request.source, request.range, request.fresh).get(0) != null);
        }

        /** Whether the version of a source satisfies the range of the request. */
        private boolean tagSatisfies(Source tagged, Request request) {
            // A source without a version, such as a branch or a commit, never satisfies by tag. A
            // null range accepts any version.
            return tagged.version != null
                    && (request.range == null || SemVer.Range.parse(request.range).matches(tagged.version));
        }

        /** Content is {@code zenlavel.internal/<id>}: it carries no ref and is never downloaded. */
        private boolean content(List<Request> requests, int index, Request request) throws PackageException {
            // Content is keyed by its location. It is never resolved or fetched: it comes only
            // from the members already selected or from the installed packages.
            String identity = key(request.source.identity(request.source.location));
            SemVer.Range wanted = request.range == null ? null : SemVer.Range.parse(request.range);

            if (request.source.hasRef()) {
                return refuse(request, request.source.location + " is content of this launcher, which has no"
                        + " versions to pick");
            }

            // Content already selected settles the request when its version is in range.
            Member placed = this.members.get(identity);
            // Content already selected settles the request when it fits. An out-of-range selection
            // refuses the request, and no other version is looked for.
            if (placed != null) {
                if (wanted != null && !wanted.matches(placed.candidate.version())) {
                    return refuse(request, "its package " + placed.candidate.identity + " "
                            + placed.candidate.version() + " is already selected");
                }
                boolean was = placed.explicit;
                placed.explicit |= request.explicit;
                if (search(requests, index + 1)) {
                    return true;
                }
                placed.explicit = was;
                return false;
            }

            Candidate installed = this.installed.get(identity);
            // Installed content in range goes through select, so its mod names and dependencies
            // are checked and queued like those of any other package.
            if (installed != null && (wanted == null || wanted.matches(installed.version()))) {
                return select(requests, index, request, installed);
            }

            // For example, installed content at 1.0.0 with a requested range ^2.0.0 appends " in a
            // version of ^2.0.0" to the refusal; content that is absent appends nothing.
            return refuse(request, request.source.location + " is content of this launcher that is not installed"
                    + (installed == null ? "" : " in a version of " + request.range)
                    + "; it is never downloaded, so import it again");
        }

        // Selects a candidate, queues its dependencies and descends; on failure everything is undone.
        private boolean select(List<Request> requests, int index, Request request, Candidate candidate) {
            // Mod names are checked before anything is changed, so a conflict returns without
            // anything to undo.
            String sid = key(candidate.identity);

            // Two packages may not share a mod name; a replaceable request is settled by the one that has it.
            for (String mod : candidate.modNames()) {
                String holder = this.mods.get(key(mod));
                if (holder == null) {
                    continue;
                }
                // A replaceable request skips this candidate entirely and continues with the next
                // request, adding no member. The package that already holds the mod name serves in
                // its place.
                if (request.replaceable) {
                    Resolver.this.http.listener.log(Listener.Level.INFO, this.members.get(holder).candidate.identity
                            + " replaces " + candidate.identity + ", which has its mod name " + mod);
                    return search(requests, index + 1);
                }
                return fail(request, null, candidate.identity + " has the mod name " + mod
                        + " of " + this.members.get(holder).candidate.identity);
            }

            this.members.put(sid, new Member(candidate, request.explicit));
            for (String mod : candidate.modNames()) {
                this.mods.put(key(mod), sid);
            }
            // Dependencies are appended at the end of the list, so they are searched after every
            // request already queued, and dependencies of later selections come after them.
            int before = requests.size();
            for (Map.Entry<String, String> dependency : candidate.entry.deps.entrySet()) {
                // Each dependency becomes a request that is not explicit, not fresh and kept, and
                // records this candidate as the one needing it.
                requests.add(new Request(Source.parse(dependency.getKey()), dependency.getValue(),
                        false, false, true, candidate.identity));
            }
            if (search(requests, index + 1)) {
                return true;
            }
            // Undone in reverse: the appended dependencies, the member and its mod names, so the
            // caller sees the state it had before select.
            requests.subList(before, requests.size()).clear();
            this.members.remove(sid);
            for (String mod : candidate.modNames()) {
                this.mods.remove(key(mod));
            }
            return false;
        }

        /**
         * Always returns false so that callers can return it directly. Once a failure is stored,
         * later calls change nothing.
         */
        private boolean fail(Request request, PackageException cause, String detail) {
            if (this.failure != null) {
                return false;
            }
            // The kind stays NETWORK only when the cause was a network failure; every other cause,
            // or none, gives UNSATISFIABLE.
            PackageException.Kind kind = cause != null && cause.kind == PackageException.Kind.NETWORK
                    ? PackageException.Kind.NETWORK : PackageException.Kind.UNSATISFIABLE;
            this.failure = new PackageException(kind, request.source.toString(),
                    "Cannot satisfy " + request.source + (request.range == null ? "" : " " + request.range)
                            + (request.neededBy == null ? "" : " (needed by " + request.neededBy + ")")
                            + ": " + detail, cause);
            return false;
        }

        /** Throws for a request of the command line; fails the search for a dependency. */
        private boolean refuse(Request request, String detail) throws PackageException {
            if (request.neededBy == null) {
                throw new PackageException(PackageException.Kind.NO_PACKAGE_FOUND,
                        request.source.toString(), detail);
            }
            return fail(request, null, detail);
        }

        /**
         * Checks a request of the client game against the game of the instance.
         *
         * @return The reason it cannot be satisfied, or null when it can.
         */
        private String clientGame(Request request) {
            // The client game has no variants, so any non-empty variant is refused.
            if (!request.source.variant.isEmpty()) {
                return "the client game github.com/LiteLDev/minecraft has no variant \"" + request.source.variant + "\"";
            }
            // With no known game, every request passes, after a warning.
            if (Resolver.this.game == null) {
                // An unknown game is taken to satisfy the request.
                Resolver.this.http.listener.log(Listener.Level.WARN, "The game version of the instance is not"
                        + " known; taking it to satisfy " + request.source
                        + (request.range == null ? "" : " " + request.range));
                return null;
            }
            if (request.range != null && !ClientGame.satisfies(Resolver.this.game, request.range)) {
                return "the game of the instance is Minecraft " + Resolver.this.game
                        + ", which " + request.range + " does not match";
            }
            // A pinned version must compare equal to one of the versions ClientGame lists for the
            // instance's game, each parsed as a SemVer.
            if (request.source.version != null) {
                for (String version : ClientGame.versions(Resolver.this.game)) {
                    if (SemVer.parse(version).compareTo(request.source.version) == 0) {
                        return null;
                    }
                }
                return "the game of the instance is Minecraft " + Resolver.this.game
                        + ", not " + request.source.version;
            }
            return null;
        }
    }

    /**
     * A mod name starts with a letter or digit, and after that may also use dots, underscores and
     * hyphens. For example, a.b_c-1 matches and .hidden does not.
     */
    private static final Pattern MOD_NAME = Pattern.compile("[A-Za-z0-9][A-Za-z0-9._-]*");
    final String side;
    final String platform;
    /**
     * Already trimmed, and null when not known. It is passed to CurseForge.load and checked by
     * clientGame.
     */
    final String game; // the game version passed to CurseForge and checked by the client game; null when not known
    private final Git git;
    final Http http;
    /**
     * Only a list or a network failure is stored; any other failure is thrown each time without
     * being cached.
     */
    private final Map<String, Object> refs = new HashMap<>(); // repo key -> List<Git.Ref> or PackageException
    /**
     * A fresh read skips the lookup but still stores its outcome, replacing what was cached.
     */
    private final Map<String, Read> reads = new HashMap<>(); // read key -> outcome
    private final Map<String, Candidates> resolved = new HashMap<>(); // candidates key -> the lazy candidates
    /**
     * Keyed by the asset url, or by "src", the identity hash of the parent archive and the
     * embedded path.
     */
    private final Map<String, Archive> assets = new HashMap<>(); // asset key -> the fetched asset
    /**
     * Archives are added when opened, even when their read later fails, and all are closed by
     * close.
     */
    private final List<Archive> opened = new ArrayList<>(); // everything opened; closed with the resolver
    private final Map<String, Object> curseForgeProjects = new HashMap<>(); // project key -> CurseForge.Project or PackageException
    /**
     * Not set by either constructor; it is passed as given to CurseForge.load.
     */
    CurseForge.Reader curseForge;

    public Resolver(String side, String platform, Http http) {
        this(side, platform, http, null);
    }

    /** @param game The game version of the instance; null or blank when not known. */
    public Resolver(String side, String platform, Http http, String game) {
        this.side = side;
        this.platform = platform;
        // A blank game is treated as unknown; any other value is trimmed, so " 1.21 " is stored as
        // "1.21".
        this.game = game == null || game.trim().isEmpty() ? null : game.trim();
        this.http = http;
        this.git = new Git(http);
    }

    /** Whether the source names the dedicated server, which is not a package. */
    public static boolean isServer(Source source) {
        return source.kind == Source.Kind.REPO && GameDependency.isBds(source.location);
    }

    /** Whether the source names content of this launcher: a repository under {@code zenlavel.internal/}. */
    public static boolean isContent(Source source) {
        // Compared through key, so a location starting with ZenlaVel.Internal/ also counts as
        // content.
        return source.kind == Source.Kind.REPO && key(source.location).startsWith(INTERNAL);
    }

    /** Whether the source is a CurseForge project. */
    public static boolean isCurseForge(Source source) {
        return source.kind == Source.Kind.REPO && CurseForge.is(source.location);
    }

    /**
     * Locale.ROOT keeps the lowercasing independent of the default locale, so every key is built
     * the same way everywhere.
     */
    public static String key(String identity) {
        return identity.toLowerCase(Locale.ROOT);
    }

    /** The identity prefix of content of this launcher. */
    static final String INTERNAL = "zenlavel.internal/";

    /**
     * Reads one source at one commit and file version into a Read, caching the outcome. Network
     * and invalid-package failures are recorded in the Read; any other PackageException is thrown
     * and not cached.
     */
    private Read read(Source source, String commit, String filesName, boolean fresh) throws PackageException {
        // A repository is read once per location, commit and file version.
        String rkey = source.kind + " " + (source.kind == Source.Kind.REPO ? key(source.location) + "@" + commit + "@" + filesName : source.location);

        Read read = fresh ? null : this.reads.get(rkey);
        if (read != null) {
            return read;
        }

        read = new Read();
        try {
            Archive archive;
            if (isCurseForge(source)) {
                // A CurseForge read without a file version is refused as not a package, and so is
                // a version the project no longer lists.
                byte[] file = filesName == null ? null : curseForgeProject(source).packageFile(filesName);
                if (file == null) {
                    throw notPackage(source, source.location + " has no version " + filesName + " (any more)");
                }
                archive = CurseForge.archive(file);
            } else if (source.kind == Source.Kind.REPO) {
                archive = this.git.archive(source.location, commit, source.toString());
            } else if (source.kind == Source.Kind.URL) {
                archive = this.http.zip(source.location, fresh, source.toString());
            } else {
                File local = new File(source.location);
                if (!local.exists()) {
                    throw new PackageException(PackageException.Kind.INVALID_ARGUMENT, source.toString(),
                            source.location + " does not exist");
                }
                archive = Archive.local(local);
            }
            // Registered before the manifest is read, so an archive whose package turns out
            // invalid is still closed with the resolver.
            this.opened.add(archive);

            read.archive = archive;
            // Both package files are prefetched together before either is read; Manifest.read is
            // handed both, and either may be absent.
            archive.prefetch(Arrays.asList("lip.toml", "tooth.json"));
            Manifest manifest = Manifest.read(
                    archive.read("lip.toml"), archive.read("tooth.json"),
                    this.side, this.platform, filesName);
            // A repository package must declare its own location as its id, compared
            // case-insensitively.
            if (source.kind == Source.Kind.REPO && !key(manifest.id).equals(key(source.location))) {
                throw notPackage(source, "its id " + manifest.id + " is not " + source.location);
            }
            // Only a lip.toml package is held to the tag or file version. For example, tag v1.2.0
            // containing version 1.2.1 is not a package.
            if (filesName != null && manifest.packageFile.equals("lip.toml") && !manifest.version.equals(filesName)) {
                throw notPackage(source, "its version " + manifest.version + " is not the tag version " + filesName);
            }
            read.manifest = manifest;
        } catch (IOException e) {
            // An I/O error while reading the archive is turned into an invalid-package failure
            // carrying the error's message.
            read.failure = notPackage(source, String.valueOf(e.getMessage()));
        } catch (PackageException e) {
            // Other kinds, such as INVALID_ARGUMENT for a missing local path, are thrown and not
            // cached.
            if (e.kind == PackageException.Kind.NETWORK || e.kind == PackageException.Kind.INVALID_PACKAGE) {
                read.failure = e;
            } else {
                throw e;
            }
        }

        // A failed read is logged and left out of resolution.
        if (read.failure != null) {
            this.http.listener.log(Listener.Level.WARN, source
                    + (commit == null ? "" : " at " + commit) + ": " + read.failure.getMessage());
        }

        // Failures are cached too, so a later read that is not fresh returns the same failure
        // without trying again.
        this.reads.put(rkey, read);
        return read;
    }

    /** Whether a candidate satisfies a request: its range, source kind, variant, location and ref. */
    public static boolean satisfies(Candidate candidate, Request requirement) {
        Source source = candidate.source;
        Source wanted = requirement.source;
        SemVer.Range range = requirement.range == null ? null : SemVer.Range.parse(requirement.range);
        // An unparsable range satisfies nothing, and neither does a version outside it.
        if (requirement.range != null && (range == null || !range.matches(candidate.version()))) {
            return false;
        }
        if (source.kind != wanted.kind || !source.variant.equals(wanted.variant)) {
            return false;
        }
        // A path or url is compared as text.
        if (source.kind != Source.Kind.REPO) {
            // A path or URL location is compared exactly; only repository locations ignore case.
            return source.location.equals(wanted.location);
        }
        if (!key(source.location).equals(key(wanted.location))) {
            return false;
        }
        // A request with a ref needs the same version, branch, tag or commit.
        return !wanted.hasRef() || refKey(source).equals(refKey(wanted));
    }

    /**
     * The identities in installation order: the children of an identity before it. Cycles are allowed: the
     * strongly connected components are emitted in order, each sorted.
     */
    public static List<String> order(List<String> identities, Map<String, List<String>> edges) {
        // The identities and each children list are sorted first, and the edge lists are sorted in
        // place, so the result depends only on the graph and not on the order of the maps.
        List<String> sorted = new ArrayList<>(identities);
        Collections.sort(sorted);
        for (List<String> children : edges.values()) {
            Collections.sort(children);
        }

        List<String> result = new ArrayList<>();
        // An anonymous object holds the index, low-link and stack maps that the recursive visit
        // shares.
        new Object() {
            final Map<String, Integer> index = new HashMap<>();
            final Map<String, Integer> low = new HashMap<>();
            final List<String> stack = new ArrayList<>();
            void run() {
                for (String identity : sorted) {
                    if (!this.index.containsKey(identity)) {
                        visit(identity);
                    }
                }
            }
            void visit(String identity) {
                // index holds discovery order, and low starts equal to it. A node whose low still
                // equals its index after its children are visited is the root of a component.
                this.index.put(identity, this.index.size());
                this.low.put(identity, this.index.get(identity));
                this.stack.add(identity);
                for (String child : edges.getOrDefault(identity, Collections.emptyList())) {
                    if (!this.index.containsKey(child)) {
                        visit(child);
                        this.low.put(identity, Math.min(this.low.get(identity), this.low.get(child)));
                    } else if (this.stack.contains(child)) {
                        this.low.put(identity, Math.min(this.low.get(identity), this.index.get(child)));
                    }
                }
                // A root pops its whole component. Components finish after all components
                // reachable from them, so children come out first. For example, with a depending
                // on b and b on a, both come out as one component, sorted as a, b.
                if (this.low.get(identity).equals(this.index.get(identity))) {
                    List<String> component = new ArrayList<>();
                    String member;
                    do {
                        member = this.stack.remove(this.stack.size() - 1);
                        component.add(member);
                    } while (!member.equals(identity));
                    Collections.sort(component);
                    result.addAll(component);
                }
            }
        }.run();
        return result;
    }

    /** The selected members in installation order: each after the members that satisfy its dependencies. */
    private List<Member> order(Map<String, Member> members) {
        // Edges run from each member to every member that satisfies one of its dependencies, so a
        // dependency satisfied by two members gets two edges.
        List<String> identities = new ArrayList<>(members.keySet());
        Map<String, List<String>> edges = new HashMap<>();
        for (String identity : identities) {
            List<String> children = new ArrayList<>();
            for (Map.Entry<String, String> dependency : members.get(identity).candidate.entry.deps.entrySet()) {
                Request request;
                try {
                    request = new Request(Source.parse(dependency.getKey()), dependency.getValue(),
                            false, false, true, null);
                } catch (Exception e) {
                    // Source.parse does not declare its PackageException; an unparsable dependency adds no edge.
                    if (!(e instanceof PackageException)) {
                        // Only a PackageException is skipped; any other exception is rethrown.
                        throw e;
                    }
                    continue;
                }
                for (String other : identities) {
                    if (satisfies(members.get(other).candidate, request)) {
                        children.add(other);
                    }
                }
            }
            edges.put(identity, children);
        }
        List<Member> result = new ArrayList<>();
        for (String identity : order(identities, edges)) {
            result.add(members.get(identity));
        }
        return result;
    }

    private static String refKey(Source source) {
        // Each kind gets its own prefix, so a branch main (bmain) and a tag main (tmain) never
        // match. A source with no version, branch or tag uses its commit.
        return source.version != null ? "v" + source.version : source.branch != null ? "b" + source.branch : source.tag != null ? "t" + source.tag : "r" + source.rev;
    }

    /** An asset of a package: the package itself, a file embedded in it, or an archive fetched from its urls. */
    public Archive asset(Candidate candidate, Manifest.Asset asset) throws PackageException {
        // The self asset is the package archive itself, fetched through the candidate on first
        // use.
        if (asset.type.equals("self")) {
            return candidate.archive();
        }

        // An embedded asset is a nested archive, opened once per package archive and file.
        if (asset.embedded()) {
            Archive parent = candidate.archive();
            // The key uses the identity hash of the parent archive, so the same path in a
            // refetched archive of the package is opened separately.
            String nkey = "src " + System.identityHashCode(parent) + " " + asset.src;
            Archive archive = this.assets.get(nkey);
            if (archive != null) {
                return archive;
            }
            if (!parent.isFile(asset.src)) {
                throw new PackageException(PackageException.Kind.INVALID_PACKAGE, candidate.source.toString(),
                        "Cannot install " + candidate.identity + ": its asset ("
                        + asset.describe() + ") is missing, as the archive of the package has no file '"
                        + asset.src + "'. Report this to the author of the package.");
            }
            try {
                archive = Archive.nested(parent, asset.src,
                        "The file '" + asset.src + "' of the archive of " + candidate.identity);
            } catch (PackageException e) {
                throw new PackageException(e.kind, candidate.source.toString(),
                        "Cannot install " + candidate.identity + ": " + e.getMessage()
                        + ". Report this to the author of the package.", e);
            }
            this.opened.add(archive);
            this.assets.put(nkey, archive);
            return archive;
        }

        // The urls are tried in turn; a network or package failure moves on to the next one.
        PackageException failure = null;
        // Each url is looked up in the cache before it is fetched. The first url that opens is
        // cached and returned; the remaining urls are not tried.
        for (String url : asset.urls) {
            Archive archive = this.assets.get(url);
            if (archive != null) {
                return archive;
            }
            try {
                archive = this.http.zip(url, false, candidate.identity);
                this.opened.add(archive);
                this.assets.put(url, archive);
                return archive;
            } catch (PackageException e) {
                failure = e;
                // Any other kind is thrown at once, without trying the remaining urls.
                if (e.kind != PackageException.Kind.NETWORK && e.kind != PackageException.Kind.INVALID_PACKAGE) {
                    throw e;
                }
            }
        }
        throw new PackageException(PackageException.Kind.NETWORK, candidate.source.toString(),
                "No url of a " + asset.type + " asset of " + candidate.identity + " can be obtained: " + failure.getMessage(), failure);
    }

    private static PackageException notPackage(Source source, String detail) {
        return new PackageException(PackageException.Kind.INVALID_PACKAGE, source.toString(),
                source + " is not a package: " + detail);
    }

    /** The mod names among a package's files: each {@code mods/<name>/manifest.json} with a valid name, once, in order. */
    public static List<String> modNames(List<String> entries) {
        // Only a path with exactly three parts, mods/<name>/manifest.json, counts. For example,
        // mods/Foo/manifest.json gives Foo, while mods/a/b/manifest.json has four parts and is
        // skipped. Repeated names are kept once, compared exactly.
        List<String> names = new ArrayList<>();
        for (String entry : entries) {
            String[] parts = entry.split("/");
            if (parts.length == 3 && parts[0].equals("mods") && parts[2].equals("manifest.json")
                    && MOD_NAME.matcher(parts[1]).matches() && !names.contains(parts[1])) {
                names.add(parts[1]);
            }
        }
        return names;
    }

    /** The first mod name among a package's files, or null when there is none. */
    public static String modName(List<String> entries) {
        List<String> names = modNames(entries);
        return names.isEmpty() ? null : names.get(0);
    }

    /**
     * After read, either manifest or failure is set. archive may be set alongside a failure when
     * the archive opened but its package files did not pass, and heldArchives counts it.
     */
    public static final class Read {
        Archive archive;
        Manifest manifest;
        PackageException failure;
    }

    private CurseForge.Project curseForgeProject(Source source) throws PackageException {
        // Keyed by the lowercased location. A loaded project, or a network or invalid-package
        // failure, is cached and returned or rethrown on every later call.
        String projectKey = key(source.location);
        Object project = this.curseForgeProjects.get(projectKey);
        if (project == null) {
            try {
                project = CurseForge.load(source.location, this.curseForge, this.platform, this.game);
            } catch (PackageException e) {
                // Other kinds are thrown and not cached, so the next call loads the project again.
                if (e.kind != PackageException.Kind.NETWORK && e.kind != PackageException.Kind.INVALID_PACKAGE) {
                    throw e;
                }
                project = e;
            }
            this.curseForgeProjects.put(projectKey, project);
        }
        if (project instanceof PackageException) {
            throw (PackageException) project;
        }
        return (CurseForge.Project) project;
    }

    private List<Git.Ref> refs(String location) throws PackageException {
        Object result = this.refs.get(key(location));
        if (result == null) {
            try {
                // Progress goes from 0 of an unknown total (-1) to 1 of 1 once the refs are loaded
                // or their failure is stored.
                this.http.listener.progress("resolve:" + location, Listener.Stage.RESOLVE, location, 0, -1, false);
                result = this.git.lsRefs(location);
            } catch (Exception e) {
                // lsRefs does not declare its PackageException; only a network failure is remembered.
                if (!(e instanceof PackageException) || ((PackageException) e).kind != PackageException.Kind.NETWORK) {
                    // Anything other than a network PackageException propagates and is not cached.
                    throw e;
                }
                result = e;
            }
            this.refs.put(key(location), result);
            this.http.listener.progress("resolve:" + location, Listener.Stage.RESOLVE, location, 1, 1, false);
        }
        if (result instanceof PackageException) {
            throw (PackageException) result;
        }
        return (List<Git.Ref>) result;
    }

    /**
     * Runs one search over the roots, with the existing packages as installed candidates. It
     * throws the first recorded failure when the search fails, and returns the members in
     * installation order.
     */
    public List<Member> solve(List<Request> roots, List<Candidate> existing) throws PackageException {
        Search search = new Search();
        // Existing packages are keyed like members, by key(identity); a later one with the same
        // identity replaces an earlier one.
        for (Candidate candidate : existing) {
            search.installed.put(key(candidate.identity), candidate);
        }

        // Roots with a ref are searched before the others.
        List<Request> ordered = new ArrayList<>();
        for (Request root : roots) {
            if (root.source.hasRef()) {
                ordered.add(root);
            }
        }
        for (Request root : roots) {
            if (!root.source.hasRef()) {
                ordered.add(root);
            }
        }

        if (!search.search(ordered, 0)) {
            throw search.failure;
        }
        return order(search.members);
    }

    public Candidates resolve(Source source, String range, boolean fresh) throws PackageException {
        // Candidates are cached per source, range and freshness; they read their packages lazily.
        String ckey = source + "\n" + range + "\n" + fresh;
        Candidates candidates = this.resolved.get(ckey);
        if (candidates == null) {
            this.resolved.put(ckey, candidates = new Candidates(source, range, fresh));
        }
        return candidates;
    }

    /** The candidate of an installed package, taking its mod names from its files when they match its mcmods assets. */
    @SneakyThrows
    public Candidate installed(StateFile.Pkg pkg) {
        // The entry is chosen by the recorded variant and the resolver's side and platform;
        // without an entry the workspace is reported invalid.
        Manifest.Entry entry = pkg.manifest.entry(pkg.variant, this.side, this.platform);
        if (entry == null) {
            throw new PackageException(PackageException.Kind.INVALID_WORKSPACE, pkg.identity(),
                    "The package file that the state file (.lip/state.json)"
                            + " records for " + pkg.identity() + " " + pkg.manifest.version
                            + " has no entry of "
                            + (pkg.variant.isEmpty() ? "the default variant" : "the variant \"" + pkg.variant + "\"")
                            + " for the side " + this.side + " and the platform " + this.platform
                            + ". If you passed --platform, pass the platform the workspace was installed for instead.");
        }
        Candidate candidate = new Candidate(Source.parse(pkg.ref), pkg.manifest, entry, pkg.commit, null);
        // Names taken from the recorded files avoid fetching the assets. They are used only when
        // their count equals the number of mcmods assets; otherwise modNames reads each asset
        // later.
        List<String> declared = Resolver.modNames(pkg.files);
        if (!entry.mcmods().isEmpty() && declared.size() == entry.mcmods().size()) {
            candidate.modNames = Collections.unmodifiableList(declared);
        }
        return candidate;
    }

    /**
     * Counts the cached reads that still hold an archive. It does not count archives held by
     * candidates or assets.
     */
    public int heldArchives() {
        int held = 0;
        for (Read read : this.reads.values()) {
            if (read.archive != null) {
                held++;
            }
        }
        return held;
    }

    public void hold(Archive archive) {
        this.opened.add(archive); // closed together with the archives this resolver fetched
    }

    @Override
    public void close() {
        // After close, the reads and assets caches are empty, so later reads fetch again. refs,
        // resolved candidates and CurseForge projects are kept.
        for (Archive archive : this.opened) {
            archive.close();
        }
        this.opened.clear();

        this.assets.clear();
        this.reads.clear();
    }

}
