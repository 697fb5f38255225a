/*
 * Copies an incoming stream into a private cache directory and inspects the copy as a zip archive
 * to tell worlds, packs and add-ons apart. It then renames the copy using a random UUID prefix, a
 * cleaned display name and a Minecraft extension. stage is the entry point, and it calls detect
 * only after the stream has been fully written. Any failure deletes the staged file.
 */
package org.zenlavel.launcher.core.minecraft;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Locale;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class MinecraftImportArchive {
    private MinecraftImportArchive() {}

    /**
     * A root level.dat wins over a root manifest.json, which wins over nested manifests or
     * embedded .mcpack or .mcaddon entries. Names are normalised to forward slashes, lower case
     * and no leading "./", so "./Level.dat" counts as a world. The method throws when nothing
     * matches, and also for non-zip input, because ZipFile cannot open it.
     */
    private static String detect(File file) throws IOException {
        boolean world = false;
        boolean pack = false;
        boolean addon = false;
        try(ZipFile zip = new ZipFile(file)) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while(entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                if(entry.isDirectory()) continue;
                String name = entry.getName().replace('\\', '/').toLowerCase(Locale.ROOT);
                while(name.startsWith("./")) name = name.substring(2);
                if(name.equals("level.dat")) world = true;
                if(name.equals("manifest.json")) pack = true;
                if(name.endsWith("/manifest.json") || name.endsWith(".mcpack") || name.endsWith(".mcaddon")) {
                    addon = true;
                }
            }
        }
        if(world) return ".mcworld";
        if(pack) return ".mcpack";
        if(addon) return ".mcaddon";
        throw new IOException("Choose a Minecraft pack or world archive");
    }

    public static File stage(InputStream rawIn, String displayName, File privateRoot) throws IOException {
        if(rawIn == null) throw new IOException("Cannot open the selected file");
        File directory = new File(privateRoot, "minecraft_imports");
        if(!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Cannot prepare import cache");
        }
        File staged = File.createTempFile("import-", ".tmp", directory);
        try {
            try(FileOutputStream out = new FileOutputStream(staged)) {
                byte[] buffer = new byte[256 * 1024];
                int read;
                while((read = rawIn.read(buffer)) != -1) {
                    // Checks for cancellation between buffers; the exception is caught below,
                    // which deletes the partial copy.
                    if(Thread.currentThread().isInterrupted()) throw new IOException("Import cancelled");
                    out.write(buffer, 0, read);
                }
            }
            String safe = displayName == null ? "content" : displayName.trim();
            // Replaces slashes, backslashes, control characters and ampersands with underscores,
            // so the name cannot reach outside directory.
            safe = safe.replaceAll("[\\\\/\\p{Cntrl}&]", "_");
            if(safe.isEmpty() || safe.equals(".") || safe.equals("..")) safe = "content";
            String lower = safe.toLowerCase(Locale.ROOT);
            String extension = null;
            // The candidates cannot overlap, so at most one of them matches.
            for(String candidate : new String[]{".mcworld", ".mcpack", ".mcaddon", ".mctemplate"}) {
                if(lower.endsWith(candidate)) extension = candidate;
            }
            // Detection runs even when the name already has an extension, so non-archives are
            // always rejected; the detected type only fills in a missing extension, turning
            // "pack.zip" that holds level.dat into "pack.mcworld".
            String magicExtension = detect(staged);
            if(extension == null) {
                if(lower.endsWith(".zip")) safe = safe.substring(0, safe.length() - 4);
                safe += magicExtension;
                extension = magicExtension;
            }
            // A 150-character .mcpack name keeps its first 133 characters and then gets .mcpack
            // added back, which gives exactly 140 characters.
            if(safe.length() > 140) safe = safe.substring(0, 140 - extension.length()) + extension;
            // The random prefix keeps repeated imports of the same name from colliding.
            File target = new File(directory, UUID.randomUUID() + "_" + safe);
            if(!staged.renameTo(target)) throw new IOException("Cannot prepare Minecraft import");
            return target;
        } catch(Throwable failure) {
            staged.delete();
            throw failure;
        }
    }
}
