// Local replacement of Firebase Firestore: reads JSON documents from a folder (see FirebaseFirestore).
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * A query over one collection folder. Each where-method returns a new query with one more filter;
 * all filters must match. get() reads the folder at that moment.
 *
 * <p>Field names may be dotted paths into nested objects ("a.b"), as in Firestore.
 */
public class Query {

    private static final Object MISSING = new Object();

    private final FirebaseFirestore firestore;
    private final String collectionPath;
    private final List<Filter> filters;

    Query(FirebaseFirestore firestore, String collectionPath) {
        this(firestore, collectionPath, Collections.<Filter>emptyList());
    }

    private Query(FirebaseFirestore firestore, String collectionPath, List<Filter> filters) {
        this.firestore = firestore;
        this.collectionPath = collectionPath;
        this.filters = filters;
    }

    /**
     * Documents whose field is a number greater than {@code value}. A document without the field,
     * or with a value that is not a number, does not match.
     */
    public Query whereGreaterThan(String field, Object value) {
        checkField(field);
        if (!(value instanceof Number)) {
            throw new IllegalArgumentException(
                    "whereGreaterThan supports only numbers in this local replacement, got " + value);
        }
        final Number bound = (Number) value;
        return with(new Filter(field) {
            @Override
            boolean matches(Object fieldValue) {
                return fieldValue instanceof Number && compareNumbers((Number) fieldValue, bound) > 0;
            }
        });
    }

    /**
     * Documents whose field equals one of {@code values}. Numbers are compared by value (3, 3L and
     * 3.0 are equal); lists and maps element by element.
     */
    public Query whereIn(String field, List<?> values) {
        checkField(field);
        Objects.requireNonNull(values, "values");
        if (values.isEmpty()) {
            throw new IllegalArgumentException("Invalid Query. A non-empty array is required for 'in' filters.");
        }
        final List<Object> copy = new ArrayList<Object>(values);
        return with(new Filter(field) {
            @Override
            boolean matches(Object fieldValue) {
                for (Object candidate : copy) {
                    if (valuesEqual(fieldValue, candidate)) {
                        return true;
                    }
                }
                return false;
            }
        });
    }

    /**
     * Reads the matching documents, in document id order. The task is already complete: it holds
     * the snapshot (empty when the collection folder does not exist), or fails when the folder or
     * a document file can't be read or parsed.
     */
    public Task<QuerySnapshot> get() {
        try {
            return Tasks.forResult(new QuerySnapshot(readMatching()));
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }

    private Query with(Filter filter) {
        List<Filter> more = new ArrayList<Filter>(filters);
        more.add(filter);
        return new Query(firestore, collectionPath, Collections.unmodifiableList(more));
    }

    private static void checkField(String field) {
        Objects.requireNonNull(field, "field");
        if (field.isEmpty()) {
            throw new IllegalArgumentException("Invalid field path: empty");
        }
    }

    private List<QueryDocumentSnapshot> readMatching() throws IOException {
        File dir = new File(firestore.rootDir(), collectionPath);
        List<QueryDocumentSnapshot> result = new ArrayList<QueryDocumentSnapshot>();
        if (!dir.exists()) {
            return result;
        }
        File[] files = dir.listFiles();
        if (files == null) {
            throw new IOException("Cannot list collection folder " + dir);
        }
        List<String> ids = new ArrayList<String>();
        for (File file : files) {
            String name = file.getName();
            if (file.isFile() && name.endsWith(".json") && name.length() > ".json".length()) {
                ids.add(name.substring(0, name.length() - ".json".length()));
            }
        }
        // Firestore orders ids by UTF-8 bytes, which is the order of their code points.
        Collections.sort(ids, (a, b) -> compareCodePoints(a, b));
        for (String id : ids) {
            Map<String, Object> data = readDocument(new File(dir, id + ".json"));
            if (matches(data)) {
                result.add(new QueryDocumentSnapshot(id, data));
            }
        }
        return result;
    }

    private boolean matches(Map<String, Object> data) {
        for (Filter filter : filters) {
            Object value = lookup(data, filter.field);
            if (value == MISSING || !filter.matches(value)) {
                return false;
            }
        }
        return true;
    }

    /** The value at a dotted field path, or MISSING. */
    private static Object lookup(Map<String, Object> data, String field) {
        Object current = data;
        for (String part : field.split("\\.", -1)) {
            if (!(current instanceof Map)) {
                return MISSING;
            }
            Map<?, ?> map = (Map<?, ?>) current;
            if (!map.containsKey(part)) {
                return MISSING;
            }
            current = map.get(part);
        }
        return current;
    }

    static Map<String, Object> readDocument(File file) throws IOException {
        String text;
        try {
            text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IOException("Cannot read document " + file, e);
        }
        if (text.startsWith("\uFEFF")) {
            text = text.substring(1);
        }
        try {
            JSONTokener tokener = new JSONTokener(text);
            Object value = tokener.nextValue();
            if (!(value instanceof JSONObject)) {
                throw new JSONException("Not a JSON object");
            }
            if (tokener.nextClean() != 0) {
                throw new JSONException("Text after the JSON object");
            }
            return toMap((JSONObject) value);
        } catch (JSONException e) {
            throw new IOException("Cannot parse document " + file + ": " + e.getMessage(), e);
        }
    }

    private static Map<String, Object> toMap(JSONObject object) throws JSONException {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, toValue(object.get(key)));
        }
        return map;
    }

    private static Object toValue(Object value) throws JSONException {
        if (value == null || value == JSONObject.NULL) {
            return null;
        }
        if (value instanceof JSONObject) {
            return toMap((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<Object>(array.length());
            for (int i = 0; i < array.length(); i++) {
                list.add(toValue(array.get(i)));
            }
            return list;
        }
        if (value instanceof Number) {
            // Firestore gives integers as Long and fractions as Double.
            return isIntegral((Number) value)
                    ? (Object) ((Number) value).longValue()
                    : (Object) ((Number) value).doubleValue();
        }
        return value; // String or Boolean
    }

    private static boolean isIntegral(Number n) {
        return n instanceof Long || n instanceof Integer || n instanceof Short || n instanceof Byte;
    }

    /** Numeric order of two numbers; integers and fractions compared exactly. NaN is below all. */
    static int compareNumbers(Number a, Number b) {
        if (isIntegral(a) && isIntegral(b)) {
            return Long.compare(a.longValue(), b.longValue());
        }
        double da = a.doubleValue();
        double db = b.doubleValue();
        if (Double.isNaN(da) || Double.isNaN(db)) {
            return Double.isNaN(da) ? (Double.isNaN(db) ? 0 : -1) : 1;
        }
        if (Double.isInfinite(da) || Double.isInfinite(db)) {
            return Double.compare(da, db);
        }
        BigDecimal ba = isIntegral(a) ? BigDecimal.valueOf(a.longValue()) : new BigDecimal(da);
        BigDecimal bb = isIntegral(b) ? BigDecimal.valueOf(b.longValue()) : new BigDecimal(db);
        return ba.compareTo(bb);
    }

    /** Equality as Firestore filters see it: numbers by value, lists and maps deeply. */
    static boolean valuesEqual(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return compareNumbers((Number) a, (Number) b) == 0;
        }
        if (a instanceof List && b instanceof List) {
            List<?> la = (List<?>) a;
            List<?> lb = (List<?>) b;
            if (la.size() != lb.size()) {
                return false;
            }
            for (int i = 0; i < la.size(); i++) {
                if (!valuesEqual(la.get(i), lb.get(i))) {
                    return false;
                }
            }
            return true;
        }
        if (a instanceof Map && b instanceof Map) {
            Map<?, ?> ma = (Map<?, ?>) a;
            Map<?, ?> mb = (Map<?, ?>) b;
            if (ma.size() != mb.size()) {
                return false;
            }
            for (Map.Entry<?, ?> entry : ma.entrySet()) {
                if (!mb.containsKey(entry.getKey()) || !valuesEqual(entry.getValue(), mb.get(entry.getKey()))) {
                    return false;
                }
            }
            return true;
        }
        return Objects.equals(a, b);
    }

    private static int compareCodePoints(String a, String b) {
        int i = 0;
        int j = 0;
        while (i < a.length() && j < b.length()) {
            int ca = a.codePointAt(i);
            int cb = b.codePointAt(j);
            if (ca != cb) {
                return Integer.compare(ca, cb);
            }
            i += Character.charCount(ca);
            j += Character.charCount(cb);
        }
        return Integer.compare(a.length() - i, b.length() - j);
    }

    private abstract static class Filter {
        final String field;

        Filter(String field) {
            this.field = field;
        }

        abstract boolean matches(Object fieldValue);
    }
}
