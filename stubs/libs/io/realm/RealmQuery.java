/*
 * Stand-in for Realm's RealmQuery: selects the stored rows of one class whose fields equal given
 * values.
 */
package io.realm;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A query on the rows of one class; conditions added with equalTo must all hold.
 */
public class RealmQuery<E extends RealmObject> {

    private final Realm realm;
    private final Class<E> clazz;
    private final List<String> fieldNames = new ArrayList<>();
    private final List<String> values = new ArrayList<>();

    RealmQuery(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
    }

    /**
     * Keeps the rows whose field has this value (null matches a field with no value).
     */
    public RealmQuery<E> equalTo(String fieldName, String value) {
        realm.checkOpen();
        if (!Realm.hasField(clazz, fieldName)) {
            throw new IllegalArgumentException("Invalid query: field '" + fieldName + "' not found in class '"
                    + clazz.getSimpleName() + "'.");
        }
        fieldNames.add(fieldName);
        values.add(value);
        return this;
    }

    public RealmResults<E> findAll() {
        realm.checkOpen();
        List<String> keys = new ArrayList<>();
        List<E> objects = new ArrayList<>();
        for (Map.Entry<String, JsonObject> row : realm.table(clazz).entrySet()) {
            if (matches(row.getValue())) {
                keys.add(row.getKey());
                objects.add(realm.materialise(row.getValue(), clazz));
            }
        }
        return new RealmResults<>(realm, clazz, keys, objects);
    }

    /**
     * The first matching row, or null when none matches.
     */
    public E findFirst() {
        realm.checkOpen();
        for (JsonObject row : realm.table(clazz).values()) {
            if (matches(row)) {
                return realm.materialise(row, clazz);
            }
        }
        return null;
    }

    private boolean matches(JsonObject row) {
        for (int i = 0; i < fieldNames.size(); i++) {
            JsonElement stored = row.get(fieldNames.get(i));
            String wanted = values.get(i);
            if (stored == null || stored.isJsonNull()) {
                if (wanted != null) {
                    return false;
                }
            } else if (wanted == null || !stored.isJsonPrimitive() || !wanted.equals(stored.getAsString())) {
                return false;
            }
        }
        return true;
    }
}
