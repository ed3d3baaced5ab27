/*
 * Configuration for a boosting stage. It reads boost ids and values from a context key and applies
 * them to one field. The boost can go through a query parameter or through the query parser, using
 * either the "boost" or the "bq" parameter. The values can optionally be scaled into a [min, max]
 * range. Fields are public final and also exposed through JSON-annotated getters. The constructor
 * stores each argument as given, with no defaulting, so a missing boostingMethod or boostingParam
 * stays null even though the schema names a default. ScaleRange is a small value type with
 * equality and hashing based on its two doubles.
 */
package com.ixsadex.apollo.pipeline.query.config;

import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.schema.Annotations.Schema;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaProperty;
import com.ixsadex.apollo.pipeline.schema.Annotations.StringProperty;

import shaded.org.codehaus.jackson.annotate.JsonCreator;
import shaded.org.codehaus.jackson.annotate.JsonProperty;
import shaded.org.codehaus.jackson.annotate.JsonTypeName;

@JsonTypeName("adv-boost")
@Schema(type = "adv-boost",
        title = "Advanced Boosting",
        description = "Boosting stage that can boost based on context params or results from sub-query stage")
public class AdvancedBoostStageConfig extends StageConfig {

    @SchemaProperty(required = true,
            title = "Context Key",
            description = "The key name to read from context for boost id and values")
    public final String key;

    @SchemaProperty(required = true,
            title = "Boost Field",
            description = "The field name to boost the values on")
    public final String boostFieldName;

    /**
     * Only "query-param" and "query-parser" are allowed by the schema. Per the description,
     * query-parser is the choice when the main query's defType is not edismax.
     */
    @SchemaProperty(required = true,
            defaultValue = "query-param",
            title = "Boost Method",
            description = "The boost method to use. query-parser should be chosen if defType!=edismax for main query")
    @StringProperty(allowedValues = {"query-param", "query-parser"})
    public final String boostingMethod;

    /**
     * Per the description, "boost" multiplies scores by the boost values, while "bq" adds optional
     * clauses to the main query.
     */
    @SchemaProperty(required = true,
            defaultValue = "boost",
            title = "Boost Param",
            description = "'boost' multiplies scores by the boost values whereas 'bq' adds optional clauses to main query")
    @StringProperty(allowedValues = {"boost", "bq"})
    public final String boostingParam;

    /**
     * Optional, so it may be null. equals and hashCode handle a null range.
     */
    @SchemaProperty(required = false,
            title = "Scale Boosts",
            description = "Scale the boost values to a [min,max] range")
    public final ScaleRange scaleRange;

    public AdvancedBoostStageConfig(@JsonProperty("id") String id,
                                    @JsonProperty("boostingMethod") String boostingMethod,
                                    @JsonProperty("boostingParam") String boostingParam,
                                    @JsonProperty("key") String key,
                                    @JsonProperty("boostFieldName") String boostFieldName,
                                    @JsonProperty("scaleRange") ScaleRange scaleRange) {
        super(id);
        this.boostingMethod = boostingMethod;
        this.boostingParam = boostingParam;
        this.key = key;
        this.boostFieldName = boostFieldName;
        this.scaleRange = scaleRange;
    }

    @JsonProperty("key")
    public String getKey() {
        return key;
    }

    @JsonProperty("boostingMethod")
    public String getBoostingMethod() {
        return boostingMethod;
    }

    @JsonProperty("boostFieldName")
    public String getBoostFieldName() {
        return boostFieldName;
    }

    @JsonProperty("boostingParam")
    public String getBoostingParam() {
        return boostingParam;
    }

    @JsonProperty("scaleRange")
    public ScaleRange getScaleRange() {
        return scaleRange;
    }

    @Override
    public String toString() {
        return "AdvancedBoostStageConfig{" +
                "key='" + key + '\'' +
                ", boostFieldName='" + boostFieldName + '\'' +
                ", boostingMethod='" + boostingMethod + '\'' +
                ", boostingParam='" + boostingParam + '\'' +
                '}';
    }

    /**
     * Rejects null and other classes before calling the base class's equals. It then compares all
     * five fields, including scaleRange, and treats two nulls as equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        AdvancedBoostStageConfig that = (AdvancedBoostStageConfig) o;

        if (boostFieldName != null ? !boostFieldName.equals(that.boostFieldName) : that.boostFieldName != null)
            return false;
        if (boostingMethod != null ? !boostingMethod.equals(that.boostingMethod) : that.boostingMethod != null)
            return false;
        if (boostingParam != null ? !boostingParam.equals(that.boostingParam) : that.boostingParam != null)
            return false;
        if (key != null ? !key.equals(that.key) : that.key != null) return false;
        if (scaleRange != null ? !scaleRange.equals(that.scaleRange) : that.scaleRange != null) return false;

        return true;
    }

    /**
     * Uses the same five fields as equals, in a fixed order with a multiplier of 31, and a null
     * field adds 0.
     */
    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (key != null ? key.hashCode() : 0);
        result = 31 * result + (boostFieldName != null ? boostFieldName.hashCode() : 0);
        result = 31 * result + (boostingMethod != null ? boostingMethod.hashCode() : 0);
        result = 31 * result + (boostingParam != null ? boostingParam.hashCode() : 0);
        result = 31 * result + (scaleRange != null ? scaleRange.hashCode() : 0);
        return result;
    }

    /**
     * The constructor does not check that scaleMin is at most scaleMax. Both values are stored
     * exactly as given.
     */
    public static class ScaleRange {

        @SchemaProperty(required = true, title = "Minimum value of the scale range")
        private double scaleMin;

        @SchemaProperty(required = true, title = "Maximum value of the scale range")
        private double scaleMax;

        @JsonCreator
        public ScaleRange(@JsonProperty("scaleMin") double scaleMin,
                          @JsonProperty("scaleMax") double scaleMax) {
            this.scaleMin = scaleMin;
            this.scaleMax = scaleMax;
        }

        @Override
        public String toString() {
            return "ScaleRange{" +
                    "scaleMin=" + scaleMin +
                    ", scaleMax=" + scaleMax +
                    '}';
        }

        @JsonProperty("scaleMin")
        public double getScaleMin() {
            return scaleMin;
        }

        @JsonProperty("scaleMax")
        public double getScaleMax() {
            return scaleMax;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            ScaleRange that = (ScaleRange) o;

            // Double.compare is used instead of ==, so NaN equals NaN and 0.0 differs from -0.0.
            // This matches the bit-based hashCode below.
            if (Double.compare(that.scaleMax, scaleMax) != 0) return false;
            if (Double.compare(that.scaleMin, scaleMin) != 0) return false;

            return true;
        }

        /**
         * Each double's 64 bits are folded into an int by XORing the high and low halves. For
         * example, with scaleMin 0.0 and scaleMax 1.0: the bits of 0.0 are 0, so the first result
         * is 0. The bits of 1.0 are 0x3FF0000000000000, which fold to 0x3FF00000. The hash is
         * therefore 31*0 + 1072693248 = 1072693248.
         */
        @Override
        public int hashCode() {
            int result;
            long temp;
            temp = Double.doubleToLongBits(scaleMin);
            result = (int) (temp ^ (temp >>> 32));
            temp = Double.doubleToLongBits(scaleMax);
            result = 31 * result + (int) (temp ^ (temp >>> 32));
            return result;
        }
    }
}
