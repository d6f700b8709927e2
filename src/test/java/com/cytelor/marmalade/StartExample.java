/*
 * Builds LoaderActivity through Robolectric's full setup and prints its lifecycle stage, the
 * libraries it hands to SDL and the class of each content child. It asserts nothing, so it fails
 * only if start-up throws.
 */
package com.cytelor.marmalade;

import android.view.ViewGroup;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app's launcher activity in Robolectric and prints what started. Run it with the
 * README's start command; the test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() {
        LoaderActivity activity = Robolectric.buildActivity(LoaderActivity.class).setup().get();
        System.out.println("Started " + activity.getClass().getName() + ": "
                + ActivityLifecycleMonitorRegistry.getInstance().getLifecycleStageOf(activity));
        System.out.println("Libraries given to SDL: " + activity.libraries);
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Lists every child, not just the first, so any view added beside the input proxy is
        // printed too.
        for (int i = 0; i < content.getChildCount(); i++) {
            System.out.println("Content view: " + content.getChildAt(i).getClass().getName());
        }
    }
}
