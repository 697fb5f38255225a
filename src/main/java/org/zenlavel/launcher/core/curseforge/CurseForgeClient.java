/*
 * Reads the CurseForge API for the package engine. The key is a build setting, the string
 * resource curseforge_api_key (empty in the repository), applied at start by LauncherApplication;
 * without one packageReader gives no reader, so the engine reports that CurseForge projects cannot
 * be read.
 */
package org.zenlavel.launcher.core.curseforge;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.zenlavel.launcher.core.packages.engine.CurseForge;

public final class CurseForgeClient {
    private static final OkHttpClient CLIENT = new OkHttpClient();
    private static volatile String apiKey = "";

    private CurseForgeClient() {
    }

    /** Sets the CurseForge API key; empty or null means none. */
    public static void setApiKey(String key) {
        apiKey = key == null ? "" : key.trim();
    }

    /** A reader of CurseForge API addresses that sends the key, or null when no key is set. */
    public static CurseForge.Reader packageReader() {
        String key = apiKey;
        if (key.isEmpty()) return null;
        return url -> {
            Request request = new Request.Builder().url(url).header("x-api-key", key)
                    .header("Accept", "application/json").build();
            try (Response response = CLIENT.newCall(request).execute()) {
                if (!response.isSuccessful()) throw new IOException("HTTP " + response.code() + " from " + url);
                return response.body().bytes();
            }
        };
    }
}
