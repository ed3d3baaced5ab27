package com.ixsadex.apollo.solr.client;

import com.codahale.metrics.MetricRegistry;
import com.sun.jersey.api.client.Client;

import java.io.Closeable;
import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A client of a Solr server or cluster, through Solr's REST APIs
 */
public abstract class SolrClient implements Closeable {
  private static final Logger LOG = LoggerFactory.getLogger(SolrClient.class);

  protected final Client client;
  protected final MetricRegistry metricRegistry;

  protected SolrClient(Client client, MetricRegistry metricRegistry) {
    this.client = client;
    this.metricRegistry = metricRegistry;
  }

  public abstract Collection<String> listCollections() throws Exception;

  public abstract boolean isCloud();

  /**
   * @param lb true for a load balanced (random) endpoint, false for the one this client keeps using
   */
  public abstract String getBaseUri(boolean lb);

  public String getBaseUri() {
    return getBaseUri(false);
  }

  public abstract CoreAdminAPI getCoreAdminAPI();

  public abstract InfoAPI getInfoAPI();

  public abstract PingAPI getPingAPI();

  public abstract SchemaAPI getSchemaAPI();

  public abstract SearchAPI getSearchAPI();

  public abstract MBeanAPI getMBeanAPI();

  /**
   * @return whether the server runs Solr major.minor.trivial or later, null when its version can't be read
   */
  public Boolean isServerVersionAtLeast(int major, int minor, int trivial) {
    try {
      return getInfoAPI().getSystemInfo().version.isSolrVersionAtLeast(major, minor, trivial);
    } catch (Exception e) {
      LOG.warn("Could not read the Solr server version", e);
      return null;
    }
  }
}
