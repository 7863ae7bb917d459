/*
 * Stand-in for com.google.firebase.firestore.Query (Firestore is not served by any registry here):
 * equality and >= filters, one ordering, startAfter and limit, evaluated on the in-memory documents.
 */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class Query {
    public enum Direction { ASCENDING, DESCENDING }

    final FirebaseFirestore db;
    final String path;
    /** Each filter is {field, "==" or ">=", value}. */
    private final List<Object[]> filters = new ArrayList<>();
    private String orderField;
    private Direction direction = Direction.ASCENDING;
    private Object startAfter;
    private long limit = -1;

    Query(FirebaseFirestore db, String path) {
        this.db = db;
        this.path = path;
    }

    private Query copy() {
        Query query = new Query(db, path);
        query.filters.addAll(filters);
        query.orderField = orderField;
        query.direction = direction;
        query.startAfter = startAfter;
        query.limit = limit;
        return query;
    }

    public Query whereEqualTo(String field, Object value) {
        Query query = copy();
        query.filters.add(new Object[]{field, "==", value});
        return query;
    }

    public Query whereGreaterThanOrEqualTo(String field, Object value) {
        Query query = copy();
        query.filters.add(new Object[]{field, ">=", value});
        return query;
    }

    public Query orderBy(String field) {
        return orderBy(field, Direction.ASCENDING);
    }

    /**
     * A later orderBy replaces the earlier field here, whereas Firestore adds it as a further
     * ordering.
     */
    public Query orderBy(String field, Direction direction) {
        Query query = copy();
        query.orderField = field;
        query.direction = direction;
        return query;
    }

    public Query startAfter(Object... fieldValues) {
        Query query = copy();
        // Only the first value is kept; Firestore matches each value against its orderBy field in
        // turn.
        query.startAfter = fieldValues[0];
        return query;
    }

    public Query limit(long limit) {
        Query query = copy();
        query.limit = limit;
        return query;
    }

    public Task<QuerySnapshot> get() {
        return Tasks.forResult(new QuerySnapshot(run(), new ArrayList<DocumentChange>()));
    }

    public ListenerRegistration addSnapshotListener(EventListener<QuerySnapshot> listener) {
        return db.listen(this, listener);
    }

    boolean matches(Map<String, Object> fields) {
        for (Object[] filter : filters) {
            Object value = fields.get(filter[0]);
            if (value == null)
                return false;
            int c = compare(value, filter[2]);
            if ("==".equals(filter[1]) ? c != 0 : c < 0)
                return false;
        }
        return orderField == null || fields.get(orderField) != null;
    }

    List<DocumentSnapshot> run() {
        List<DocumentSnapshot> result = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> entry : db.documents(path).entrySet())
            if (matches(entry.getValue()))
                result.add(new DocumentSnapshot(entry.getKey(), entry.getValue()));
        if (orderField != null) {
            final int sign = direction == Direction.ASCENDING ? 1 : -1;
            Collections.sort(result, (a, b) -> sign * compare(a.get(orderField), b.get(orderField)));
            if (startAfter != null)
                while (!result.isEmpty() && sign * compare(result.get(0).get(orderField), startAfter) <= 0)
                    result.remove(0);
        }
        if (limit >= 0 && result.size() > limit)
            result = new ArrayList<>(result.subList(0, (int) limit));
        return result;
    }

    private static int compare(Object a, Object b) {
        if (a instanceof Number && b instanceof Number)
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        // Mixed or non-numeric values compare as strings here; Firestore orders values of
        // different types by type first.
        return String.valueOf(a).compareTo(String.valueOf(b));
    }
}
