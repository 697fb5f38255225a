/*
 * Checks whether a file listing is a native mod: a manifest.json at its root that is a JSON object
 * whose "name" is a string of letters, digits, '.', '_' and '-' starting with a letter or digit
 * (the rule the package engine applies to mod names).
 */
package org.zenlavel.launcher.core.mods;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.regex.Pattern;

public final class FileHandler {

    private static final Pattern MOD_NAME = Pattern.compile("[A-Za-z0-9][A-Za-z0-9._-]*");

    private FileHandler() {
    }

    /** The outcome: problem is null for a valid mod, which then has its manifest and name. */
    public static final class McmodCheck {
        public final String problem;
        public final JsonObject manifest;
        public final String modName;

        McmodCheck(String problem, JsonObject manifest, String modName) {
            this.problem = problem;
            this.manifest = manifest;
            this.modName = modName;
        }
    }

    public static McmodCheck checkMcmod(List<String> files, byte[] rootManifest) {
        if (rootManifest == null || files == null || !files.contains("manifest.json")) {
            return new McmodCheck("no manifest.json at the root", null, null);
        }
        JsonElement json;
        try {
            json = JsonParser.parseString(new String(rootManifest, StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            return new McmodCheck("manifest.json cannot be read: " + e.getMessage(), null, null);
        }
        if (!json.isJsonObject()) {
            return new McmodCheck("manifest.json is not a JSON object", null, null);
        }
        JsonElement name = json.getAsJsonObject().get("name");
        if (name == null || !name.isJsonPrimitive() || !name.getAsJsonPrimitive().isString()
                || !MOD_NAME.matcher(name.getAsString()).matches()) {
            return new McmodCheck("manifest.json has no valid mod name", null, null);
        }
        return new McmodCheck(null, json.getAsJsonObject(), name.getAsString());
    }
}
