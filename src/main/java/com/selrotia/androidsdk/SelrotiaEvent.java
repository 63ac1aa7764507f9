/*
 * Base for SDK events: a subclass supplies the type and puts its payload into a field map that
 * buildJSONEvent reads. A second addField with the same name replaces the first value.
 */
package com.selrotia.androidsdk;

import java.util.HashMap;
import java.util.Map;

public abstract class SelrotiaEvent {
    private final Map<String, Object> fields = new HashMap<>();

    abstract String eventType();

    void addField(String name, Object value) {
        fields.put(name, value);
    }

    // A null customer ID is recorded too, so buildJSONEvent keeps it.
    void customerId(String customerId) {
        addField("customer_id", customerId);
    }

    Map<String, Object> getFields() {
        return fields;
    }

    @Override
    public String toString() {
        return eventType() + " " + fields;
    }
}
