/*
 * Loads every compiled class whose name ends in Binding from the build output folder and inflates
 * it through its static inflate method. For each binding it checks that every public instance
 * field holds a non-null view whose parent chain reaches the binding's root. It then checks that
 * bind on that root returns a binding. The count at the end keeps the test from passing when the
 * folder holds too few bindings to check.
 */
package org.zenlavel.launcher.databinding;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BindingsTest {
    /** Every compiled binding inflates its layout and finds each view it names in that tree. */
    @Test
    public void everyBindingBindsItsInflatedLayout() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LayoutInflater inflater = activity.getLayoutInflater();
        // The path is relative to the working directory, so the test must run from the module root
        // after the main classes are compiled; if the folder is absent, dir.list() returns null
        // and the loop throws.
        File dir = new File("target/classes/org/zenlavel/launcher/databinding");
        int bound = 0;
        for (String name : dir.list()) {
            if (!name.endsWith("Binding.class")) continue;
            Class<?> type = Class.forName(getClass().getPackage().getName() + "." + name.replace(".class", ""));
            Object binding;
            try {
                // A binding without a one-argument inflate is inflated with a throwaway
                // FrameLayout as parent instead.
                binding = type.getMethod("inflate", LayoutInflater.class).invoke(null, inflater);
            } catch (NoSuchMethodException mergeLayout) {
                binding = type.getMethod("inflate", LayoutInflater.class, android.view.ViewGroup.class)
                        .invoke(null, inflater, new FrameLayout(activity));
            }
            View root = (View) type.getMethod("getRoot").invoke(binding);
            for (Field field : type.getFields()) {
                if (Modifier.isStatic(field.getModifiers())) continue;
                View view = (View) field.get(binding);
                assertNotNull(type.getSimpleName() + "." + field.getName(), view);
                View up = view;
                while (up != root && up.getParent() instanceof View) up = (View) up.getParent();
                assertSame(type.getSimpleName() + "." + field.getName() + " outside the root", root, up);
            }
            Method bind = type.getMethod("bind", View.class);
            // bind must rebuild a binding from the inflated root alone, without throwing or
            // returning null.
            assertNotNull(bind.invoke(null, root));
            bound++;
        }
        // 24 is the lowest number of bindings accepted.
        assertTrue("bindings found: " + bound, bound >= 24);
    }
}
