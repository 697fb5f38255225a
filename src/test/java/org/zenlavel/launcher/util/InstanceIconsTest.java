/*
 * Robolectric tests of InstanceIcons.bind. bind shows the cube drawable at once, and a saved icon
 * path later replaces it with a loaded bitmap on the main looper. The public static helpers seed
 * the saved path and a GameVersion for other tests, and they poll which resource the shown
 * drawable came from.
 */
package org.zenlavel.launcher.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.zenlavel.launcher.R;
import org.zenlavel.launcher.core.versions.GameVersion;

@RunWith(RobolectricTestRunner.class)
public class InstanceIconsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();

    /** Saves icon as the instance dir's icon; returns that instance. */
    public static GameVersion instance(String dir, String icon) {
        // Saves the path under icon_ plus the directory in the instance_shortcuts preferences;
        // commit writes synchronously, so bind can read it straight after.
        RuntimeEnvironment.getApplication().getSharedPreferences("instance_shortcuts", Context.MODE_PRIVATE).edit()
                .putString("icon_" + dir, icon).commit();
        return new GameVersion(dir, dir, "1.21.50", null, false, "com.mojang.minecraftpe", false, null);
    }

    /** Runs the main looper until the view shows a loaded picture or the tries run out. */
    public static void settle(ImageView view, int tries) throws InterruptedException {
        // A positive resource id means a resource drawable such as the cube is still shown; each
        // round sleeps 10 ms and idles the looper, so 500 tries wait at least five seconds before
        // giving up.
        for (int i = 0; i < tries && shownResource(view) > 0; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    public static int shownResource(ImageView view) {
        // Reads the resource id the shown drawable was created from through its shadow; the tests
        // expect zero or less once a loaded bitmap is shown.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void savedIconIsShownOverTheCube() throws Exception {
        File icon = tmp.newFile("icon.png");
        // A blank 8x8 PNG is enough to give a decodable file.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_ARGB), "png", icon);
        ImageView view = new ImageView(context);
        // A tint is set first so the test can see bind clear it.
        view.setImageTintList(ColorStateList.valueOf(0xff00ff00));
        InstanceIcons.bind(view, instance("Main", icon.getPath()));
        // The cube is shown straight after bind, before any load finishes.
        assertEquals(R.drawable.ic_minecraft_cube, shownResource(view));
        assertNull(view.getImageTintList());
        settle(view, 500);
        assertTrue(view.getDrawable() instanceof BitmapDrawable && shownResource(view) <= 0);
    }

    @Test
    public void noOrUnreadableIconLeavesTheCube() throws Exception {
        ImageView none = new ImageView(context);
        InstanceIcons.bind(none, null);
        assertEquals(R.drawable.ic_minecraft_cube, shownResource(none));
        // An empty saved path leaves the cube, the same as a null instance.
        InstanceIcons.bind(none, instance("Empty", ""));
        assertEquals(R.drawable.ic_minecraft_cube, shownResource(none));

        ImageView missing = new ImageView(context);
        // The path names a file that was never created, so after 50 tries the cube must still be
        // shown.
        InstanceIcons.bind(missing, instance("Gone", new File(tmp.getRoot(), "gone.png").getPath()));
        settle(missing, 50);
        assertEquals(R.drawable.ic_minecraft_cube, shownResource(missing));
    }
}
