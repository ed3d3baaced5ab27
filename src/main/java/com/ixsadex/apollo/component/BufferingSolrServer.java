/*
 * Buffers documents passed to add() in a concurrent queue and sends them to a delegate SolrClient
 * in batches. A batch goes out when the buffered count reaches maxBufferSize, or when a background
 * check finds no flush within maxFlushInterval. Each entry keeps its commitWithin value and the
 * logging MDC captured at add time, and a flush merges these into one delegate call. A semaphore
 * limits how many flushes run at once, and a counter tracks the queue length for the size trigger
 * and an optional gauge. Every other request goes straight to the delegate.
 */
package com.ixsadex.apollo.component;

import com.codahale.metrics.Gauge;
import com.codahale.metrics.Histogram;
import com.codahale.metrics.Meter;
import com.codahale.metrics.MetricRegistry;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.SolrRequest;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.response.UpdateResponse;
import org.apache.solr.common.SolrInputDocument;
import org.apache.solr.common.util.NamedList;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

public class BufferingSolrServer extends SolrClient {

  private static final long serialVersionUID = -5916193552596868782L;
  private static final Logger log = LoggerFactory.getLogger(BufferingSolrServer.class);

  protected final SolrClient delegate;
  protected final int maxBufferSize;
  /**
   * Milliseconds allowed between flushes before the background check forces one.
   */
  protected final long maxFlushInterval;

  private final Queue<Doc> buffer;
  /**
   * Tracks the queue length so size checks need not walk the concurrent queue. add increments it
   * after enqueueing, and a flush decrements it once per removed document.
   */
  private final transient AtomicInteger bufferSize;
  private Collection<Meter> addMeters = new ArrayList<>(2);
  private Histogram docsPerRequestHisto;
  /**
   * Set at the start of every flush attempt, including empty ones. It starts at zero, so the first
   * background check always runs a flush.
   */
  private volatile long lastFlush;
  /**
   * Its permits equal the concurrency argument, so at most that many flushes run at once; the
   * short constructor passes 1.
   */
  private final Semaphore semaphore;
  private final ScheduledFuture<?> scheduledFuture;
  /**
   * One static pool of three daemon threads runs the flush checks for every instance.
   */
  protected static final transient ScheduledExecutorService flushExecutor = Executors
      .newScheduledThreadPool(3, new ThreadFactoryBuilder()
          .setNameFormat("solr-flush-%d").setDaemon(true).build());

  public BufferingSolrServer(SolrClient delegate, int maxBufferSize,
      long maxFlushIntervalMillis) {
    this(delegate, maxBufferSize, maxFlushIntervalMillis, 1, null, null, null);
  }

  public BufferingSolrServer(SolrClient delegate, int maxBufferSize,
      long maxFlushIntervalMillis, int concurrency, String searchClusterName, String collectionId, MetricRegistry metricRegistry) {
    this.delegate = delegate;
    this.maxBufferSize = maxBufferSize;
    this.maxFlushInterval = maxFlushIntervalMillis;
    this.buffer = new ConcurrentLinkedQueue<>();
    this.bufferSize = new AtomicInteger(0);
    this.semaphore = new Semaphore(concurrency);

    // Checks run every 100 ms, or more often when the flush interval is shorter. For example, a
    // 5000 ms interval is checked every 100 ms and a 40 ms interval every 40 ms.
    // scheduleAtFixedRate rejects a zero or negative period.
    long flushCheckInterval = Math.min(100, maxFlushIntervalMillis);
    scheduledFuture = flushExecutor.scheduleAtFixedRate(
        new Flusher(),
        flushCheckInterval,
        flushCheckInterval,
        TimeUnit.MILLISECONDS);

    // Set up metrics
    if (metricRegistry != null) {
      if (collectionId != null) {
        addGauge(collectionId, metricRegistry);
      }

      if (searchClusterName != null) {
        addMeters.add(metricRegistry.meter(MetricRegistry.name("solr", searchClusterName, "add")));
        docsPerRequestHisto = metricRegistry.histogram(MetricRegistry.name("solr", searchClusterName, "docsPerRequest"));
      }
      // When a registry is given, the global "solr.add" meter is always added. A cluster name adds
      // a second, cluster-specific meter and the per-request histogram.
      addMeters.add(metricRegistry.meter(MetricRegistry.name("solr", "add")));
    }
  }

  private void addGauge(String collectionId, MetricRegistry metricRegistry) {
    try {
      // Registering a name already in the registry throws IllegalArgumentException, for example
      // for a second instance with the same collection id. That is logged, and the gauge is left
      // out.
      metricRegistry.register(
          MetricRegistry.name(BufferingSolrServer.class, collectionId, "bufferSize"),
          new Gauge<Integer>() {
            @Override public Integer getValue() {
              return bufferSize.intValue();
            }
          });
    } catch (IllegalArgumentException e) {
      log.warn("Failed to add a gauge to report buffer size. This is non-terminal, but may indicate a program error: {}", e.getMessage());
    }
  }

  public int flush() {
    try {
      // Blocks while the permitted number of flushes are already running; an interrupted wait
      // returns 0 without flushing.
      this.semaphore.acquire();
      try {
        return flushNoLock();
      } finally {
        this.semaphore.release();
      }
    } catch (InterruptedException e) {
      log.warn("Thread " + Thread.currentThread().getName() + " is interrupted while acquiring semaphore in BufferingSolrServer.flush", e);
      return 0;
    }
  }

  private int flushNoLock() {
    lastFlush = System.currentTimeMillis();

    if (buffer.isEmpty()) {
      return 0;
    }

    // Only the count seen now is drained; documents added during the flush wait for the next one.
    int size = bufferSize.get();
    List<SolrInputDocument> copy = new ArrayList<>(size);
    int commitWithin = -1;
    Map oldMDC = MDC.getCopyOfContextMap();
    Map mdc = new HashMap();

    for (int i = 0; i < size; i++) {
      try {
        Doc d = buffer.remove();
        copy.add(d.solrInputDocument);
        // commitWithin becomes the smallest non-negative value in the batch. For example, entries
        // with -1, 5000 and 2000 give 2000; if every entry is -1 it stays -1.
        if (d.commitWithin > -1) {
          if (commitWithin > -1) {
            commitWithin = Math.min(commitWithin, d.commitWithin);
          } else {
            commitWithin = d.commitWithin;
          }
        }
        if (d.mdc != null) {
          // Later documents overwrite earlier ones on shared MDC keys.
          mdc.putAll(d.mdc);
        }
      } catch (NoSuchElementException e) {
        // we take this as there's nothing in the queue. We can finish now.
        break;
      }

      int newSize = bufferSize.decrementAndGet();
      // Stops once the counter reaches zero, since a concurrent flush may already have taken
      // entries counted in the snapshot.
      if (newSize <= 0) {
        break;
      }
    }

    // set the MDC context to be the last docs passed in. back it up, set our blended one, then restore the old one.
    MDC.setContextMap(mdc);
    try {
      // todo: should this be thread-aware? if so, we need to make *INC and *DEC metrics for active requests. Not sure of a sane way at this level.
      if (addMeters != null) {
        for (Meter addMeter : addMeters) {
          // Meters and the histogram record the batch before it is sent, so they count attempted
          // documents, including ones that then fail.
          addMeter.mark(copy.size());
        }
      }
      if (docsPerRequestHisto != null) {
        docsPerRequestHisto.update(copy.size());
      }
      if (copy.size() > 0) {
        delegate.add(copy, commitWithin);
      }
    } catch (SolrServerException | IOException e) {
      // Solr could not be reached: the documents go back into the buffer for the next flush
      log.error("Could not index documents!", e);
      // wrap reads the MDC at this point, which is the blended map. Requeued documents therefore
      // carry that map and the merged commitWithin into the next flush.
      buffer.addAll(wrap(copy, commitWithin));
      bufferSize.addAndGet(copy.size());
    } catch (Exception e) {
      // Any other exception is only logged, and the batch is not requeued.
      log.error("Could not index documents!", e);
    }
    log.trace("Flushed {} documents", copy.size());

    // Restores the caller's MDC, or clears it when the caller had none.
    if (oldMDC == null) {
      MDC.clear();
    }
    else {
      MDC.setContextMap(oldMDC);
    }
    // Returns the batch size whether or not the delegate call succeeded.
    return copy.size();
  }

  private Collection<Doc> wrap(Collection<SolrInputDocument> docs, int commitWithin) {
    List<Doc> newDocs = new ArrayList<>(docs.size());
    Map mdcContext = MDC.getCopyOfContextMap();
    for (SolrInputDocument doc : docs) {
      newDocs.add(new Doc(doc, mdcContext, commitWithin));
    }
    return newDocs;
  }

  // TODO - make some better callback on completion

  @Override
  public void shutdown()
  {
    // Stops the periodic checks, interrupting one in progress, then drains what is left on the
    // calling thread; the delegate and the shared executor stay open.
    scheduledFuture.cancel(true);
    flush();
  }

  @Override
  public UpdateResponse add(SolrInputDocument doc) throws SolrServerException, IOException {
    return add(doc, -1);
  }

  @Override
  public UpdateResponse add(SolrInputDocument doc, int commitWithinMs) throws SolrServerException, IOException {
    return add(Collections.singleton(doc), commitWithinMs);
  }
  @Override
  public UpdateResponse add(Collection<SolrInputDocument> docs) throws SolrServerException, IOException {
    return add(docs, -1);
  }

  @Override
  public UpdateResponse add(Collection<SolrInputDocument> docs, int commitWithinMs) throws SolrServerException, IOException {
    // The response carries only the elapsed time; the documents are queued, not yet sent.
    UpdateResponse updateResponse = new UpdateResponse();
    long start = System.currentTimeMillis();
    // A null collection returns at once and buffers nothing.
    if (docs == null) {
      updateResponse.setElapsedTime(System.currentTimeMillis() - start);
      return updateResponse;
    }

    buffer.addAll(wrap(docs, commitWithinMs));

    int size = bufferSize.addAndGet(docs.size());
    log.trace("Scheduled {} documents to be added", docs.size());
    log.trace("Current buffer size is {}", size);

    // The flush runs on the caller's thread, which may block on the semaphore.
    if (size >= maxBufferSize) {
      flush();
    }

    updateResponse.setElapsedTime(System.currentTimeMillis() - start);
    return updateResponse;
  }

  @Override
  public NamedList<Object> request(SolrRequest request, String collection) throws SolrServerException, IOException {
    // Queries, commits and other requests pass through directly; buffered documents are not
    // flushed first.
    return delegate.request(request, collection);
  }

  class Flusher implements Runnable {
    @Override
    public void run() {
      // Runs on the shared executor. Exceptions are caught and logged, since an exception escaping
      // a fixed-rate task would stop its later runs.
      if (System.currentTimeMillis() - lastFlush > maxFlushInterval) {
        try {
          flush();
        } catch (Exception e) {
          log.warn("Exception flushing the buffer: " + e);
        }
      }
    }
  }

  /**
   * A temporary object needed to track a document along with a commitWithin value and MDC context.
   */
  private class Doc {
    final SolrInputDocument solrInputDocument;
    /**
     * The MDC context captured when the document was added, or null if none was set.
     */
    final Map mdc;
    /**
     * -1 means no commitWithin was requested.
     */
    final int commitWithin;

    private Doc(SolrInputDocument solrInputDocument, Map mdc, int commitWithin) {
      this.solrInputDocument = solrInputDocument;
      this.mdc = mdc;
      this.commitWithin = commitWithin;
    }
  }

}
