/*
 * Copies public fields of a class, read statically, into a JSON object keyed by field name,
 * skipping names in the deny collection and any field whose value is null.
 */
package org.acra.collector;


import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ReflectionCollector {

    // Puts the value of each public field of the class, read statically, into the JSON object unless its name is excluded.
    public static void collectConstants(Class<?> klass, JSONObject object, Collection<String> deny) throws JSONException {
        // getFields includes inherited public fields, so constants declared on superclasses and
        // interfaces are collected too.
        for (Field field : klass.getFields()) {
            if (!deny.contains(field.getName())) {
                try {
                    Object value = field.get(null);
                    if (value != null) {
                        if (field.getType().isArray()) {
                            Object[] array = (Object[]) value;
                            // Object arrays are stored as a JSONArray built from a copy, e.g. a
                            // String[] {"a", "b"} becomes ["a","b"].
                            object.put(field.getName(), new JSONArray(Arrays.asList(Arrays.copyOf(array, array.length))));
                        } else {
                            object.put(field.getName(), value);
                        }
                    }
                } catch (IllegalArgumentException | IllegalAccessException e) {
                    // noop
                }
            }
        }
    }
}
