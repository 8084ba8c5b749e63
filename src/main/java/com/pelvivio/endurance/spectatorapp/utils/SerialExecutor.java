/*
 * Runs submitted tasks one at a time, in submission order, on the wrapped executor. Each task is
 * wrapped so that finishing, even by throwing, starts the next one. mActiveRunnable is null only
 * when the queue has drained, which is when execute starts it again.
 */
package com.pelvivio.endurance.spectatorapp.utils;

import java.util.ArrayDeque;
import java.util.Queue;
import java.util.concurrent.Executor;

public class SerialExecutor implements Executor {
  private final Queue<Runnable> mTasks = new ArrayDeque<>();
  private final Executor mExecutor;
  private Runnable mActiveRunnable;

  public SerialExecutor(Executor executor) {
    mExecutor = executor;
  }

  public synchronized void execute(final Runnable runnable) {
    mTasks.add(new Runnable() {
      public void run() {
        try {
          runnable.run();
        } finally {
          scheduleNext();
        }
      }
    });

    if (mActiveRunnable == null) {
      scheduleNext();
    }
  }

  protected synchronized void scheduleNext() {
    if ((mActiveRunnable = mTasks.poll()) != null) {
      mExecutor.execute(mActiveRunnable);
    }
  }
}
