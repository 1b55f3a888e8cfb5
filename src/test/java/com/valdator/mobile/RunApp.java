/*
 * Starts ReVCActivity under Robolectric and runs the main looper's pending tasks. It then prints
 * the view tree under SDL's content view, every path in the game dir and the engine's gamelog.txt.
 * It asserts nothing; its output shows what a start produced.
 */
package com.valdator.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidkeystore.AndroidKeyStoreProvider;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.libsdl.app.SDLActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs the app under Robolectric as the host would, then prints what it shows and
 * what the engine got. Run it with {@code mvn test -Dtest=RunApp}.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

    @Test
    public void run() throws Exception {
        AndroidKeyStoreProvider.install();
        ReVCActivity activity = Robolectric.buildActivity(ReVCActivity.class).setup().get();
        // Runs the tasks the activity posted during start, so the printed tree and files include
        // their effects.
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("== view tree");
        print(SDLActivity.getContentView(), "");
        File dir = activity.getExternalFilesDir(null);
        System.out.println("== game dir " + dir);
        // The walk includes the dir itself, which relativizes to an empty line.
        Files.walk(dir.toPath()).forEach(p -> System.out.println("  " + dir.toPath().relativize(p)));
        System.out.println("== gamelog.txt");
        System.out.println(new String(Files.readAllBytes(new File(dir, "gamelog.txt").toPath())));
    }

    private static void print(View view, String indent) {
        // Each level indents two more spaces, and any view that is not VISIBLE, GONE or INVISIBLE
        // alike, is marked (hidden).
        System.out.println(indent + view.getClass().getSimpleName()
                + (view.getVisibility() == View.VISIBLE ? "" : " (hidden)"));
        if (!(view instanceof ViewGroup)) return;
        ViewGroup group = (ViewGroup) view;
        for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), indent + "  ");
    }
}
