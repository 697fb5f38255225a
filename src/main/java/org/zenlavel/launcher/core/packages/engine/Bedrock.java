/*
 * Bedrock content helpers: pack manifests (header.uuid, header.version, module types), the
 * lenient JSON that the game writes, path depth and parent helpers for archive listings, and the
 * folder name a world gets under minecraftWorlds.
 */
package org.zenlavel.launcher.core.packages.engine;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.Strictness;
import com.google.gson.internal.bind.TypeAdapters;
import com.google.gson.stream.JsonReader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.zenlavel.launcher.core.mods.config.ConfigParser;

public final class Bedrock {
    private Bedrock() {
    }

    /** A resource, behavior or skin pack read from its manifest.json. */
    public static final class Pack {
        /** header.uuid. */
        public String id;
        /** The pack's directory in its archive, "" for the root. */
        public String dir;
        /** header.name; may be null. */
        public String name;
        /** header.version, usually [1, 0, 0]. */
        public JsonElement version;
        public boolean behavior;
        public boolean resource;
        public boolean skin;

        public String versionText() {
            if (!version.isJsonArray()) return version.isJsonPrimitive() ? version.getAsString() : version.toString();
            List<String> parts = new ArrayList<>();
            for (JsonElement part : version.getAsJsonArray()) parts.add(part.isJsonPrimitive() ? part.getAsString() : part.toString());
            return String.join(".", parts);
        }
    }

    /** The pack of a manifest.json, or null unless it has a UUID header.uuid and a header.version. */
    public static Pack pack(byte[] manifestJson, String dir) {
        JsonObject manifest = lenientObject(manifestJson);
        JsonElement header = manifest == null ? null : manifest.get("header");
        if (header == null || !header.isJsonObject()) return null;
        JsonElement uuid = header.getAsJsonObject().get("uuid");
        JsonElement version = header.getAsJsonObject().get("version");
        if (uuid == null || !uuid.isJsonPrimitive() || version == null || version.isJsonNull()
                || !uuid.getAsString().matches("[0-9A-Fa-f]{8}(-[0-9A-Fa-f]{4}){3}-[0-9A-Fa-f]{12}")) return null;
        Pack pack = new Pack();
        pack.id = uuid.getAsString();
        pack.dir = dir;
        JsonElement name = header.getAsJsonObject().get("name");
        pack.name = name != null && name.isJsonPrimitive() ? name.getAsString() : null;
        pack.version = version;
        JsonElement modules = manifest.get("modules");
        if (modules != null && modules.isJsonArray()) {
            for (JsonElement module : modules.getAsJsonArray()) {
                JsonElement type = module.isJsonObject() ? module.getAsJsonObject().get("type") : null;
                String t = type != null && type.isJsonPrimitive() ? type.getAsString() : "";
                pack.behavior |= t.equals("data") || t.equals("script");
                pack.resource |= t.equals("resources");
                pack.skin |= t.equals("skin_pack");
            }
        }
        return pack;
    }

    /** Segments of a "/"-separated path; "" has none. */
    public static int depth(String path) {
        return path.isEmpty() ? 0 : path.split("/").length;
    }

    /** The directories holding a file of that name, "" for the root, once each. */
    public static List<String> dirsOf(List<String> files, String fileName) {
        List<String> dirs = new ArrayList<>();
        for (String file : files) {
            String dir = file.equals(fileName) ? "" : file.endsWith("/" + fileName)
                    ? file.substring(0, file.length() - fileName.length() - 1) : null;
            if (dir != null && !dirs.contains(dir)) dirs.add(dir);
        }
        return dirs;
    }

    /** The path of the least depth, ties broken by name; null for none. */
    public static String shallowest(List<String> paths) {
        String best = null;
        for (String path : paths) {
            if (best == null || Workspace.compareByDepth(path, best) < 0) best = path;
        }
        return best;
    }

    public static String parent(String path) {
        int slash = path.lastIndexOf('/');
        return slash < 0 ? "" : path.substring(0, slash);
    }

    /** The first line of a UTF-8 text without its byte order mark; the stream is closed. */
    public static String firstLine(InputStream in) throws IOException {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line = reader.readLine();
            return line == null ? "" : line.startsWith("\uFEFF") ? line.substring(1) : line;
        }
    }

    /** The folder name of a world: its level name, else the file stem of src; safe as a file name. */
    public static String worldName(String levelName, String src) {
        String name = levelName == null ? "" : levelName.trim();
        if (name.isEmpty() && src != null) {
            String path = src.replaceAll("[?#].*", "");
            name = path.substring(path.lastIndexOf('/') + 1);
            if (name.lastIndexOf('.') > 0) name = name.substring(0, name.lastIndexOf('.'));
        }
        name = name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").replaceAll("^[ .]+|[ .]+$", "");
        return name.isEmpty() ? "world" : name;
    }

    public static JsonArray lenientArray(byte[] bytes) {
        JsonElement root = lenient(bytes);
        return root != null && root.isJsonArray() ? root.getAsJsonArray() : null;
    }

    public static JsonObject lenientObject(byte[] bytes) {
        JsonElement root = lenient(bytes);
        return root != null && root.isJsonObject() ? root.getAsJsonObject() : null;
    }

    /** JSON as the game reads it: comments, trailing commas and other lenient forms allowed; null when it does not parse. */
    private static JsonElement lenient(byte[] bytes) {
        String text = new String(bytes, StandardCharsets.UTF_8);
        JsonReader reader = new JsonReader(new StringReader(ConfigParser.relax(text.startsWith("\uFEFF") ? text.substring(1) : text)));
        reader.setStrictness(Strictness.LENIENT);
        try {
            return TypeAdapters.JSON_ELEMENT.read(reader);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }
}
