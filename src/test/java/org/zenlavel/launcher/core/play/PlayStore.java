/*
 * Test helper for the app store tests. It encodes answers with Proto.Writer and writes them into
 * HttpsStandIn's served folder, at the paths the client requests. serve writes the sign-in answer
 * and the game's details listing, and testingProgram writes the join or leave answer. wrap nests a
 * payload in the outer message layout that these answers share. await pumps Robolectric's main
 * looper until a condition holds, which the asynchronous download tests need.
 */
package org.zenlavel.launcher.core.play;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;

/** Test helper: fills the app store stand-in's folder (sign-in and the game's listing) and waits on the main looper. */
public final class PlayStore {
    /**
     * The query string is part of the file name, so the details request is answered from the file
     * at this path.
     */
    public static final String DETAILS = "fdfe/details?doc=com.mojang.minecraftpe";

    private PlayStore() {}

    /** Any token signs in as player@example.com; the listing offers versionCode/versionName. */
    public static void serve(File root, long versionCode, String versionName, boolean testingProgram) throws Exception {
        // Key=value lines returned by the sign-in endpoint, whatever token the client sends.
        write(new File(root, "auth"), "Token=aas_et/standin\nEmail=player@example.com\nAuth=ya29.standin\n".getBytes());
        // Version code and version name go into the fields that details.versionCode and
        // details.versionName are read from in GameDownloadsTest.
        Proto.Writer app = new Proto.Writer().int64(3, versionCode).string(4, versionName).int64(9, 5_000_000);
        // When present, this message is read back as an available testing program that the user
        // has not joined.
        if (testingProgram) app.message(35, new Proto.Writer().bool(2, false));
        Proto.Writer item = new Proto.Writer()
                .message(8, new Proto.Writer().int64(8, 1))
                .message(13, new Proto.Writer().message(1, app));
        write(new File(root, DETAILS), wrap(2, new Proto.Writer().message(4, item)));
    }

    /** The testing program answer: joined or left as asked. */
    public static void testingProgram(File root, boolean joined) throws Exception {
        // Sets field 2 when the user joins and field 4 when the user leaves.
        Proto.Writer details = new Proto.Writer().bool(joined ? 2 : 4, true);
        write(new File(root, "fdfe/apps/testingProgram"),
                wrap(80, new Proto.Writer().message(2, new Proto.Writer().message(4, details))));
    }

    public static byte[] wrap(int payloadField, Proto.Writer body) {
        // Nests the body twice. For example, wrap(4, body) encodes as field 1 holding a message
        // whose field 4 is the body.
        return new Proto.Writer().message(1, new Proto.Writer().message(payloadField, body)).toByteArray();
    }

    public static void signIn(Context context) throws PlayException {
        PlayClient.signIn(context, "oauth2_4/any");
    }

    /** A test APK of the game, version 1.21.90.3. */
    public static File gameApk(File folder) throws Exception {
        File apk = new File(folder, "game.apk");
        try (InputStream in = PlayStore.class.getResourceAsStream("/play/game.apk")) {
            Files.copy(in, apk.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return apk;
    }

    /** Runs the main looper until done holds (10 s at most). */
    public static void await(BooleanSupplier done) throws InterruptedException {
        // Wall-clock deadline, ten seconds from the call.
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            // Runs the tasks already posted to the main looper. The sleep after it gives
            // background threads time to post more.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // One last idle runs any callbacks that were posted just as the condition became true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void write(File file, byte[] data) throws Exception {
        // Creates parent folders for nested paths such as fdfe/details.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
    }
}
