package com.ixsadex.apollo.pipeline.index.config.transform;

import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.schema.Annotations.Schema;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaProperty;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shaded.org.codehaus.jackson.annotate.JsonCreator;
import shaded.org.codehaus.jackson.annotate.JsonIgnore;
import shaded.org.codehaus.jackson.annotate.JsonProperty;
import shaded.org.codehaus.jackson.annotate.JsonTypeName;
import shaded.org.codehaus.jackson.annotate.JsonValue;

@JsonTypeName("field-mapping")
@Schema(type = "field-mapping", title = "Field Mapper", description = "Add, copy, move, or delete fields on a document")
public class FieldMappingConfig extends StageConfig {

  private static final Logger LOG = LoggerFactory.getLogger(FieldMappingConfig.class);

  @SchemaProperty(title = "Field Mappings")
  private final List<FieldMappingRule> mappings;

  private static final String UNMAPPED = "unmapped";
  @SchemaProperty(title = "Unmapped fields mapping", name = UNMAPPED)
  private final FieldMappingRule unmapped;

  private final List<CompiledFieldMappingRule> compiledMappings;

  private final CompiledFieldMappingRule compiledUnmapped;

  @JsonCreator
  public FieldMappingConfig(@JsonProperty("id") String id,
                            @JsonProperty("mappings") List<FieldMappingRule> mappings,
                            @JsonProperty(UNMAPPED) FieldMappingRule unmapped) {
    super(id);
    if (mappings != null) {
      this.mappings = Collections.unmodifiableList(mappings);
    } else {
      this.mappings = Collections.emptyList();
    }
    this.unmapped = unmapped;
    if (unmapped != null) {
      this.compiledUnmapped = CompiledFieldMappingRule.compile(unmapped);
    } else {
      this.compiledUnmapped = null;
    }

    List<CompiledFieldMappingRule> compiled = new ArrayList<>(this.mappings.size());
    for (FieldMappingRule r : this.mappings) {
      CompiledFieldMappingRule cr = CompiledFieldMappingRule.compile(r);
      if (cr != null) {
        compiled.add(cr);
      }
    }
    compiledMappings = Collections.unmodifiableList(compiled);
  }

  @JsonProperty("mappings")
  public List<FieldMappingRule> getMappings() {
    return mappings;
  }

  @JsonProperty(UNMAPPED)
  public FieldMappingRule getUnmapped() {
    return unmapped;
  }

  @JsonIgnore
  public List<CompiledFieldMappingRule> getCompiledMappings() {
    return compiledMappings;
  }

  @JsonIgnore
  public CompiledFieldMappingRule getCompiledUnmapped() {
    return compiledUnmapped;
  }

  /**
   * Simple mapping rule.
   */
  public static class FieldMappingRule {
    @SchemaProperty(title = "Source Field", required = true)
    private final String source;
    @SchemaProperty(title = "Target Field")
    private final String target;
    @SchemaProperty(title = "Mapping Type", defaultValue = "copy")
    private final Operation operation;

    @JsonCreator
    public FieldMappingRule(
            @JsonProperty("source") String source,
            @JsonProperty("target") String target,
            @JsonProperty("operation") Operation operation) {
      this.source = source;
      this.target = target;
      this.operation = operation;
    }

    @JsonProperty("source")
    public String getSource() {
      return source;
    }

    @JsonProperty("target")
    public String getTarget() {
      return target;
    }

    @JsonProperty("operation")
    public Operation getOperation() {
      return operation;
    }

    @Override
    public String toString() {
      return "FieldMappingRule [source=" + source + ", target=" + target + ", operation=" + operation + "]";
    }
  }

  public enum Operation {
    COPY, MOVE, DELETE,
    SET, // set value exactly as specified in target, regardless of source
    ADD, // add value to a single or multi-valued field
    KEEP;

    @JsonCreator
    public static Operation create(String value) {
      return valueOf(value.toUpperCase());
    }

    @Override
    @JsonValue
    public String toString() {
      return super.toString().toLowerCase();
    }
  }

  /**
   * A field mapping rule that more efficiently supports matching
   * <code>source</code> fields that are literal strings vs regular expressions.
   */
  public static class CompiledFieldMappingRule {
    public final String source;
    public final Pattern sourcePattern;
    public final String target;
    public final boolean regexSource;
    public final Operation op;

    /**
     * Create a rule from a source, a target and an operation.
     */
    public CompiledFieldMappingRule(String s, String t, Operation op) throws Exception {
      if (s == null || s.length() == 0)
        throw new Exception("Empty source");
      if (s.length() > 2 && s.charAt(0) == '/' && s.charAt(s.length() - 1) == '/') {
        this.sourcePattern = Pattern.compile(s.substring(1, s.length() - 1));
        regexSource = true;
        this.source = null;
      } else {
        this.source = s;
        regexSource = false;
        this.sourcePattern = null;
      }
      this.target = t;

      if (((op == Operation.COPY) || (op == Operation.MOVE)) && target == null) {
        throw new Exception("Empty target and operation is '" + op + "'");
      }

      this.op = op;
    }

    /**
     * Determines if the given source field name matches this rule.
     */
    public boolean matches(String name) {
      if (regexSource) {
        Matcher m = sourcePattern.matcher(name);
        return m.matches();
      }
      name = (name != null) ? name.trim() : "";
      return source.equalsIgnoreCase(name);
    }

    /**
     * The direct target name when the operation is SET, KEEP, ADD, or DELETE; otherwise,
     * the resolved source name substituted into the resolution pattern defined on the target
     * (e.g. source pattern of '/(.*)some_field/' and target pattern of 'field_${1}' for getResolvedTarget('oneManysome_field')
     * yields 'field_oneMany').
     */
    public String getResolvedTarget(String name) {
      // SET is a special case, because the target is fixed in this case, not based on the source field name at all
      if ((Operation.ADD == op) || (Operation.SET == op) || (Operation.DELETE == op) || (Operation.KEEP == op)) {
        return target;
      }

      if (regexSource && target != null) {
        // replace $1 in the target pattern with the given field name param
        Matcher m = sourcePattern.matcher(name);
        return m.replaceFirst(target);
      }

      return target;
    }

    /**
     * Static factory method.
     * @param r rule to create a compiled rule from
     * @return A compiled rule, or <code>null</code> if the rule
     * is invalid.
     */
    public static CompiledFieldMappingRule compile(FieldMappingRule r) {
      try {
        return new CompiledFieldMappingRule(r.getSource(),
                r.getTarget(),
                r.getOperation());
      } catch (Exception e) {
        LOG.warn("Invalid rule, skipping: " + r + ", " + e);
        return null;
      }
    }

    @Override
    public String toString() {
      return "CompiledRule [source=" + source + ", sourcePattern=" + sourcePattern + ", target=" + target
              + ", regexSource=" + regexSource + ", operation=" + op + "]";
    }
  }
}
