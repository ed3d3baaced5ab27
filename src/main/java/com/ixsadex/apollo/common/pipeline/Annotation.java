/*
 * Holds a typed span of a field value, [start, end), with string features; the feature map is only
 * added to, never replaced. Equality and the hash cover the type, both bounds and the features.
 */
package com.ixsadex.apollo.common.pipeline;

import java.util.HashMap;
import java.util.Map;

import shaded.org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * A span of a field value, [start, end), of some type, with features (key/value pairs).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Annotation
{
    private String type;

    private long start;

    private long end;

    /**
     * getFeatures returns this map itself, so changes made through it change the annotation;
     * addFeatures ignores null and lets a later value replace an earlier one under the same key.
     */
    private final Map<String, String> features = new HashMap<>();

    public String getType()
    {
        return type;
    }

    public void setType(String type)
    {
        this.type = type;
    }

    public long getStart()
    {
        return start;
    }

    public void setStart(long start)
    {
        this.start = start;
    }

    public long getEnd()
    {
        return end;
    }

    public void setEnd(long end)
    {
        this.end = end;
    }

    public Map<String, String> getFeatures()
    {
        return features;
    }

    public void addFeatures(Map<String, String> features)
    {
        if (features != null) {
            this.features.putAll(features);
        }
    }

    @Override
    public String toString()
    {
        return "Annotation [type=" + type + ", start=" + start + ", end=" + end + ", features=" + features + "]";
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Annotation that = (Annotation) o;

        if (start != that.start) return false;
        if (end != that.end) return false;
        if (type != null ? !type.equals(that.type) : that.type != null) return false;
        return features.equals(that.features);
    }

    @Override
    public int hashCode()
    {
        int result = type != null ? type.hashCode() : 0;
        // The long is folded into an int by XOR of its high and low halves; for start 5 the high
        // half is zero, so this adds 5.
        result = 31 * result + (int) (start ^ (start >>> 32));
        result = 31 * result + (int) (end ^ (end >>> 32));
        result = 31 * result + features.hashCode();
        return result;
    }
}
