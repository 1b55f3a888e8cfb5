// Stand-in for SDL2's Java side (org.libsdl.app.SDLActivity): loads the libraries and shows the
// game surface in a RelativeLayout. No native main thread is started.
package org.libsdl.app;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

public class SDLActivity extends Activity {

    private static final String TAG = "SDL";

    protected static SDLActivity mSingleton;
    protected static RelativeLayout mLayout;

    protected String[] getLibraries() {
        return new String[] { "SDL2", "main" };
    }

    protected String getMainFunction() {
        return "SDL_main";
    }

    public void loadLibraries() {
        for (String lib : getLibraries()) {
            SDL.loadLibrary(lib, this);
        }
    }

    public static Context getContext() {
        return mSingleton;
    }

    public static View getContentView() {
        return mLayout;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            loadLibraries();
        } catch (Throwable t) {
            // A load failure is only logged and the activity goes on, whereas SDL shows an error
            // dialog and finishes.
            Log.e(TAG, "could not load the native libraries", t);
        }
        mSingleton = this;
        mLayout = new RelativeLayout(this);
        mLayout.addView(new SDLSurface(this));
        setContentView(mLayout);
    }
}
