package com.ixsadex.apollo.aggregation;

import java.util.List;
import java.util.Set;

/**
 * Something aggregators read and write fields of: pipeline documents, query requests and responses.
 */
public interface Aggregatable {

    Aggregatable clear();

    Set<String> getFieldNames();

    Aggregatable addField(String name, Object value);

    Aggregatable setField(String name, Object value);

    Aggregatable removeFields(String name);

    List<Object> getFieldValues(String name);

    Object getFirstFieldValue(String name);
}
