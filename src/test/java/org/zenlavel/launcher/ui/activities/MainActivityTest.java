/*
 * Seeds two instance folders, one with a saved icon. It then checks that the main screen is the
 * launcher entry and lists both instances, the saved bitmap on one and the fallback drawable on
 * the other. It also checks that the shell content shows with the about tab hidden, and that
 * clicking a row selects that instance.
 */
package org.zenlavel.launcher.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.zenlavel.launcher.R;
import org.zenlavel.launcher.core.versions.VersionManager;
import org.zenlavel.launcher.util.InstanceIconsTest;
import org.zenlavel.launcher.util.LauncherStorage;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void launcherListsInstancesAndSelectsOne() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Each version.json gets a versionName built from the name's length, 1.21.5 for "first"
        // and 1.21.6 for "second", with the folder name as display name.
        for (String name : new String[] {"first", "second"}) {
            File dir = LauncherStorage.getVersionDir(context, name);
            dir.mkdirs();
            Files.write(new File(dir, "version.json").toPath(),
                    ("{\"versionName\":\"1.21." + name.length() + "\",\"name\":\"" + name + "\"}")
                            .getBytes(StandardCharsets.UTF_8));
        }
        // An 8 by 8 blank ARGB PNG is enough to serve as a saved icon file.
        File icon = new File(LauncherStorage.getVersionDir(context, "second"), "icon.png");
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_ARGB), "png", icon);
        InstanceIconsTest.instance("second", icon.getPath());
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        List<ResolveInfo> found = context.getPackageManager().queryIntentActivities(main, 0);
        // The app's launcher intent must resolve to MainActivity first.
        assertEquals(MainActivity.class.getName(), found.get(0).activityInfo.name);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        LinearLayout list = activity.findViewById(R.id.instance_list);
        // Both instances are listed, with "second" at index 1.
        assertEquals(2, list.getChildCount());
        assertEquals("second", ((TextView) list.getChildAt(1).findViewById(R.id.instance_name)).getText());
        ImageView saved = list.getChildAt(1).findViewById(R.id.instance_icon);
        // Lets the icon view settle before its drawable is read.
        InstanceIconsTest.settle(saved, 500);
        // The saved icon must show as a bitmap with no resource id, while the first instance,
        // which has no icon, falls back to the cube drawable.
        assertTrue(saved.getDrawable() instanceof BitmapDrawable && InstanceIconsTest.shownResource(saved) <= 0);
        assertEquals(R.drawable.ic_minecraft_cube, InstanceIconsTest.shownResource(list.getChildAt(0).findViewById(R.id.instance_icon)));
        // The shell content is on screen and the about tab is hidden.
        assertTrue(activity.findViewById(R.id.shell_content).isShown());
        assertEquals(View.GONE, activity.findViewById(R.id.nav_tab_about).getVisibility());

        // Clicking a row makes it the selected version in VersionManager and marks the row
        // activated.
        list.getChildAt(1).performClick();
        assertEquals("second", VersionManager.get(context).getSelectedVersion().directoryName);
        assertTrue(list.getChildAt(1).isActivated());
    }
}
