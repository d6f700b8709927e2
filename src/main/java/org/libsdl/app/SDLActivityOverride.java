package org.libsdl.app;

import android.os.Bundle;
import android.util.Log;

// Customized SDLActivity
public class SDLActivityOverride extends SDLActivity {
    @Override
    protected String[] getLibraries() {
        // SDLActivity loads these in the listed order, SDL2 first.
        return new String[] { "SDL2", "jam" };
    }

    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        try {
            // Passing null clears any listener that SDLActivity registered during onCreate.
            getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(null);
        } catch (Throwable e) {
            // Should not throw exception but just in case, catch it.
            Log.w("SDLActivityOverride", "Failed to clear SystemUiVisibilityChangeListener", e);
        }
    }
    /**
     * Returning true reports the style command as handled without the superclass acting on it.
     */
    @Override
    boolean sendCommand(int command, Object data) {
        // Window style change requests are ignored.
        if (command == COMMAND_CHANGE_WINDOW_STYLE)
            return true;
        return super.sendCommand(command, data);
    }
}
