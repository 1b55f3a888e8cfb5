// Stand-in for the Flutter embedding: the app lifecycle as Dart would see it, the last state kept.
package io.flutter.embedding.engine.systemchannels;

public class LifecycleChannel {

    private String lastState;

    /**
     * Only records the state, whereas Flutter's channel sends it to Dart.
     */
    public void appIsResumed() {
        lastState = "resumed";
    }

    public void appIsInactive() {
        lastState = "inactive";
    }

    public void appIsPaused() {
        lastState = "paused";
    }

    public String getLastState() {
        return lastState;
    }
}
