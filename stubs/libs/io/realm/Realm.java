/*
 * Stand-in for Realm (io.realm.Realm): an object store with transactions. Rows are kept per model
 * class as field maps (JSON made with Gson) keyed by the @PrimaryKey field, in one file under the app's
 * files dir named by the configuration. getInstance and beginTransaction read the file, so an instance
 * sees what earlier ones committed; commitTransaction writes it. Objects handed out are new copies
 * filled from the stored fields.
 */
package io.realm;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One open handle on a Realm file. Changes are only allowed between beginTransaction and
 * commitTransaction; nothing may be used after close.
 */
public final class Realm {

    private static final Charset UTF8 = Charset.forName("UTF-8");
    /** Serialises file reads and writes of every instance in the process. */
    private static final Object FILE_LOCK = new Object();
    private static final Gson GSON = new Gson();

    private static Context applicationContext;

    private final RealmConfiguration configuration;
    private final File file;
    /** Class name -> (primary key as JSON text -> row). */
    private final Map<String, LinkedHashMap<String, JsonObject>> tables = new HashMap<>();
    /** Class name -> field names the rows were written with. */
    private final Map<String, List<String>> schema = new HashMap<>();
    private long nextRowId;
    private boolean inTransaction;
    private boolean closed;

    private Realm(RealmConfiguration configuration) {
        this.configuration = configuration;
        this.file = new File(applicationContext.getFilesDir(), configuration.getRealmFileName());
        load();
    }

    /**
     * Must be called once before any configuration is built or any Realm opened.
     */
    public static synchronized void init(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Non-null context required.");
        }
        Context app = context.getApplicationContext();
        applicationContext = app != null ? app : context;
    }

    static synchronized void checkInitialised() {
        if (applicationContext == null) {
            throw new IllegalStateException("Call `Realm.init(Context)` before creating a RealmConfiguration");
        }
    }

    /**
     * Opens the file the configuration names and reads what was committed to it.
     */
    public static Realm getInstance(RealmConfiguration configuration) {
        if (configuration == null) {
            throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
        }
        checkInitialised();
        // Each call makes a new instance and rereads the file. Realm instead returns one
        // reference-counted instance per configuration and thread.
        return new Realm(configuration);
    }

    /**
     * Starts a write; the data is first brought up to what is committed in the file.
     */
    public void beginTransaction() {
        checkOpen();
        if (inTransaction) {
            throw new IllegalStateException("The Realm is already in a write transaction");
        }
        // Instances don't lock each other out, so two can be in a write at once. Each commit
        // rewrites the whole file from that instance's own copy, so the later commit drops the
        // rows the other one added. Realm makes beginTransaction wait until any other write has
        // ended.
        load();
        inTransaction = true;
    }

    /**
     * Ends the write and stores every row in the file.
     */
    public void commitTransaction() {
        checkOpen();
        if (!inTransaction) {
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
        }
        save();
        inTransaction = false;
    }

    /**
     * Closes this handle; an open transaction is dropped.
     */
    public void close() {
        if (closed) {
            return;
        }
        if (inTransaction) {
            inTransaction = false;
        }
        closed = true;
        tables.clear();
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        checkOpen();
        table(clazz);
        return new RealmQuery<>(this, clazz);
    }

    /**
     * Stores a new row; a row with the same primary key must not exist yet.
     */
    public <E extends RealmObject> E copyToRealm(E object) {
        return store(object, false);
    }

    /**
     * Stores the row, replacing the one with the same primary key if there is one.
     */
    public <E extends RealmObject> E copyToRealmOrUpdate(E object) {
        if (object != null && primaryKeyField(object.getClass()) == null) {
            throw new IllegalArgumentException("A RealmObject with no @PrimaryKey cannot be updated: "
                    + object.getClass().getName());
        }
        return store(object, true);
    }

    @SuppressWarnings("unchecked")
    private <E extends RealmObject> E store(E object, boolean update) {
        checkInTransaction();
        if (object == null) {
            throw new IllegalArgumentException("Null objects cannot be copied into Realm.");
        }
        Class<E> clazz = (Class<E>) object.getClass();
        LinkedHashMap<String, JsonObject> table = table(clazz);
        Field pk = primaryKeyField(clazz);
        String key;
        if (pk != null) {
            key = GSON.toJson(readField(pk, object));
            if (!update && table.containsKey(key)) {
                throw new IllegalArgumentException("Primary key value already exists: " + key);
            }
        } else {
            key = "#" + (nextRowId++);
            while (table.containsKey(key)) {
                key = "#" + (nextRowId++);
            }
        }
        // Any object this one refers to is saved inside this row's JSON, not as a row of its own
        // class as in Realm, so queries on that class don't see it.
        JsonObject row = GSON.toJsonTree(object).getAsJsonObject();
        table.put(key, row);
        return GSON.fromJson(row, clazz);
    }

    // ----- used by RealmQuery and RealmResults -----

    void checkOpen() {
        // There is no thread check here. Realm throws IllegalStateException when an instance is
        // used from a thread other than the one that opened it; this stub allows it.
        if (closed) {
            throw new IllegalStateException("This Realm instance has already been closed, making it unusable.");
        }
    }

    void checkInTransaction() {
        checkOpen();
        if (!inTransaction) {
            throw new IllegalStateException("Cannot modify managed objects outside of a write transaction.");
        }
    }

    /** The rows of a class, in the order they were first stored. */
    LinkedHashMap<String, JsonObject> table(Class<?> clazz) {
        String name = clazz.getName();
        List<String> fields = fieldNames(clazz);
        List<String> stored = schema.get(name);
        // Realm checks the schema when the file is opened and throws
        // RealmMigrationNeededException, or with deleteRealmIfMigrationNeeded deletes the whole
        // file. Here the check runs only when table() first meets the class, it throws
        // IllegalStateException, and the delete drops only that class's rows.
        if (stored != null && !stored.equals(fields)) {
            if (!configuration.shouldDeleteRealmIfMigrationNeeded()) {
                throw new IllegalStateException("Migration is required for " + name
                        + ": stored fields " + stored + ", class fields " + fields);
            }
            tables.remove(name);
        }
        schema.put(name, fields);
        LinkedHashMap<String, JsonObject> table = tables.get(name);
        if (table == null) {
            table = new LinkedHashMap<>();
            tables.put(name, table);
        }
        return table;
    }

    <E> E materialise(JsonObject row, Class<E> clazz) {
        return GSON.fromJson(row, clazz);
    }

    static boolean hasField(Class<?> clazz, String fieldName) {
        return fieldNames(clazz).contains(fieldName);
    }

    // ----- reflection -----

    private static List<Field> fields(Class<?> clazz) {
        List<Field> result = new ArrayList<>();
        for (Class<?> c = clazz; c != null && c != RealmObject.class && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                int m = f.getModifiers();
                // Fields marked @Ignore are kept and saved here, unlike in Realm, which skips
                // them.
                if (!Modifier.isStatic(m) && !Modifier.isTransient(m) && !f.isSynthetic()) {
                    result.add(f);
                }
            }
        }
        return result;
    }

    private static List<String> fieldNames(Class<?> clazz) {
        List<String> names = new ArrayList<>();
        for (Field f : fields(clazz)) {
            names.add(f.getName());
        }
        return names;
    }

    private static Field primaryKeyField(Class<?> clazz) {
        for (Field f : fields(clazz)) {
            if (f.isAnnotationPresent(io.realm.annotations.PrimaryKey.class)) {
                f.setAccessible(true);
                return f;
            }
        }
        return null;
    }

    private static Object readField(Field field, Object object) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    // ----- the file -----

    private void load() {
        tables.clear();
        schema.clear();
        nextRowId = 0;
        synchronized (FILE_LOCK) {
            if (!file.exists()) {
                return;
            }
            try (Reader reader = new InputStreamReader(new FileInputStream(file), UTF8)) {
                JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
                JsonObject storedSchema = root.getAsJsonObject("schema");
                for (Map.Entry<String, JsonElement> e : storedSchema.entrySet()) {
                    List<String> names = new ArrayList<>();
                    for (JsonElement n : e.getValue().getAsJsonArray()) {
                        names.add(n.getAsString());
                    }
                    schema.put(e.getKey(), names);
                }
                JsonObject storedTables = root.getAsJsonObject("tables");
                for (Map.Entry<String, JsonElement> t : storedTables.entrySet()) {
                    LinkedHashMap<String, JsonObject> rows = new LinkedHashMap<>();
                    for (Map.Entry<String, JsonElement> r : t.getValue().getAsJsonObject().entrySet()) {
                        rows.put(r.getKey(), r.getValue().getAsJsonObject());
                    }
                    tables.put(t.getKey(), rows);
                }
                nextRowId = root.get("nextRowId").getAsLong();
            } catch (IOException | RuntimeException e) {
                if (!configuration.shouldDeleteRealmIfMigrationNeeded()) {
                    throw new IllegalStateException("Cannot read Realm file " + file, e);
                }
                // The file cannot be read as this version's format: start over with no rows.
                tables.clear();
                schema.clear();
                nextRowId = 0;
                file.delete();
            }
        }
    }

    private void save() {
        JsonObject root = new JsonObject();
        JsonObject storedSchema = new JsonObject();
        for (Map.Entry<String, List<String>> e : schema.entrySet()) {
            JsonArray names = new JsonArray();
            for (String n : e.getValue()) {
                names.add(n);
            }
            storedSchema.add(e.getKey(), names);
        }
        JsonObject storedTables = new JsonObject();
        for (Map.Entry<String, LinkedHashMap<String, JsonObject>> t : tables.entrySet()) {
            JsonObject rows = new JsonObject();
            for (Map.Entry<String, JsonObject> r : t.getValue().entrySet()) {
                rows.add(r.getKey(), r.getValue());
            }
            storedTables.add(t.getKey(), rows);
        }
        root.add("schema", storedSchema);
        root.add("tables", storedTables);
        root.addProperty("nextRowId", nextRowId);

        synchronized (FILE_LOCK) {
            File dir = file.getParentFile();
            if (dir != null && !dir.exists()) {
                dir.mkdirs();
            }
            File tmp = new File(file.getPath() + ".tmp");
            try (Writer writer = new OutputStreamWriter(new FileOutputStream(tmp), UTF8)) {
                GSON.toJson(root, writer);
            } catch (IOException e) {
                throw new IllegalStateException("Cannot write Realm file " + file, e);
            }
            if (!tmp.renameTo(file)) {
                file.delete();
                if (!tmp.renameTo(file)) {
                    throw new IllegalStateException("Cannot write Realm file " + file);
                }
            }
        }
    }
}
