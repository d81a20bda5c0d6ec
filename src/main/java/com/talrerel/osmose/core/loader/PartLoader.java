package com.talrerel.osmose.core.loader;

import com.google.common.base.Optional;
import com.google.common.collect.Sets;
import com.talrerel.osmose.core.cache3.DataLayerFactory;
import com.talrerel.osmose.core.loaders.DocumentLoader;
import com.talrerel.osmose.core.loading.PhotoRequirement;
import com.talrerel.osmose.core.exception.CauseException;
import com.talrerel.osmose.core.scene.changes.SceneChanges;
import com.talrerel.osmose.core.files.FileCache;
import com.talrerel.osmose.core.files.FileInfo;
import com.talrerel.osmose.core.model.interfaces.parts.FurniturePart;
import com.talrerel.osmose.core.util.Pair;

import io.reactivex.internal.util.ExceptionHelper;
import io.reactivex.Flowable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.Single;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Loads the files behind documents on a shared thread pool and exposes the submitted tasks as one
 * result that completes when all of them have finished.
 */
public final class PartLoader {

  /**
   * Static members.
   */
  public static int threadCount = 6;
  /**
   * The pool size is read here and in resetExecutor() only, so changing threadCount affects only
   * pools created after the change.
   */
  private static ExecutorService executor = Executors.newFixedThreadPool(threadCount);
  /**
   * Ids are added here only by a task whose failure was classified as DEBUG_LOG_AND_CONTINUE.
   */
  public static final Set<Long> loadedIds = Sets.newConcurrentHashSet();

  /**
   * Returns a Pair holding the Long value of the document query and a Single that waits
   * for every submitted load task.
   */
  public static Pair<Long, Single<Boolean>> loadFurniture(
      PhotoRequirement query,
      ProgressListener listener
  ) {
    Pair<Long, Flowable<FileInfo>> documents = DataLayerFactory.documents()
        .observeDocuments(query);
    Pair<Long, Flowable<Object>> parts = new Pair<>(
        documents.first,
        documents.second.toList()
            .toFlowable()
            .compose(new ObservableBridge.ListFlattener<FileInfo>())
            .map(PartLoaderFactory.getInstance())
    );
    // With retryOnError false, log-and-continue failures are handled inside each task, and any
    // error that escapes is rethrown by awaitAll without wrapping.
    return new Pair<>(parts.first, awaitAll(
        parts.second
            .onBackpressureBuffer()
            .map(
                (partLoader) -> (Future) executor.submit(((PartLoader) partLoader).createTask(listener, false)))
        ,  false)
    );
  }

  /**
   * Creates and submits {@link LoadTask} tasks and makes sure they are executed before
   * returning.
   *
   * If an error is encountered, the remaining tasks are canceled; a silenced error yields
   * false, any other error is rethrown wrapped in a {@link CauseException}.
   */
  public static Single<SceneChanges> trackParts(
      ProgressCounter counter,
      Single<SceneChanges> changes) {
    return changes
        .subscribeOn(Schedulers.io())
        .flatMap(sceneChanges -> {
          long size = sceneChanges.totalSize();
          // Stores the expected size so later onProgress calls report against it; with a size of
          // 0, progress stays silent.
          counter.reported = size;
          if (size > 0) {
            counter.listener.onUpdate(size, counter.total);
          }
          return awaitAll(Flowable.fromIterable(sceneChanges.downloads)
              .map(CaptureMapper.getInstance())
              .map((partLoader) -> (Future) executor.submit(((PartLoader) partLoader).createTask(counter, true))
              ), true).map(ignored -> sceneChanges);
        })
        .observeOn(Schedulers.io());
  }

  /**
   * Tracks a stream of {@link FurniturePart} replacement.
   *
   * @param counter  Progress counter updater
   * @param changes  Modifed {@link SceneChanges}
   */
  public static Single<Pair<List<FurniturePart>, SceneChanges>> trackFurniture(
      ProgressCounter counter,
      Single<Pair<List<FurniturePart>, SceneChanges>> changes
  ) {
    return changes.flatMap(furniture -> {
      // Every emission first shuts down the pool and interrupts tasks still running from an
      // earlier load; a task sleeping between retries then fails without reporting progress.
      resetExecutor();

      SceneChanges sceneChanges = furniture.second;

      // FIXME : duplicated code below !
      long size = sceneChanges.totalSize();
      counter.reported = size;
      if (size > 0) {
        counter.listener.onUpdate(size, counter.total);
      }

      // Emits the original pair once all of its parts are loaded.
      return trackParts(counter, Single.just(sceneChanges))
          .map(ignored -> furniture);
    });
  }

  /**
   *
   * @return  true if all requests succeeded, false if the error was silenced,
   *          otherwise the error is rethrown.
   */
  private static Single<Boolean> awaitAll(Flowable<Future> futures, boolean rethrow) {
    return futures.toList()
        .map(fs -> {
          try {
            // Waits in submission order, so a failure is only noticed after every earlier task has
            // finished; get() wraps a task's exception in ExecutionException, and that is what
            // classify receives.
            for (Future future : fs) {
              future.get();
            }
            return true;
          } catch (Exception e) {
            for (Future future : fs) {
              // Cancels every task; finished ones are unaffected and running ones are interrupted.
              future.cancel(true);
            }
            Pair<RetryHandler.ErrorAction, Throwable> action = RetryHandler.classify(e);
            if (action.first.equals(RetryHandler.ErrorAction.SILENCE)) {
              return false;
            }
            else if (rethrow) {
              throw new CauseException(e);
            }
            else {
              throw e;
            }
          }
        })
        .subscribeOn(Schedulers.io());
  }

  /**
   * Resets the executor;
   */
  public static void resetExecutor() {
    // shutdownNow() interrupts running tasks and drops queued ones, which are cancelled so their
    // futures complete; only the new pool takes later submissions.
    for (Runnable dropped : executor.shutdownNow()) {
      if (dropped instanceof Future) {
        ((Future) dropped).cancel(false);
      }
    }
    executor = Executors.newFixedThreadPool(threadCount);
  }

  /**
   * Allows caller to listen for the progress of the load tasks.
   */
  public static final class ProgressCounter implements ProgressListener {

    /**
     * Callback for counter update.
     */
    public interface CountListener {
      void onUpdate(long reported, long total);
    }

    private long reported;
    private long total;

    private final CountListener listener;

    public ProgressCounter(CountListener listener) {
      this.listener = listener;
    }

    @Override
    public final synchronized void onProgress(long delta) {
      // total keeps growing while reported is 0, so the first update after a size is set already
      // includes earlier deltas, e.g. reported 100 and deltas 30 then 70 give onUpdate(100, 30)
      // then onUpdate(100, 100).
      total += delta;
      if (reported > 0) {
        listener.onUpdate(reported, total);
      }
    }
  }

  /**
   * Callback for the progress of the load tasks.
   */
  public interface ProgressListener {
    /**
     * Notifies listener of the progress.
     *
     * @param delta  size inceased by
     */
    void onProgress(long delta);
  }

  /* INSTANCE SECTION */

  private final FileInfo dataSource;

  public PartLoader(FileInfo dataSource) {
    this.dataSource = dataSource;
  }

  public final Runnable createTask(ProgressListener listener, boolean retryOnError) {
    return new LoadTask(this, listener, retryOnError);
  }

  /**
   * Downloads the file of {@link PartLoader#dataSource} when it has a url, marks the
   * document as loaded and reports its size to the listener.
   */
  private static final class LoadTask implements Runnable {

    private PartLoader loader;
    private ProgressListener listener;
    private final boolean retryOnError;
    private int retries;
    public LoadTask(PartLoader loader, ProgressListener listener, boolean retryOnError) {
      this.loader = loader;
      this.listener = listener;
      this.retryOnError = retryOnError;
    }

    @Override
    public final void run() {
      try {
        boolean success = false;
        while (!success) {
          try {
            // Only a document with a url is downloaded; one without is still marked loaded and
            // counted.
            if (loader.dataSource.url.isPresent()) {
              FileCache.resolveAndDownload(
                  loader.dataSource.directory, Optional.of(loader.dataSource.url.get()),
                  loader.dataSource.cacheable, true
              );
            }
            DocumentLoader documents = DataLayerFactory.documents();
            long documentId = loader.dataSource.id;
            documents.factory.dataSource.database().projectSearchFilters().markDownloaded(documentId);
            documents.existsCache.put(Long.valueOf(documentId), Boolean.valueOf(true));
            listener.onProgress(loader.dataSource.size);
            success = true;
          } catch (Exception e) {
            Pair<RetryHandler.ErrorAction, Throwable> action = RetryHandler.classify(e);
            // When retrying, log-and-continue results are promoted to ERROR so the failure escapes
            // instead of deleting the document.
            if (retryOnError && (action.first
                .equals(RetryHandler.ErrorAction.DEBUG_LOG_AND_CONTINUE)
                || action.first
                .equals(RetryHandler.ErrorAction.LOG_AND_CONTINUE))) {
              action.first = RetryHandler.ErrorAction.ERROR;
            }

            switch (action.first) {
              case ERROR:
              case SILENCE:
                throw ExceptionHelper.wrapOrThrow(action.second);
              case LOG_AND_CONTINUE:
                // The document is deleted but its size is still reported, so the total still
                // reaches the expected size.
                DataLayerFactory.documents().delete(loader.dataSource.id);
                listener.onProgress(loader.dataSource.size);
                success = true;
                break;
              case DEBUG_LOG_AND_CONTINUE:
                DataLayerFactory.documents().delete(loader.dataSource.id);
                listener.onProgress(loader.dataSource.size);
                loadedIds.add(loader.dataSource.id);
                success = true;
                break;
              default:
                // Other actions retry up to 3 times, 10 seconds apart: at most 4 attempts and 30
                // seconds of waiting.
                if (retries >= 3) {
                  throw ExceptionHelper.wrapOrThrow(action.second);
                }
                retries++;
                try {
                  Thread.sleep(10000L);
                } catch (InterruptedException ignore) {
                  // An interrupt, e.g. from resetExecutor(), ends the task with an error and no
                  // progress.
                  Thread.currentThread().interrupt();
                  throw ExceptionHelper.wrapOrThrow(ignore);
                }
            }
          }
        }
      } finally {
        // Drops both references whatever the outcome, so a task object still held elsewhere does
        // not keep them alive.
        loader = null;
        listener = null;
      }
    }
  }


}
