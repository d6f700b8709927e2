/*
 * Builds a LoaderActivity as an SDLActivityOverride and checks that its sendCommand answers the
 * window-style command itself but passes other commands to the base SDLActivity, whose commands
 * list records them.
 */
package org.libsdl.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cytelor.marmalade.LoaderActivity;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SDLActivityOverrideTest {
    @Test
    public void windowStyleIsHandledWithoutSdlAndOtherCommandsReachSdl() {
        SDLActivityOverride activity = Robolectric.buildActivity(LoaderActivity.class).setup().get();

        assertTrue(activity.sendCommand(SDLActivity.COMMAND_CHANGE_WINDOW_STYLE, 1));
        // The empty list shows the override returned true without calling the base sendCommand.
        assertTrue(activity.commands.isEmpty());

        assertTrue(activity.sendCommand(1, "title"));
        // Only the command number is recorded, not the "title" data.
        assertEquals(Arrays.asList(1), activity.commands);
    }
}
