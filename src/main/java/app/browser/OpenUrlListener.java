/*
 * On a dialog click, opens the update page at the given host and the UpdateInfo path over https in
 * an external app.
 */
package app.browser;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.xbtech.shell.MainActivity;

/** Opens the update page over https in an external app. */
public final class OpenUrlListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final String host;
    public final UpdateInfo updateInfo;
    public OpenUrlListener(MainActivity mainActivity, String host, UpdateInfo updateInfo) {
        this.activity = mainActivity;
        this.host = host;
        this.updateInfo = updateInfo;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        String path = this.updateInfo.path;
        Uri parse = Uri.parse("https://" + this.host + path);
        Intent intent = new Intent("android.intent.action.VIEW", parse);
        MainActivity activity = this.activity;
        activity.openExternal(intent);
    }
}
