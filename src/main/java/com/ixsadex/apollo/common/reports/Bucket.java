/*
 * Holds one counted key with its count, percentage and token as public fields, filled by Jackson
 * through the annotated constructor.
 */
package com.ixsadex.apollo.common.reports;

import shaded.org.codehaus.jackson.annotate.JsonCreator;
import shaded.org.codehaus.jackson.annotate.JsonProperty;

public class Bucket {


    public String key;
    public Integer count;
    public Float percentage;
    public String token;

    @JsonCreator
    public Bucket(
            @JsonProperty("key") String key,
            @JsonProperty("count") Integer count,
            @JsonProperty("percentage") Float percentage,
            @JsonProperty("token") String token){

        this.key = key;
        this.count = count;
        this.percentage = percentage;
        this.token = token;
    }

    /**
     * Count and percentage are wrappers, so a missing value prints as "null" here.
     */
    @Override
    public String toString() {
        return "Bucket [key=" + key + ", count=" + count
                + ", percentage=" + percentage + ", token=" + token + "]";
    }


}
