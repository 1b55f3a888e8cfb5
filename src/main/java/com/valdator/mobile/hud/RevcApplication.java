package com.valdator.mobile.hud;

import android.app.Application;

/** Process-wide setup for the launcher. */
public class RevcApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // This sits outside the try, so an init failure is not swallowed the way a warm-up failure
        // is.
        SecureStore.init(this);
        // Start the Flutter HUD early; a failure here must not stop the app.
        try { FlutterHud.warmUp(this); } catch (Throwable ignored) {}
    }
}
