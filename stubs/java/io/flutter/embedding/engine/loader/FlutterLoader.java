// Stand-in for the Flutter embedding: where the Dart app's assets lie in the APK.
package io.flutter.embedding.engine.loader;

public class FlutterLoader {

    public String getLookupKeyForAsset(String asset) {
        return "flutter_assets/" + asset;
    }
}
