/*
 * Mutable description of a stored collection: its id, creation time, search cluster, commit
 * setting, features, type, related collection and metadata. The JSON creator trims the id and
 * fills defaults: the current time, cluster "default" and an empty feature map. It also copies the
 * date and map it receives. newId builds a copy under another id through that same constructor,
 * then carries over the fields the constructor does not take. None of the fields are synchronized,
 * so sharing an instance across threads relies on outside coordination.
 */
package com.ixsadex.apollo.common.models;

import com.google.common.base.Optional;
import com.ixsadex.apollo.solr.client.CollectionsAPI;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import shaded.org.codehaus.jackson.annotate.JsonCreator;
import shaded.org.codehaus.jackson.annotate.JsonIgnoreProperties;
import shaded.org.codehaus.jackson.annotate.JsonProperty;

/**
 * A representation of a {@link Collection} housed in Apollo
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Collection {

    public static enum CollectionType {DATA, LOGS, METRICS, SIGNALS, SEARCHLOGS}

    public final String id;

    // TODO: All these mutable fields should be private/immutable, otherwise other threads might see
    // garbage/incomplete data.
    public final Date createdAt;
    /**
     * Each new instance starts with its own default command object, but newId hands the same
     * object to the copy.
     */
    public CollectionsAPI.CreateCollectionCmd solrParams = new CollectionsAPI.CreateCollectionCmd();
    /**
     * The reference is final but the map stays mutable through setFeature.
     */
    public final Map<String, Feature> features;

    public String searchClusterId;

    public Date modifiedAt;

    public Integer commitWithin;

    /**
     * Not a constructor parameter, so callers set it after construction; it stays DATA unless
     * changed.
     */
    public CollectionType type = CollectionType.DATA; // default to data

    public String relatedCollectionId;

    /**
     * Public and replaceable; addMetadata throws NullPointerException if this has been set to
     * null.
     */
    public Map<String, String> metadata = new HashMap<String, String>();

    @JsonCreator
    public Collection(@JsonProperty("id") String id,
                      @JsonProperty("createdAt") Date createdAt,
                      @JsonProperty("searchClusterId") String searchClusterId,
                      @JsonProperty("commitWithin") Integer commitWithin,
                      @JsonProperty("features") Map<String, Feature> features) {
        // Trim the id to remove extra whitespace.
        this.id = null == id ? null : id.trim();
        // A null createdAt means "now"; a given one is cloned so the caller's Date can change
        // without affecting this object.
        this.createdAt = createdAt != null ? (Date)createdAt.clone() : new Date();
        if (features == null) {
            this.features = new HashMap<String, Feature>();
        } else {
            // Copy to avoid changes in the parameters.
            this.features = new HashMap<String, Feature>(features);
        }
        // If searchClusterId has not been specified,
        // assume that it belongs to the default search cluster.
        if (searchClusterId == null) {
            this.searchClusterId = "default";
        } else {
            this.searchClusterId = searchClusterId;
        }
        this.commitWithin = commitWithin;
    }

    public Collection(String id) {
        // Uses the current time, the "default" cluster, no commitWithin and an empty feature map.
        this(id, new Date(), "default", null, null);
    }

    public Collection newId(String id) {
        // The constructor trims the new id and copies the feature map shallowly, so Feature
        // objects are shared with this instance.
        Collection collection = new Collection(id, createdAt, searchClusterId, commitWithin, features);
        // solrParams is shared by reference, so changes made to it through either collection show
        // in both.
        collection.solrParams = solrParams;
        collection.modifiedAt = modifiedAt == null ? null : (Date)modifiedAt.clone();
        collection.type = type;
        collection.relatedCollectionId = relatedCollectionId;
        // Metadata gets its own map, so adding keys to the copy leaves this collection unchanged.
        collection.metadata = metadata == null ? null : new HashMap<String, String>(metadata);
        return collection;
    }

    public Optional<Feature> getFeature(String featureId) {
        // Absent both when the key is missing and when it maps to null.
        return Optional.fromNullable(features.get(featureId));
    }

    public void setFeature(String featureId, Feature feature) {
        // Replaces any feature already under this id; storing null makes getFeature report absent.
        features.put(featureId, feature);
    }

    public void addMetadata(String key, String value) {
        metadata.put(key, value);
    }

    public Map<String, String> getMetadata() {
        return metadata;
    }

    public String getRelatedCollectionId() {
        return relatedCollectionId;
    }

    public void setRelatedCollectionId(String relatedCollectionId) {
        this.relatedCollectionId = relatedCollectionId;
    }
}
