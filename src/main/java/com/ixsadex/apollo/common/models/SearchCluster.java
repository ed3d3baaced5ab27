/*
 * Describes a Solr cluster connection: an id, whether it is SolrCloud, a connect string, optional
 * ZooKeeper timeouts, buffer and concurrency settings, and a validation flag. Id, cloud flag and
 * connect string are final and the other fields have no setters, so a different id is obtained
 * through newId, which builds a new instance. Equality and hashing use only the id, so two
 * clusters with the same id but different connect strings count as equal.
 */
package com.ixsadex.apollo.common.models;

import com.ixsadex.apollo.pipeline.schema.Annotations;

import java.io.Serializable;

import org.apache.commons.lang.BooleanUtils;

import shaded.org.codehaus.jackson.annotate.JsonCreator;
import shaded.org.codehaus.jackson.annotate.JsonIgnoreProperties;
import shaded.org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SearchCluster implements Serializable {

    public static final String DEFAULT_CLUSTER = "default";

    @Annotations.SchemaProperty(title = "ID", required = true)
    @Annotations.StringProperty(minLength = 1)
    private final String id;

    /**
     * Returns null when the three-argument constructor was given a null flag; the JSON constructor
     * turns null into false.
     */
    public Boolean isCloud() {
        return cloud;
    }

    @Annotations.SchemaProperty(title = "SolrCloud", required = true)
    @Annotations.BooleanProperty
    private final Boolean cloud;


    @Annotations.SchemaProperty(title = "Connect String",
            description = "Either Zk address in the format '<hostname>:<port>' " +
                    "(e.g. localhost:9983) or http address for single node Solr server " +
                    "(e.g. http://localhost:8983/solr)",
            required = true)
    @Annotations.StringProperty(minLength = 1)
    private final String connectString;

    /**
     * The boxed optional settings stay null when they are not given.
     */
    @Annotations.SchemaProperty(title = "Zk Client Timeout", hints = {"advanced"})
    private Integer zkClientTimeout;

    @Annotations.SchemaProperty(title = "Zk Connect Timeout", hints = {"advanced"})
    private Integer zkConnectTimeout;

    /**
     * The JSON constructor reads this from the property validate, not validateCluster. Null means
     * not given.
     */
    @Annotations.SchemaProperty(title = "Validate the Solr cluster", hints = {"advanced"}, defaultValue = "true")
    private Boolean validateCluster;

    private Integer bufferFlushInterval;

    private Integer bufferSize;

    private Integer concurrency;

    /**
     * Leaves every optional setting null and stores cloud as given, null included.
     */
    public SearchCluster(String id, String connectString, Boolean cloud) {
        this.id = id;
        this.connectString = connectString;
        this.cloud = cloud;
    }

    @JsonCreator
    public SearchCluster(
            @JsonProperty("id") String id, @JsonProperty("connectString") String connectString,
            @JsonProperty("zkClientTimeout") Integer zkClientTimeout, @JsonProperty("zkConnectTimeout") Integer zkConnectTimeout,
            @JsonProperty("cloud") Boolean cloud,
            @JsonProperty("bufferFlushInterval") Integer bufferFlushInterval,
            @JsonProperty("bufferSize") Integer bufferSize,
            @JsonProperty("concurrency") Integer concurrency,
            @JsonProperty("validate") Boolean validateCluster) {
        this.id = id;
        this.connectString = connectString;
        // BooleanUtils maps null to false, so clusters read from JSON are non-cloud unless cloud
        // is true.
        this.cloud = BooleanUtils.toBooleanDefaultIfNull(cloud, false);
        this.zkClientTimeout = zkClientTimeout;
        this.zkConnectTimeout = zkConnectTimeout;
        this.bufferFlushInterval = bufferFlushInterval;
        this.bufferSize = bufferSize;
        this.concurrency = concurrency;
        this.validateCluster = validateCluster;
    }

    public String getConnectString() {
        return connectString;
    }

    public String getId() {
        return id;
    }

    /**
     * Copies every setting under a new id. Because equality uses only the id, the copy equals the
     * original only when the ids match.
     */
    public SearchCluster newId(String id) {
        return new SearchCluster(id, connectString, zkClientTimeout, zkConnectTimeout, cloud, bufferFlushInterval, bufferSize, concurrency, validateCluster);
    }

    public Integer getZkClientTimeout() {
        return zkClientTimeout;
    }

    public Integer getZkConnectTimeout() {
        return zkConnectTimeout;
    }

    public Integer getBufferFlushInterval() {
        return bufferFlushInterval;
    }

    public Integer getBufferSize() {
        return bufferSize;
    }

    public Integer getConcurrency() {
        return concurrency;
    }

    public Boolean getValidateCluster() {
        return validateCluster;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // instanceof accepts subclasses as well, unlike a getClass comparison.
        if (!(o instanceof SearchCluster)) return false;

        SearchCluster that = (SearchCluster) o;

        // Null-safe comparison: two clusters with null ids are equal.
        if (id != null ? !id.equals(that.id) : that.id != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }

    @Override
    public String toString() {
        // id, cloud and connectString are always printed. zkClientTimeout, zkConnectTimeout,
        // bufferFlushInterval, bufferSize and validateCluster are appended only when they are
        // non-null.
        StringBuffer buff = new StringBuffer();
        buff.append("SearchCluster{id='" + id + "'"
                + ", cloud=" + cloud
                + ", connectString='" + connectString + "'"
        );
        if (zkClientTimeout != null) {
            buff.append(", zkClientTimeout=" + zkClientTimeout);
        }
        if (zkConnectTimeout != null) {
            buff.append(", zkConnectTimeout=" + zkConnectTimeout);
        }
        if (bufferFlushInterval != null) {
            buff.append(", bufferFlushInterval=" + bufferFlushInterval);
        }
        if (bufferSize != null) {
            buff.append(", bufferSize=" + bufferSize);
        }
        if (validateCluster != null) {
            buff.append(", validateCluster=" + validateCluster);
        }
        buff.append("}");
        return buff.toString();
    }
}
