/*
 * Runnable that passes its context, host and token to WorkerPool.checkDomain on whatever thread
 * runs it; FunctionAdapter kind 0 builds one per host and queues it on WorkerPool.executor.
 */
package app.browser;

import android.content.Context;

import kotlin.jvm.internal.Intrinsics;

public final class DomainCheckTask implements Runnable {
    public final Context context;
    public final String host;
    public final String token;
    public final int kind;

    public DomainCheckTask(Context context, String str, String str2, int kind) {
        this.kind = kind;
        this.context = context;
        this.host = str;
        this.token = str2;
    }

    @Override
    public final void run() {
        String str = this.host;
        String str2 = this.token;
        Context context = this.context;
        switch (this.kind) {
            case 0:
                // Only kind 0 asserts a non-null host before the call; other kinds pass the host
                // through unchecked.
                Intrinsics.checkNotNull(str);
                WorkerPool.checkDomain(context, str, str2);
                return;
            default:
                WorkerPool.checkDomain(context, str, str2);
                return;
        }
    }
}
