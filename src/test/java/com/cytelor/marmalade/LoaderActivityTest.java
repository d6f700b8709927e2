/*
 * Launches the app in Robolectric from the package's launch intent and checks the resulting
 * LoaderActivity: it is the launcher component, it gives SDL the SDL2 and jam libraries, it leaves
 * no system-UI visibility listener on the decor view, it is registered with LoaderAPI, and it has
 * a NativeInputProxyView as its first content child.
 */
package com.cytelor.marmalade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;


import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LoaderActivityTest {
    @Test
    public void launcherStartsSdlWithItsLibrariesAndAddsTheInputView() {
        android.content.Context context = RuntimeEnvironment.getApplication();
        // Resolved through the manifest instead of naming the class, so the assertion after it
        // also checks the launcher entry.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(LoaderActivity.class.getName(), launch.getComponent().getClassName());

        LoaderActivity activity = Robolectric.buildActivity(LoaderActivity.class, launch).setup().get();

        assertEquals(Arrays.asList("SDL2", "jam"), activity.libraries);
        View decor = activity.getWindow().getDecorView();
        // Reads View's private listener record by reflection, because no public getter reports the
        // system-UI visibility listener.
        Object listenerInfo = ReflectionHelpers.getField(decor, "mListenerInfo");
        assertNull(ReflectionHelpers.getField(listenerInfo, "mOnSystemUiVisibilityChangeListener"));
        assertSame(activity, LoaderAPI.getActivity());
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(0) instanceof NativeInputProxyView);
    }
}
