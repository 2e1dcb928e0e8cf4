package app.browser;

import android.view.MotionEvent;
import android.view.View;

import com.xbtech.shell.MainActivity;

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
        // ACTION_DOWN decides edge-ness from raw screen X against the left and right insets; e.g.
        // root width 1080 with a 40 px right inset makes rawX 1040 or more an edge touch.
        if (actionMasked == 0) {
            Y0.g_2.b(view);
            int insetsInit = p.l_2.a;
            p.z insets = p.j_2.a(view);
            l.b_2 gestureInsets = insets != null ? insets.a.f(16) : null;
            if (gestureInsets != null && (motionEvent.getRawX() < gestureInsets.a || motionEvent.getRawX() >= view.getRootView().getWidth() - gestureInsets.c)) {
                startsAtEdge = true;
            }
            webTab.touchingEdge = startsAtEdge;
        } else if (actionMasked == 1 && !webTab.touchingEdge) {
            webTab.historyIndex = -1;
        }
        // Returning false leaves the touch to the web view.
        return false;
    }
}
