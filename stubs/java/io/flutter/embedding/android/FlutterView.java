// Stand-in for the Flutter embedding: the HUD's view, holding its texture view, attached to an engine.
package io.flutter.embedding.android;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterView extends FrameLayout {

    private FlutterEngine engine;

    public FlutterView(Context context, FlutterTextureView textureView) {
        super(context);
        addView(textureView);
    }

    public void attachToFlutterEngine(FlutterEngine flutterEngine) {
        engine = flutterEngine;
    }

    public void detachFromFlutterEngine() {
        engine = null;
    }

    /** Every touch that reaches the view goes to the Dart side. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }
}
