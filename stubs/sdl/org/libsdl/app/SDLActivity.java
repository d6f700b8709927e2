/*
 * Subclasses override getLibraries and sendCommand, and onCreate reads getLibraries only after the
 * base Activity setup.
 */
package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for SDL's Java activity, which this project does not ship: SDL's native libraries
 * can't load here. It holds only the members that the project calls, and records what would
 * reach SDL (libraries, commands, key codes) so that the app can run and tests can read it.
 */
public class SDLActivity extends Activity {
    static final int COMMAND_CHANGE_WINDOW_STYLE = 2;

    /** Key codes handed to the engine, in order. */
    public static final List<Integer> keysDown = new ArrayList<>();
    public static final List<Integer> keysUp = new ArrayList<>();

    /** Library names that would have been loaded, in order. */
    public final List<String> libraries = new ArrayList<>();
    /** Commands that reached SDL's own handling. */
    public final List<Integer> commands = new ArrayList<>();

    protected String[] getLibraries() {
        return new String[] { "SDL2" };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        for (String library : getLibraries()) {
            libraries.add(library);
        }
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(
                new View.OnSystemUiVisibilityChangeListener() {
                    public void onSystemUiVisibilityChange(int visibility) {
                    }
                });
    }

    /**
     * SDL's own version posts the command to its handler, but this stub ignores data, records the
     * number and always returns true.
     */
    boolean sendCommand(int command, Object data) {
        commands.add(command);
        return true;
    }

    public static void onNativeKeyDown(int keycode) {
        keysDown.add(keycode);
    }

    public static void onNativeKeyUp(int keycode) {
        keysUp.add(keycode);
    }
}
