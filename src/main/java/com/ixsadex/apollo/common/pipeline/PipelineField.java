/*
 * Holds a mutable name, value and list of annotations for a pipeline document. Jackson
 * auto-detection is switched off, so only the three @JsonProperty fields are read and written, and
 * Jackson fills them after the no-argument constructor. The annotations list is never null after
 * construction or setAnnotations, and equals and hashCode rely on that.
 */
package com.ixsadex.apollo.common.pipeline;

import java.util.ArrayList;
import java.util.List;

import shaded.org.codehaus.jackson.annotate.JsonAutoDetect;
import shaded.org.codehaus.jackson.annotate.JsonIgnoreProperties;
import shaded.org.codehaus.jackson.annotate.JsonProperty;

/**
 * A named value of a PipelineDocument, with its annotations.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE)
public class PipelineField
{
    @JsonProperty("name")
    private String name;

    @JsonProperty("value")
    private Object value;

    @JsonProperty("annotations")
    private List<Annotation> annotations = new ArrayList<>();

    public PipelineField()
    {
    }

    /**
     * Each meta string becomes an annotation of that type.
     */
    public PipelineField(String name, Object value, String... meta)
    {
        this.name = name;
        this.value = value;
        // A null array arrives only when null is passed explicitly; the field then keeps its empty
        // list. For example, new PipelineField("tags", v, "a", "b") gets two annotations, typed
        // "a" and "b".
        if (meta != null) {
            for (String type : meta) {
                Annotation annotation = new Annotation();
                annotation.setType(type);
                annotations.add(annotation);
            }
        }
    }

    public PipelineField(String name, Object value, List<Annotation> annotations)
    {
        this.name = name;
        this.value = value;
        setAnnotations(annotations);
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public Object getValue()
    {
        return value;
    }

    public void setValue(Object value)
    {
        this.value = value;
    }

    public List<Annotation> getAnnotations()
    {
        // Returns the live list, so adding to it changes this field and its hash code.
        return annotations;
    }

    public void setAnnotations(List<Annotation> annotations)
    {
        // Copies the list so the caller's list stays separate, and turns null into an empty list.
        this.annotations = annotations != null ? new ArrayList<>(annotations) : new ArrayList<Annotation>();
    }

    @Override
    public String toString()
    {
        return "PipelineField [name=" + name + ", value=" + value + ", annotations=" + annotations + "]";
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PipelineField that = (PipelineField) o;

        if (name != null ? !name.equals(that.name) : that.name != null) return false;
        // Values compare with their own equals, so an Integer 1 and a Long 1 make the fields
        // unequal.
        if (value != null ? !value.equals(that.value) : that.value != null) return false;
        return annotations.equals(that.annotations);
    }

    @Override
    public int hashCode()
    {
        int result = name != null ? name.hashCode() : 0;
        result = 31 * result + (value != null ? value.hashCode() : 0);
        result = 31 * result + annotations.hashCode();
        return result;
    }
}
