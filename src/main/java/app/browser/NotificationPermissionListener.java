/*
 * On the rationale dialog's positive button, launches the notification permission request through
 * the activity's launcher.
 */
package app.browser;

import android.content.DialogInterface;

import com.xbtech.shell.MainActivity;

/** Requests the notification permission once the rationale dialog is accepted. */
public final class NotificationPermissionListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public NotificationPermissionListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        // Which button was pressed is ignored; the listener is only attached to the positive
        // button.
        this.activity.notificationPermissionLauncher.launch("android.permission.POST_NOTIFICATIONS");
    }
}
