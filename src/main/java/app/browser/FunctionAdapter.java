/*
 * Function1 whose kind picks one of two actions. Kind 0 treats the argument as a host and queues a
 * DomainCheckTask with the stored Context and token on WorkerPool.executor. Any other kind ignores
 * the argument and releases the stored Mutex. Both return Unit.
 */
package app.browser;

import android.content.Context;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlinx.coroutines.CancellableContinuation;
import kotlinx.coroutines.sync.Mutex;

public final class FunctionAdapter implements Function1 {
    public final int kind;
    public final Object target;
    public final Object extra;

    public FunctionAdapter(Object target, int kind, Object extra) {
        this.kind = kind;
        this.target = target;
        this.extra = extra;
    }

    @Override
    public final Object invoke(Object arg) {
        switch (this.kind) {
            case 0:
                String host = (String) arg;
                WorkerPool.executor.execute(new DomainCheckTask((Context) this.target, host, (String) this.extra, 0));
                return Unit.INSTANCE;
            default:
                ((CancellableContinuation) this.extra).getClass();
                ((Mutex) this.target).unlock(null);
                return Unit.INSTANCE;
        }
    }
}
