package app.browser;

import android.view.View;

import com.xbtech.shell.MainActivity;

/** Hands the activity's last load target back to it when clicked. */
public final class ActionClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public ActionClickListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final void onClick(View view) {
        MainActivity mainActivity = this.activity;
        // lastLoad is read at click time, so the most recent target is the one retried.
        mainActivity.load(mainActivity.lastLoad);
    }
}
