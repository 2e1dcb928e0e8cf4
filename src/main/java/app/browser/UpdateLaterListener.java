/*
 * On a dialog click, saves the offered update's code under "update_later_code" and the current
 * wall-clock time under "update_later_at", applied asynchronously.
 */
package app.browser;

import android.content.DialogInterface;
import android.content.SharedPreferences;

public final class UpdateLaterListener implements DialogInterface.OnClickListener {
    public final SharedPreferences prefs;
    public final UpdateInfo updateInfo;
    public UpdateLaterListener(SharedPreferences sharedPreferences, UpdateInfo updateInfo) {
        this.prefs = sharedPreferences;
        this.updateInfo = updateInfo;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        this.prefs.edit().putInt("update_later_code", this.updateInfo.code).putLong("update_later_at", System.currentTimeMillis()).apply();
    }
}
