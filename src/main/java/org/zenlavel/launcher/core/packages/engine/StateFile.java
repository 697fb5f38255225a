/*
 * Reads and writes the package manager's state JSON. parse checks a format-4 document field by
 * field and builds a StateFile of Pkg entries; toJson writes one back in the same shape. Every
 * IllegalArgumentException or PackageException raised while parsing is wrapped in one
 * INVALID_WORKSPACE PackageException. The differentVersion flag decides whether its message blames
 * another lip version or a damaged file. Both constructors copy the given lists into unmodifiable
 * lists, so later changes to the caller's list do not show through.
 */
package org.zenlavel.launcher.core.packages.engine;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import lombok.SneakyThrows;

/**
 * The package manager's state file, {@code .lip/state.json}: the side, the platform and
 * the installed packages. Only format 4 is read.
 */
final class StateFile {

    /** A lowercase full-length commit id. */
    private static final Pattern COMMIT  = Pattern.compile("[0-9a-f]{40}");

    /**
     * Relative to the workspace; here it only names the file in parse's error message.
     */
    static final  String PATH   = ".lip/state.json";

    /** {@code server} or {@code client}. */
    final String side;
    /** Runtime identifier, e.g. {@code win-x64}. */
    final String platform;
    final List<Pkg> packages;

    /** An installed package. */
    public static final class Pkg {
        final Manifest  manifest;
        /** The selected variant, {@code ""} if none. */
        final String    variant;
        /** Whether the package was requested explicitly. */
        final boolean explicit;
        final String    ref;
        /** The commit id, {@code null} when none. */
        final String    commit;
        /** The files of the package. */
        final List<String> files;

        /** The hash of the confirmed hooks, {@code null} when none. */
        final String hooksConfirmed;

        /**
         * Used when no hooks have been confirmed; hooksConfirmed becomes null, so toJson leaves
         * out the key.
         */
        public Pkg(Manifest manifest, String variant, boolean explicit,
                   String ref, String commit, List<String> files) {
            this(manifest, variant, explicit, ref, commit, files, null);
        }

        /** The {@code ID#VARIANT} of this entry, or {@code ID} without a variant. */
        public String identity() {
            // For example, id "a" with variant "b" gives "a#b", matching the shape of
            // Source.identity.
            return variant.isEmpty() ? manifest.id : manifest.id + "#" + variant;
        }

        public Pkg(Manifest manifest, String variant, boolean explicit,
                   String ref, String commit, List<String> files, String hooksConfirmed) {
            this.manifest = manifest;
            this.variant = variant;
            this.explicit = explicit;
            this.ref = ref;
            this.commit = commit;
            this.files = java.util.Collections.unmodifiableList(new ArrayList<>(files));
            this.hooksConfirmed = hooksConfirmed;
        }
    }

    public StateFile(String side, String platform, List<Pkg> packages) {
        this.side = side;
        this.platform = platform;
        this.packages = java.util.Collections.unmodifiableList(new ArrayList<>(packages));
    }

    @SneakyThrows
    public static StateFile parse(byte[] bytes) {
        // Set just before throwing when the file looks like another lip version's; it picks the
        // message in the final PackageException.
        boolean differentVersion = false;
        Exception cause;
        try {
            JsonElement root = TextFormats.parseJson(bytes);
            if (!root.isJsonObject()) throw new IllegalArgumentException("not an object");
            JsonObject o = root.getAsJsonObject();
            JsonElement format = o.get("format");
            // A whole number other than 4, such as 3 or 5.0, counts as another version. A fraction
            // such as 4.5, a string "4" or a missing key counts as plainly invalid.
            if (!Manifest.isNumber(format, 4)) {
                // Another whole number is the format of another lip version.
                if (format != null && format instanceof JsonPrimitive
                        && format.getAsJsonPrimitive().isNumber()) {
                    BigDecimal number = format.getAsBigDecimal();
                    // Zero is rebuilt with scale 0 so that values like 0.00 are judged whole in
                    // the same way as other numbers.
                    if ((number.signum() == 0 ? new BigDecimal(BigInteger.ZERO, 0)
                            : number.stripTrailingZeros()).scale() <= 0) {
                        differentVersion = true;
                    }
                }
                throw new IllegalArgumentException("'format' is not 4");
            }
            // Files that still use the keys of lip before v0.40 are also reported as another
            // version, with the rename spelled out.
            if (Manifest.usesOldKeys(o)) {
                differentVersion = true;
                throw new IllegalArgumentException("The file uses the keys \"platform\" and \"runtime\" of lip before v0.40; rename \"platform\" to \"side\" and \"runtime\" to \"platform\".");
            }

            String side = Manifest.string(o, "side", false);
            String platform = Manifest.string(o, "platform", false);
            // A missing side is shown as "" in the message rather than "null".
            if (!"client".equals(side) && !"server".equals(side)) {
                throw new IllegalArgumentException("\"side\" is \"" + (side == null ? "" : side)
                        + "\", but it must be \"server\" or \"client\".");
            }
            if (platform == null || platform.isEmpty()) {
                throw new IllegalArgumentException("\"platform\" is missing or empty, but it must be a runtime identifier such as \"win-x64\".");
            }
            JsonArray array = Manifest.array(o, "packages");
            if (array == null) throw new IllegalArgumentException("'packages' is missing");

            java.util.ArrayList<Pkg> packages = new java.util.ArrayList<>();
            for (JsonElement e : array) {
                // Each entry needs a manifest object and a boolean explicit. Only lowercase 40-hex
                // commits are accepted, matching the lowercased rev in Source.
                if (!e.isJsonObject()) throw new IllegalArgumentException("a package is not an object");
                JsonObject p = e.getAsJsonObject();
                JsonObject manifestObject = Manifest.object(p, "manifest");
                JsonElement explicitElement = p.get("explicit");
                if (manifestObject == null || explicitElement == null
                        || !(explicitElement instanceof JsonPrimitive)
                        || !explicitElement.getAsJsonPrimitive().isBoolean()) {
                    throw new IllegalArgumentException("a package lacks manifest or explicit");
                }

                String commit = Manifest.string(p, "commit", false);
                if (commit != null && !COMMIT.matcher(commit).matches()) {
                    throw new IllegalArgumentException("commit '" + commit + "'");
                }
                List<String> files = Manifest.strings(p, "files");
                if (files == null) throw new IllegalArgumentException("a package lacks files");
                String hooksConfirmed = Manifest.string(p, "hooks_confirmed", false);
                if (hooksConfirmed != null && !Hooks.isHash(hooksConfirmed)) {
                    throw new IllegalArgumentException("hooks_confirmed '" + hooksConfirmed + "'");
                }
                // Manifest.of may throw PackageException; the catch below wraps it like every
                // other failure.
                packages.add(new Pkg(Manifest.of(manifestObject), Manifest.string(p, "variant", true),
                        explicitElement.getAsBoolean(), Manifest.string(p, "ref", true),
                        commit, files, hooksConfirmed));
            }
            return new StateFile(side, platform, packages);
        } catch (Exception e) {
            if (e instanceof RuntimeException && !(e instanceof IllegalArgumentException)) throw e;
            cause = e;
        }
        // The original exception is kept as the cause, while the message says only whether the
        // file came from another version or is invalid.
        throw new PackageException(PackageException.Kind.INVALID_WORKSPACE, null,
                "The state file '" + PATH + "' " + (differentVersion
                        ? "was written by a different version of lip, so this lip cannot tell "
                                + "which packages are installed."
                        : "is invalid, so lip cannot tell which packages are installed. If you "
                                + "edited it by hand, undo the change; if you have a copy of "
                                + "the file, restore it."), cause);
    }

    /**
     * The fields are written in parse's layout with format 4. commit and hooks_confirmed are left
     * out when null, which parse reads back as null.
     */
    public byte[] toJson() {
        JsonObject o = new JsonObject();
        o.addProperty("format", 4);
        o.addProperty("side", side);
        o.addProperty("platform", platform);
        JsonArray array = new JsonArray();
        for (Pkg p : packages) {
            JsonObject entry = new JsonObject();
            entry.add("manifest", p.manifest.json);
            entry.addProperty("variant", p.variant);
            entry.addProperty("explicit", p.explicit);
            entry.addProperty("ref", p.ref);
            if (p.commit != null) entry.addProperty("commit", p.commit);
            JsonArray files = new JsonArray();
            for (String f : p.files) files.add(f);
            entry.add("files", files);
            if (p.hooksConfirmed != null) entry.addProperty("hooks_confirmed", p.hooksConfirmed);
            array.add(entry);
        }
        o.add("packages", array);
        GsonBuilder builder = new GsonBuilder();
        builder.setPrettyPrinting();
        builder.disableHtmlEscaping();
        // The text is encoded as UTF-8, and parse receives these bytes in the same form.
        return builder.create().toJson(o).getBytes(StandardCharsets.UTF_8);
    }
}
