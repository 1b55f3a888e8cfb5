// Stand-in for SDL2's Java side (org.libsdl.app.SDLSurface): the focusable surface the game draws on.
package org.libsdl.app;

import android.content.Context;
import android.view.SurfaceView;

public class SDLSurface extends SurfaceView {

    public SDLSurface(Context context) {
        super(context);
        // No holder callback or input listeners are registered, whereas SDL's surface handles
        // surface, key, touch and sensor events.
        setFocusable(true);
        setFocusableInTouchMode(true);
    }
}
