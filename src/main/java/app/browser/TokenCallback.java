/*
 * Adapts a Kotlin one-argument callback so that each push token it receives is queued as a
 * DomainCheckTask for the target host on WorkerPool's single worker thread.
 */
package app.browser;

import android.content.Context;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/** Kind 0 takes a push token and registers it with the target host on WorkerPool's executor. */
public final class TokenCallback implements Function1 {
    public final Context context;
    public final int kind;
    public final String target;

    public TokenCallback(Context context, int kind, String target) {
        this.context = context;
        this.kind = kind;
        this.target = target;
    }

    /**
     * Only queues the task and returns Kotlin's Unit. The token must be a String, or the cast
     * throws on the caller's thread.
     */
    @Override
    public final Object invoke(Object token) {
        // A null target registers with every trusted domain.
        WorkerPool.executor.execute(new DomainCheckTask(this.context, this.target, (String) token, 1));
        return Unit.INSTANCE;
    }
}
