/*
 * Answers load requests asynchronously, serving a cached result at once when one exists and
 * otherwise starting a background load through the wrapped LoadService. Concurrent requests for an
 * equal key are merged: the first caller starts a LoadTask and later callers join its listener
 * list, so one load feeds them all. When the task finishes, every waiting listener gets the result
 * or an error, the entry leaves listenerMap, and only successful results enter the cache. All
 * access to cache and listenerMap happens under the service's monitor.
 */
package com.google.android.ytremote.backend;

import com.google.android.youtube.cache.Cache;
import com.google.android.youtube.cache.InMemoryLruCache;
import com.google.android.ytremote.backend.logic.AsyncLoadService;
import com.google.android.ytremote.backend.logic.LoadService;
import com.google.android.ytremote.backend.util.RcAsyncTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Wraps a {@link LoadService} with an {@link AsyncLoadService} and an in-memory LRU cache of the
 * results, sized at construction.
 */
public class CachedAsyncLoadService<Request, Result> implements AsyncLoadService<Request, Result> {

  private final LoadService<Request, Result> loadService;
  /**
   * Requests with a load in flight, mapped to the listeners waiting for it; an entry exists only
   * between the first asyncLoad for a request and the task's completion.
   */
  private final Map<Request, List<Listener<Request, Result>>> listenerMap;
  private final Cache<Request, Result> cache;

  public CachedAsyncLoadService(LoadService<Request, Result> loadService, int cacheSize) {
    this.loadService = loadService;
    listenerMap = new ConcurrentHashMap<Request, List<Listener<Request, Result>>>();
    cache = new InMemoryLruCache<Request, Result>(cacheSize);
  }

  @Override
  public void asyncLoad(Request request, RcAsyncTask.Priority priority,
      Listener<Request, Result> listener) {
    synchronized (this) {
      Result result = cache.get(request);
      if (result != null) {
        // A hit is delivered on the caller's thread, while the lock is still held.
        listener.onSuccess(result);
        return;
      }
      // A load for this request is already running, so this listener only waits for its outcome.
      if (listenerMap.containsKey(request)) {
        listenerMap.get(request).add(listener);
        return;
      }
      List<Listener<Request, Result>> listenerList = new ArrayList<Listener<Request, Result>>();
      listenerList.add(listener);
      listenerMap.put(request, listenerList);
    }
    // Started outside the lock; the listenerMap entry is registered first, so callers arriving in
    // between join it instead of starting a second load.
    new LoadTask(request, priority).executeSerial();
  }

  private final class LoadTask extends RcAsyncTask<Void, Void, Result> {

    private Request request;

    public LoadTask(Request request, RcAsyncTask.Priority priority) {
      super("Async load for " + request.getClass().getSimpleName(), priority);
      this.request = request;
    }

    @Override
    protected Result doInBackground(Void... params) {
      Result loadedResult = null;
      try {
        loadedResult = loadService.load(request);
      } catch (Exception e) {
        // A failed load is reported as a null result
      }
      return loadedResult;
    }

    @Override
    protected void onPostExecute(final Result result) {
      if (result != null) {
        onSuccess(result);
      } else {
        // Errors are not cached, so a later asyncLoad for the same request tries the load again.
        onError(request);
      }
    }

    private void onError(Request request) {
      synchronized (CachedAsyncLoadService.this) {
        List<Listener<Request, Result>> listenerList = listenerMap.get(request);
        for (Listener<Request, Result> listener : listenerList) {
          listener.onError(request);
        }
        listenerMap.remove(request);
      }
    }

    private void onSuccess(Result result) {
      synchronized (CachedAsyncLoadService.this) {
        List<Listener<Request, Result>> listenerList = listenerMap.get(request);
        for (Listener<Request, Result> listener : listenerList) {
          listener.onSuccess(result);
        }
        listenerMap.remove(request);
        cache.put(request, result);
      }
    }

  }

}
