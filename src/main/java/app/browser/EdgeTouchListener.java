/*
 * Marks on each touch-down whether the touch began inside the left or right system gesture inset.
 * When a touch that did not start at an edge is released, it resets the tab's history marker to
 * -1, which ScriptResultCallback reads on back presses.
 */
package app.browser;

import android.view.MotionEvent;
import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.xbtech.shell.MainActivity;

import kotlin.jvm.internal.Intrinsics;

/**
 * Records whether a touch starts inside the system gesture insets; a release of a touch that
 * did not clears the tab's back marker.
 */
public final class EdgeTouchListener implements View.OnTouchListener {
    public final WebTab tab;
    public final MainActivity activity;
    public EdgeTouchListener(WebTab webTab, MainActivity mainActivity) {
        this.tab = webTab;
        this.activity = mainActivity;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        int actionMasked = motionEvent.getActionMasked();
        boolean startsAtEdge = false;
        WebTab webTab = this.tab;
        if (actionMasked == MotionEvent.ACTION_DOWN) {
            Intrinsics.checkNotNull(view);
            // System gesture insets only; the touch is compared against their left and right
            // widths.
            int gestureTypes = WindowInsetsCompat.Type.systemGestures();
            WindowInsetsCompat insets = ViewCompat.getRootWindowInsets(view);
            Insets gestureInsets = insets != null ? insets.getInsets(gestureTypes) : null;
            // Example: with a root width of 1080 and a right inset of 48, any rawX of 1032 or more
            // counts as the edge. If no insets are available, the touch never counts as an edge.
            if (gestureInsets != null && (motionEvent.getRawX() < gestureInsets.left || motionEvent.getRawX() >= view.getRootView().getWidth() - gestureInsets.right)) {
                startsAtEdge = true;
            }
            webTab.touchingEdge = startsAtEdge;
        } else if (actionMasked == MotionEvent.ACTION_UP && !webTab.touchingEdge) {
            // A normal tap clears the marker, so the next back press may step back in history
            // again instead of closing the tab.
            webTab.historyIndex = -1;
        }
        // Returning false leaves the event unconsumed, so the WebView still handles every touch.
        return false;
    }
}
