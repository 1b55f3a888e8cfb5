// Stand-in for the Flutter embedding and the Dart HUD: the messenger between the app and Dart.
// It keeps each channel's handler and every call sent to Dart; deliverFromDart plays a call that
// Dart makes.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DartExecutor implements BinaryMessenger {

    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    private final List<MethodCall> callsToDart = new ArrayList<>();

    /** Dart is played by the caller of deliverFromDart, so there is nothing to start. */
    public void executeDartEntrypoint(DartEntrypoint dartEntrypoint) {
    }

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    @Override
    public void send(String channel, MethodCall call) {
        // The call is only recorded, never sent; Flutter's executor passes the encoded message on
        // to the Dart isolate.
        callsToDart.add(call);
    }

    @Override
    public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) handlers.remove(channel);
        else handlers.put(channel, handler);
    }

    /** Every call sent to Dart so far, oldest first. */
    public List<MethodCall> getCallsToDart() {
        return callsToDart;
    }

    /** Hands a call from Dart to the channel's handler; false when no handler is set. */
    public boolean deliverFromDart(String channel, MethodCall call, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) return false;
        handler.onMethodCall(call, result);
        return true;
    }

    public static class DartEntrypoint {

        public static DartEntrypoint createDefault() {
            return new DartEntrypoint();
        }
    }
}
