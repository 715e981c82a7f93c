package com.jalrivio.ruskin.data.model;

import java.util.NoSuchElementException;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.function.Predicate;

import org.apache.log4j.Logger;

/**
 * Runs activities one after another on a single daemon thread, keeping their futures in an
 * unbounded queue from which finished activities are removed when adding and flushing.
 */
public class Pipeline {

  /** Logger. */
  private static final Logger LOG = Logger.getLogger(Pipeline.class);

  /**
   * Default number of newest pending activities kept by flush(false).
   */
  private static final int FALLOFF = 20;

  /**
   * isDone is already true for cancelled and exceptionally completed futures; all three count as
   * finished.
   */
  private static final Predicate<CompletableFuture<Void>> ACTIVITY_FINISHED = f -> f.isDone()
      || f.isCancelled() || f.isCompletedExceptionally();

  /** Thread factory creates daemon threads. */
  private final ThreadFactory factory = runnable -> {
    // The factory records each thread it creates, so interrupt reaches the thread currently
    // running activities.
    final Thread t = new Thread(runnable);
    t.setDaemon(true);
    t.setName("Pipeline-" + System.identityHashCode(this));
    setThread(t);
    return t;
  };

  /** Single execution thread from {@link Executors#newSingleThreadExecutor(ThreadFactory)}. */
  private final ExecutorService executor = Executors.newSingleThreadExecutor(factory);

  /** Activity queue. */
  private final Queue<CompletableFuture<Void>> queue = new ConcurrentLinkedQueue<>();

  /** Number of activities to keep when flushing the queue. See {@link #flush(boolean)}. */
  private final int falloff;

  /** Reference to the thread last created by the factory. */
  private volatile Thread thread;

  /**
   * Create a new Pipeline, backed by a single-thread executor.
   */
  public Pipeline() {
    this(FALLOFF);
  }

  /**
   * Create a new Pipeline, backed by a single-thread executor.
   * 
   * @param falloff when flushing, the number of last elements to keep
   */
  public Pipeline(final int falloff) {
    this.falloff = falloff;
  }

  /**
   * Add activity to the pipeline.
   * 
   * @param runnable next task to run
   */
  public void add(final Runnable runnable) {

    if (!executor.isShutdown()) {

      // Pruning on every add keeps the unbounded queue holding only unfinished work.
      queue.removeIf(ACTIVITY_FINISHED);

      // After shutdown, add does nothing and the runnable is dropped without notice.
      queue.add(CompletableFuture.runAsync(logged(runnable), executor));
    }
  }

  /**
   * Flush the queue, removing all items -- see {@link #flush(boolean)}.
   */
  public void flush() {
    flush(true);
  }

  /**
   * Attempt to flush the queue, cancelling the oldest pending activities.
   * 
   * @see #add(Runnable)
   * @param all whether to flush all or to keep the last {@code falloff} elements; {@code true}
   *        will also interrupt the shared thread
   */
  public void flush(final boolean all) {

    queue.removeIf(ACTIVITY_FINISHED);

    // With falloff 20 and 25 unfinished activities, flush(false) cancels the 5 oldest; with 15 it
    // cancels none.
    final int numberToCancel = Math.max(0, queue.size() - (all ? 0 : falloff));

    if (numberToCancel > 0) {

      for (int i = 0; i < numberToCancel; i++) {

        // Another thread may empty the queue concurrently, so stop early instead of failing on
        // remove.
        if (queue.peek() == null) {
          break;
        }

        try {
          // Cancelling the future does not stop a runnable the executor has already started; only
          // interrupt reaches it, and only when all is true.
          queue.remove().cancel(true);
        } catch (final NoSuchElementException nsee) {
          continue;
        }
      }

      if (all) {
        interrupt();
      }

      queue.removeIf(ACTIVITY_FINISHED);
    }

  }

  private Thread getThread() {
    return thread;
  }

  /**
   * Catches runtime failures so one failing activity is logged and later activities still run.
   */
  private static Runnable logged(final Runnable runnable) {
    return () -> {
      try {
        runnable.run();
      } catch (final RuntimeException e) {
        LOG.error("Pipeline activity failed: " + e.getMessage(), e);
      }
    };
  }

  /**
   * Call {@link Thread#interrupt()} on the shared {@link Thread}.
   */
  public void interrupt() {
    if (getThread() != null) {
      getThread().interrupt();
    }
  }

  /**
   * Whether there are pipeline operations waiting to be processed.
   * 
   * @return {@code true} if there are items in the queue
   */
  public boolean isBusy() {
    // Finished activities stay counted until the next add or flush prunes them.
    return !queue.isEmpty();
  }

  private void setThread(final Thread thread) {
    this.thread = thread;
  }

  /**
   * {@link #shutdown(boolean)} with parameter {@code false}.
   */
  public void shutdown() {
    shutdown(false);
  }

  /**
   * {@link ExecutorService#shutdown()} wrapper.
   * 
   * @param now whether to call via {@link ExecutorService#shutdownNow()}
   */
  public void shutdown(final boolean now) {

    // Repeat calls return early, so shutdown(true) after shutdown(false) does not reach
    // shutdownNow.
    if (executor.isShutdown()) {
      return;
    }

    if (now) {
      executor.shutdownNow();
    } else {
      executor.shutdown();
    }
  }

}
