/*
 * Describes a signal type for JSON binding: a type name, one id field, and two lists of field
 * descriptors for grouping and extra fields. Each descriptor holds a name, a type and three flags:
 * analyzed, stored and multi-valued. The creator constructor passes both lists through the
 * setters. Because of this the instance's lists are never null and belong to the instance, even
 * when the JSON leaves them out.
 */
package com.ixsadex.apollo.common.models;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.DefaultValue;

import shaded.org.codehaus.jackson.annotate.JsonCreator;
import shaded.org.codehaus.jackson.annotate.JsonIgnoreProperties;
import shaded.org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SignalType
{
    public final String type;

    public final SignalField idField;

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class SignalField
    {
        public final String name;

        public final String type;

        public final boolean analyzed;

        public final boolean stored;

        public final boolean multiValued;

        @JsonCreator
        public SignalField(@JsonProperty("name") String name,
                           @JsonProperty("type") String type,
                           @JsonProperty("analyzed") @DefaultValue("false") boolean analyzed,
                           @JsonProperty("stored") @DefaultValue("false") boolean stored,
                           @JsonProperty("multiValued") @DefaultValue("false") boolean multiValued)
        {
            this.name = name;
            this.type = type;
            this.analyzed = analyzed;
            this.stored = stored;
            this.multiValued = multiValued;
        }

        /**
         * Convenience form for code that builds descriptors directly; analyzed, stored and
         * multiValued are all false.
         */
        public SignalField(final String name, final String type)
        {
            this(name, type, false, false, false);
        }

        @Override
        public String toString()
        {
            return "SignalField [name=" + name + ", type=" + type + ", analyzed=" + analyzed
                   + ", stored=" + stored + ", multiValued=" + multiValued + "]";
        }
    }

    /**
     * The list is created once and is final. The setters replace its contents in place, never the
     * reference, so a reference taken earlier sees later changes.
     */
    public final List<SignalField> groupingFields = new ArrayList<>();

    public final List<SignalField> extraFields = new ArrayList<>();

    @JsonCreator
    public SignalType(@JsonProperty("type") String type,
                      @JsonProperty("idField") SignalField idField,
                      @JsonProperty("groupingFields") List<SignalField> groupingFields,
                      @JsonProperty("extraFields") List<SignalField> extraFields)
    {
        this.type = type;
        this.idField = idField;

        setGroupingFields(groupingFields);
        setExtraFields(extraFields);
    }

    /**
     * Clears the list and then copies in the given elements, so the caller's list is not kept. A
     * null argument leaves the list empty.
     */
    public void setExtraFields(List<SignalField> extraFields)
    {
        this.extraFields.clear();
        if (extraFields != null) {
            this.extraFields.addAll(extraFields);
        }
    }

    /**
     * Works like setExtraFields: clears, then copies the elements; null leaves the list empty.
     */
    public void setGroupingFields(List<SignalField> groupingFields)
    {
        this.groupingFields.clear();
        if (groupingFields != null) {
            this.groupingFields.addAll(groupingFields);
        }
    }

}
