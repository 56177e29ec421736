package org.alreto.daap;

import java.util.Map;

import org.alreto.core.Listener;
import org.alreto.db.Database;

/**
 * A revision number that clients wait on in long polls. Database events bump it.
 */
class Revision implements Listener {
    private final DaapServer daap;
    private int revision;
    private boolean cancelled;

    Revision(DaapServer daap, int start) {
        this.daap = daap;
        this.revision = start;
    }

    synchronized int getRevision() {
        return revision;
    }

    synchronized void bump() {
        revision++;
        notifyAll();
    }

    /** Waits until the revision is greater than the given one, or until cancelled. */
    synchronized void waitUntilGreater(int waitingfor) {
        // Loops because wait can return without a bump. Waiting for 5 returns once the revision is
        // 6.
        while (!cancelled && revision <= waitingfor) {
            try {
                wait();
            } catch (InterruptedException e) {
                // An interrupt ends the wait without a newer revision.
                return;
            }
        }
    }

    synchronized void cancel() {
        // Once cancelled, every current and later wait returns at once.
        cancelled = true;
        notifyAll();
    }

    public void handleEvent(String name, Map<?, ?> params) {
        // Only events whose service is a Database bump the revision.
        if (params.get("service") instanceof Database) {
            bump();
        }
    }

    public String toString() {
        return "{revision:" + getRevision() + " of " + daap.getContext().getServiceName() + "}";
    }
}
