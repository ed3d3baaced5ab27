/*
 * One node of a Solr configuration tree stored in ZooKeeper; empty members are left out of JSON
 * output. Nodes sort by their full path.
 */
package com.ixsadex.apollo.common.models;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.curator.utils.ZKPaths;

import shaded.org.codehaus.jackson.map.annotate.JsonSerialize;

@JsonSerialize( include = JsonSerialize.Inclusion.NON_EMPTY )
public class SolrZkConfigNode implements Comparable<SolrZkConfigNode>
{
	public String name;
	public String parent;
	public URI	  href;
    public int version;
	public boolean isDir;
	public List<SolrZkConfigNode> children = new ArrayList<SolrZkConfigNode>();
	public byte[] value;
	public ConfigType type;

	public static enum ConfigType {
		STOPWORDS, SYNONYMS;
	}

	@Override
	public int compareTo(SolrZkConfigNode o) {
		// The path joins parent and name, so "/configs" and "stop.txt" give "/configs/stop.txt";
		// the result is plain string order.
		String fullPath = ZKPaths.makePath(parent, name);
		String otherFullPath = ZKPaths.makePath(o.parent, o.name);
		return fullPath.compareTo(otherFullPath);
	}
}
