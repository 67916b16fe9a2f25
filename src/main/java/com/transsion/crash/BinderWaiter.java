/*
 * Service connection that hands a single bound IBinder to one waiting caller. onServiceConnected
 * puts the binder into a one-slot blocking queue, and takeBinder blocks until it arrives. A second
 * takeBinder call throws IllegalStateException.
 */
package com.transsion.crash;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.concurrent.LinkedBlockingQueue;

final class BinderWaiter implements ServiceConnection {
    /**
     * Capacity 1: a second connection that arrives before the first binder is taken makes put
     * block the callback thread.
     */
    private final LinkedBlockingQueue binderQueue = new LinkedBlockingQueue(1);
    boolean used = false;

    public void onServiceConnected(ComponentName name, IBinder service) {
        try {
            // If this put is interrupted, the binder is not queued and takeBinder keeps waiting.
            this.binderQueue.put(service);
        } catch (InterruptedException e) {
        }

    }

    public void onServiceDisconnected(ComponentName name) {
    }

    public IBinder takeBinder() {
        try {
            // used is set before the blocking take, so the waiter is single-use even if that take
            // fails.
            if (this.used) {
                throw new IllegalStateException();
            } else {
                this.used = true;
                return (IBinder)this.binderQueue.take();
            }
        } catch (Throwable t) {
            // Any throwable, including InterruptedException from take, propagates unchanged
            // without being wrapped.
            throw BinderWaiter.<RuntimeException>sneakyThrow(t);
        }
    }

    // Rethrows the original throwable unchanged, bypassing checked-exception declarations.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
