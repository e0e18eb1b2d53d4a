/*
 * Runs posted Runnables on a background loop: each round copies the pending list, runs the copy in
 * order, removes what ran, then waits up to 50 ms or until post notifies.
 */
package com.velvano.drag;

import com.sybelix.util.BackgroundTask;
import com.sybelix.util.ErrorReporter;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class DragTaskQueue extends BackgroundTask {
    private Object waitLock = new Object();
    List<Runnable> pending = new LinkedList<>();

    @Override
    protected void execute() throws InterruptedException {
        List<Runnable> finished = new LinkedList<>();
        List<Runnable> snapshot = new ArrayList<>();
        while(true) {
            try {
                finished.clear();

                synchronized (pending) {
                    snapshot.clear();
                    snapshot.addAll(pending);
                }

                // A throwing task is reported and removed, since it was recorded before running;
                // tasks after it in the snapshot stay pending for the next round.
                for (Runnable task : snapshot) {
                    finished.add(task);
                    task.run();
                }
            } catch (Throwable t) {
                ErrorReporter.report(t);
            }finally {
                synchronized (pending) {
                    // One occurrence each, so a task posted again while its batch ran stays.
                    for (Runnable task : finished) pending.remove(task);
                }
            }

                // The notify in post can end this wait early; an interrupt leaves execute.
                synchronized (waitLock) {
                    waitLock.wait(50);
                }
        }
    }

    public void post(Runnable runnable) {
        synchronized (pending) {
            pending.add(runnable);
        }
        synchronized (waitLock) {
            waitLock.notify();
        }
    }
}
