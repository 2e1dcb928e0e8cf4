/*
 * STAND-IN for the push service's messaging client (Firebase Messaging): the real one gets its
 * token from Google's servers. This one issues a random token for the install, kept until the
 * app's data is cleared, through a play-services-tasks Task as the real one does.
 */
package com.google.firebase.messaging;

import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public final class FirebaseMessaging {
    private static final Executor EXECUTOR = Executors.newSingleThreadExecutor();

    private final FirebaseApp app;

    private FirebaseMessaging(FirebaseApp app) {
        this.app = app;
    }

    public static synchronized FirebaseMessaging getInstance() {
        return new FirebaseMessaging(FirebaseApp.getInstance());
    }

    public Task<String> getToken() {
        SharedPreferences prefs = app.getApplicationContext().getSharedPreferences("push_token", 0);
        return Tasks.call(EXECUTOR, () -> {
            synchronized (FirebaseMessaging.class) {
                String token = prefs.getString("token", null);
                if (token == null) {
                    token = UUID.randomUUID().toString().replace("-", "");
                    prefs.edit().putString("token", token).commit();
                }
                return token;
            }
        });
    }
}
