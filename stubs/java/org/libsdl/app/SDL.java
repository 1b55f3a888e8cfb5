// Stand-in for SDL2's Java side (org.libsdl.app.SDL), which can't be had here: loads a native library.
package org.libsdl.app;

import android.content.Context;

public class SDL {

    public static void loadLibrary(String libraryName, Context context) {
        // The context goes unused, whereas SDL's own loader tries ReLinker first and falls back to
        // System.loadLibrary.
        System.loadLibrary(libraryName);
    }
}
