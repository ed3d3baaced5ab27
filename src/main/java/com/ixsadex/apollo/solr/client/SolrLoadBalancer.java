package com.ixsadex.apollo.solr.client;

import java.util.List;
import java.util.Random;

/**
 * Picks Solr endpoints among the live nodes: a random one, or one kept for as long as it stays live.
 */
public class SolrLoadBalancer {
  private final SolrLiveNodesCache nodesCache;
  private final Random random = new Random();
  private volatile String endpoint;

  public SolrLoadBalancer(SolrLiveNodesCache nodesCache) {
    this.nodesCache = nodesCache;
  }

  public String getRandomEndpoint() {
    List<String> nodes = nodesCache.getLiveNodes();
    if (nodes.isEmpty()) {
      throw new IllegalStateException("No live Solr nodes in ZooKeeper");
    }
    return nodes.get(random.nextInt(nodes.size()));
  }

  public String getEndpoint() {
    String current = endpoint;
    if (current == null || !nodesCache.getLiveNodes().contains(current)) {
      current = getRandomEndpoint();
      endpoint = current;
    }
    return current;
  }
}
