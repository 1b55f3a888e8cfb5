/*
 * Checks what a fresh start leaves behind: the game dir's folders and copied UI assets, the first
 * engine call, the window settings and the views under the SDL host. It also checks that a failed
 * asset copy removes its partial file. A last test checks that library loading gets past a missing
 * openal but stops on a missing game library.
 */
package com.valdator.mobile.hud;

import static com.valdator.mobile.hud.AppHarness.engineLog;
import static com.valdator.mobile.hud.AppHarness.gameDir;
import static com.valdator.mobile.hud.AppHarness.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.pm.ActivityInfo;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.valdator.mobile.ReVCActivity;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.libsdl.app.SDLActivity;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @After
    public void detach() {
        FlutterHud.detach();
    }

    @Test
    public void startPreparesTheGameDirAndTheHud() throws Exception {
        // This file is in place before start; the copy must leave it untouched while it fills in
        // other assets such as sprint.png.
        File mine = new File(gameDir(), "mobileui/punch.png");
        mine.getParentFile().mkdirs();
        Files.write(mine.toPath(), "the player's own".getBytes());

        ReVCActivity activity = start().get();

        File dir = gameDir();
        assertTrue(new File(dir, "userfiles").isDirectory() && new File(dir, "save").isDirectory());
        assertTrue(new File(dir, "mobileui/sprint.png").length() > 0);
        assertEquals("the player's own", new String(Files.readAllBytes(mine.toPath())));
        // The game dir must be the first thing the engine is told.
        assertTrue(engineLog().startsWith("nativeSetGameFiles " + dir.getAbsolutePath() + "\n"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        assertTrue((activity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        ViewGroup host = (ViewGroup) SDLActivity.getContentView();
        boolean hud = false, overlay = false;
        for (int i = 0; i < host.getChildCount(); i++) {
            View child = host.getChildAt(i);
            hud |= child instanceof HudPassthroughLayout;
            // The overlay is told apart by being a RelativeLayout that is GONE at start.
            overlay |= child instanceof RelativeLayout && child.getVisibility() == View.GONE;
        }
        assertTrue(hud && overlay);
    }

    @Test
    public void anAssetCopyCutShortByAFullDiskLeavesNoFile() throws Exception {
        // Every write to /dev/full fails as on a full disk.
        File full = new File(gameDir(), "mobileui/brake.png");
        full.getParentFile().mkdirs();
        // Writing the asset follows the link, so the copy to brake.png fails at its first write.
        Files.createSymbolicLink(full.toPath(), Paths.get("/dev/full"));

        start();

        // NOFOLLOW_LINKS checks the link itself, so this passes only if the failed copy removed
        // the path rather than leaving the link or a partial file.
        assertFalse(Files.exists(full.toPath(), LinkOption.NOFOLLOW_LINKS));
    }

    @Test
    public void loadLibrariesSkipsOnlyOpenal() {
        ReVCActivity activity = start().get();
        // Loading the default libraries again must not throw.
        activity.loadLibraries();

        // Only the library list differs; openal comes first, so the loop must get past it to reach
        // reVC_missing, whose failure must surface.
        ReVCActivity missingGame = new ReVCActivity() {
            @Override
            protected String[] getLibraries() {
                return new String[] { "openal", "reVC_missing" };
            }
        };
        try {
            missingGame.loadLibraries();
            fail("a missing game library must stop loading");
        } catch (UnsatisfiedLinkError e) {
            // The message must give the full file name, with the lib prefix and .so suffix added.
            assertTrue(e.getMessage(), e.getMessage().startsWith("could not load libreVC_missing.so: "));
        }
    }
}
