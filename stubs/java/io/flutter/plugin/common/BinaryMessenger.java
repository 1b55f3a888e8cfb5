// Stand-in for the Flutter embedding: what carries method calls between the app and Dart.
package io.flutter.plugin.common;

public interface BinaryMessenger {

    /**
     * Takes a MethodCall here, whereas Flutter's BinaryMessenger sends an encoded ByteBuffer.
     */
    void send(String channel, MethodCall call);

    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);
}
