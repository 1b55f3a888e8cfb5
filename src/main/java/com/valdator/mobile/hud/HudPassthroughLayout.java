/*
 * Filters touches for the HUD overlay. Dart sends rectangles, which are scaled to view pixels and
 * stored, and four flags say whether input is modal and whether the speedo, voice button and
 * target notice are showing. On each down, dispatchTouchEvent decides from the modal flag and the
 * regions whether the gesture belongs to the HUD, and it keeps that choice until the next down. A
 * gesture that is not taken returns false without reaching the children.
 */
package com.valdator.mobile.hud;

import android.content.Context;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The HUD's container over the game surface. A gesture whose down lies in one of Dart's touch
 * regions goes to the HUD; any other is not taken, so the parent hands it on to the game surface
 * below. While the input is modal, the HUD takes every touch.
 */
final class HudPassthroughLayout extends FrameLayout {

    /** A touch region in view pixels; a tagged one counts only while its element is on screen. */
    private static final class Region {
        final RectF rect;
        final String id;

        Region(RectF rect, String id) {
            this.rect = rect;
            this.id = id;
        }
    }

    /**
     * Replaced whole by setTouchRegions and never edited in place.
     */
    private List<Region> mRegions = new ArrayList<>();
    private boolean mModalInput;
    private boolean mSpeedoOnScreen;
    private boolean mVoiceButtonOnScreen;
    private boolean mTargetNotifyOnScreen;
    // whether the HUD took the current gesture's down
    private boolean mGestureTaken;

    HudPassthroughLayout(Context context) {
        super(context);
    }

    /** Maps with left/top/right/bottom in Flutter's logical pixels, and an optional id. */
    void setTouchRegions(List<?> rects) {
        // With density 2.75, for example, a rect with left 10 and right 40 becomes 27.5 to 110 px.
        float density = getResources().getDisplayMetrics().density;
        List<Region> regions = new ArrayList<>();
        for (Object o : rects) {
            // Entries that are not maps, or that lack a numeric side, are dropped without error;
            // an empty list leaves no regions, so only modal input takes touches.
            if (!(o instanceof Map)) continue;
            Map<?, ?> m = (Map<?, ?>) o;
            Object l = m.get("left"), t = m.get("top"), r = m.get("right"), b = m.get("bottom");
            if (!(l instanceof Number) || !(t instanceof Number)
                    || !(r instanceof Number) || !(b instanceof Number)) continue;
            Object id = m.get("id");
            // A missing or non-string id is treated as no id, so the region always counts.
            regions.add(new Region(new RectF(
                    ((Number) l).floatValue() * density, ((Number) t).floatValue() * density,
                    ((Number) r).floatValue() * density, ((Number) b).floatValue() * density),
                    id instanceof String ? (String) id : null));
        }
        mRegions = regions;
    }

    void setModalInput(boolean modal) {
        mModalInput = modal;
    }

    boolean isModalInput() {
        return mModalInput;
    }

    void setSpeedoOnScreen(boolean onScreen) {
        mSpeedoOnScreen = onScreen;
    }

    void setVoiceButtonOnScreen(boolean onScreen) {
        mVoiceButtonOnScreen = onScreen;
    }

    void setTargetNotifyOnScreen(boolean onScreen) {
        mTargetNotifyOnScreen = onScreen;
    }

    private boolean counts(Region region) {
        // Tagged regions follow their on-screen flag, which starts false, so a speedo region takes
        // nothing until setSpeedoOnScreen(true) is called.
        if ("speedo".equals(region.id)) return mSpeedoOnScreen;
        if ("voice".equals(region.id)) return mVoiceButtonOnScreen;
        if ("targetNotify".equals(region.id)) return mTargetNotifyOnScreen;
        // Untagged regions and unknown ids always count.
        return true;
    }

    private boolean inRegion(float x, float y) {
        for (Region region : mRegions) {
            // RectF.contains excludes the right and bottom edges and is false for an empty rect,
            // so a touch at x equal to right falls through to the game.
            if (counts(region) && region.rect.contains(x, y)) return true;
        }
        return false;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // The down decides for the whole gesture. With the parent's split touch, each finger
        // arrives here as its own down.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // A change to mModalInput or to the regions in the middle of a gesture takes effect
            // only at the next down.
            mGestureTaken = mModalInput || inRegion(event.getX(), event.getY());
        }
        // Returning false on the down tells the parent this view does not want the gesture; the
        // short-circuit keeps the children from seeing any event of a gesture that was not taken.
        return mGestureTaken && super.dispatchTouchEvent(event);
    }
}
