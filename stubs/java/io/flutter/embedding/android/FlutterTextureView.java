// Stand-in for the Flutter embedding: the texture the HUD is drawn into.
package io.flutter.embedding.android;

import android.content.Context;
import android.view.TextureView;

public class FlutterTextureView extends TextureView {

    public FlutterTextureView(Context context) {
        super(context);
    }
}
