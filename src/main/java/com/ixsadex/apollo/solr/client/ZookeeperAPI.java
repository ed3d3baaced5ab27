/*
 * Reads the cluster layout from a Solr endpoint's zookeeper handler and turns it into typed
 * objects. getClusterState sends one GET through the inherited doGetRequest, asking for the
 * clusterstate.json node with detail, and takes the node's data, which is itself a JSON text. That
 * text is parsed a second time into ClusterState. ClusterState maps each entry to a
 * CollectionInfo, each CollectionInfo maps each shard to a ShardInfo, and each ShardInfo maps each
 * replica to a ReplicaInfo. The nested classes ignore unknown JSON keys, so extra properties in a
 * reply are skipped instead of failing the parse. main is a small manual run that builds a client,
 * prints the state and closes the client.
 */
package com.ixsadex.apollo.solr.client;

import com.codahale.metrics.MetricRegistry;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.config.ClientConfig;
import com.sun.jersey.api.client.config.DefaultClientConfig;
import com.sun.jersey.core.util.MultivaluedMapImpl;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;

import javax.ws.rs.core.MultivaluedMap;

import shaded.org.codehaus.jackson.annotate.JsonIgnoreProperties;
import shaded.org.codehaus.jackson.annotate.JsonProperty;
import shaded.org.codehaus.jackson.map.ObjectMapper;
import shaded.org.codehaus.jackson.type.TypeReference;

public class ZookeeperAPI extends BaseSolrAPI {
	/**
	 * Request path passed to doGetRequest by getClusterState; the query parameters choose which
	 * node is read.
	 */
	private static final String url = "/zookeeper";
	
	/**
	 * Only the data property of the node is kept: the node's contents as one JSON string, left
	 * null when the reply carries no data key.
	 */
	@JsonIgnoreProperties(ignoreUnknown = true)
	private static class ZkNode {
		public String data;
		
		@Override
		public String toString() {
			return "ZkNode [data=" + data + "]";
		}
	}
	
	@JsonIgnoreProperties(ignoreUnknown = true)
	private static class ZkApiResponse {
		public ZkNode znode;
		
		@Override
		public String toString() {
			return "ZkApiResponse [znode=" + znode + "]";
		}
	}
	
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class ClusterState {
		public Map<String, CollectionInfo> collections;

		@Override
		public String toString() {
			return "ClusterState [collections=" + collections + "]";
		}
	}

	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class CollectionInfo {
		public int maxShardsPerNode;
		public int replicationFactor;
		public Map<String, ShardInfo> shards;
		@Override
		public String toString() {
			return "CollectionInfo [maxShardsPerNode=" + maxShardsPerNode
					+ ", replicationFactor=" + replicationFactor + ", shards="
					+ shards + "]";
		}
	}
	
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class Router {
		public String name;

		@Override
		public String toString() {
			return "Router [name=" + name + "]";
		}
	}
	
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class ShardInfo {
		public String range;
		public String state;
		public Map<String, ReplicaInfo> replicas;
		@Override
		public String toString() {
			return "ShardInfo [range=" + range + ", state=" + state
					+ ", replicas=" + replicas + "]";
		}
	}
	
	/**
	 * JsonProperty renames the JSON keys base_url and node_name to Java names; leader is a
	 * Boolean, so a replica without that key keeps null instead of false.
	 */
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class ReplicaInfo {
		public String state;
		@JsonProperty("base_url") public String baseUrl;
		public String core;
		@JsonProperty("node_name") public String nodeName; 
		public Boolean leader;
		@Override
		public String toString() {
			return "ReplicaInfo [state=" + state + ", baseUrl=" + baseUrl
					+ ", core=" + core + ", nodeName=" + nodeName + ", leader="
					+ leader + "]";
		}
	}
	
	/**
	 * Both constructors are package-private and hand BaseSolrAPI either a fixed base URI or a
	 * SolrLoadBalancer; main gets its instance from SolrCloudClient.
	 */
	ZookeeperAPI(Client client, MetricRegistry metricRegistry, String baseUri) {
		super(client, metricRegistry, baseUri);
	}
	ZookeeperAPI(Client client, MetricRegistry metricRegistry, SolrLoadBalancer loadBalancer) {
		super(client, metricRegistry, loadBalancer);
	}
	
	public ClusterState getClusterState() throws SolrAPIException, IOException {
		MultivaluedMap<String, String> params = new MultivaluedMapImpl();
		params.add("path", "/clusterstate.json");
		params.add("detail", Boolean.TRUE.toString());
		// Sends the GET and reads the reply into ZkApiResponse; the data string inside znode still
		// needs its own parse below.
		String clusterStateString = doGetRequest(url, params, ZkApiResponse.class).znode.data;
		ObjectMapper mapper = new ObjectMapper();
		ClusterState res = new ClusterState();
		if (clusterStateString != null) {
			// The anonymous TypeReference subclass keeps the generic Map<String, CollectionInfo>
			// type at run time, which Map.class alone cannot, so values become CollectionInfo
			// objects instead of generic maps.
			res.collections = mapper.readValue(clusterStateString, new TypeReference<Map<String, CollectionInfo>>() {});
		} else {
			// A node with no data yields an empty, unmodifiable map instead of null, so callers
			// can iterate without a null check but cannot add entries.
			res.collections = Collections.emptyMap();
		}
		return res;
	}
	
	public static void main(String[] args) throws Exception {
		ClientConfig clientConfig = new DefaultClientConfig();
		// Lets Jersey map JSON replies onto plain classes such as ZkApiResponse.
		clientConfig.getFeatures().put("com.sun.jersey.api.json.POJOMappingFeature", Boolean.TRUE);
		Client client = Client.create(clientConfig);
		MetricRegistry metricRegistry = new MetricRegistry();
		SolrCloudClient solrClient = new SolrCloudClient("localhost:9983", client, metricRegistry);
		// The finally block closes the client even when the request throws.
		try {
			System.out.println(solrClient.getZookeeperAPI().getClusterState());
		} finally {
			solrClient.close();
		}
	}
}
