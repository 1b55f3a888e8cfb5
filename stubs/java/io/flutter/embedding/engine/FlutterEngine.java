// Stand-in for the Flutter embedding: an engine that keeps its shell args, its Dart executor
// (which plays the Dart side) and its lifecycle channel. Nothing is rendered.
package io.flutter.embedding.engine;

import android.content.Context;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.systemchannels.LifecycleChannel;

public class FlutterEngine {

    private final String[] args;
    private final DartExecutor dartExecutor = new DartExecutor();
    private final LifecycleChannel lifecycleChannel = new LifecycleChannel();

    /**
     * The context is unused and nothing starts; Flutter's constructor loads its library and starts
     * an engine.
     */
    public FlutterEngine(Context context, String[] args) {
        this.args = args == null ? new String[0] : args.clone();
    }

    public String[] getArgs() {
        return args.clone();
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    public LifecycleChannel getLifecycleChannel() {
        return lifecycleChannel;
    }
}
