/*
 * Builds a query document as a map of field conditions that uses MongoDB-style operators such as
 * $lt and $in. toQueryString serializes that map, with sort, limit and skip, into a URL query
 * string. addCondition and addRegExpCondition change this instance and return it for chaining.
 * and/or instead return a new query that places both maps under $and or $or. The map and the sort
 * map are each JSON-encoded and then URL-encoded.
 */
package com.melronex.bend;

import android.support.annotation.NonNull;

import com.melronex.bend.utils.BendHttpUtils;
import com.melronex.bend.utils.BendJsonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class BendQuery {
    /**
     * A value of zero or less leaves out the limit and skip parameters entirely.
     */
    public int limit = 0;
    public int skip = 0;

    private final String TAG = BendQuery.class.getSimpleName();
    /**
     * Keys are field names, or $and/$or in a joined query. Values are either the bare value for
     * Equals or a nested operator map.
     */
    private HashMap mQuery = new HashMap();
    private ArrayList<BendSorting> mSortings = new ArrayList<BendSorting>();

    public BendQuery() {
    }

    /**
     * Joins by reference: the new map holds an array of the two existing maps, so later changes to
     * query1 or query2 show through. The new query starts with no sortings, limit 0 and skip 0, so
     * these settings are not inherited.
     */
    private BendQuery(@NonNull BendQuery query1, @NonNull BendQuery query2, @NonNull BendOperation joinOperation) {
        String operator = null;
        switch (joinOperation) {
            case And:
                operator = "$and";
                break;
            case Or:
                operator = "$or";
                break;
        }
        // Any operation other than And or Or leaves operator null. For example, Equals ends here
        // with IllegalArgumentException.
        if (operator == null) {
            throw new IllegalArgumentException("Not supported Bend Operation. Supported: [OR|AND].");
        }
        mQuery.put(operator, new HashMap[]{query1.mQuery, query2.mQuery});
    }

    public BendQuery(@NonNull String field, @NonNull BendOperation operation, @NonNull Object value) {
        this();
        addCondition(field, operation, value);
    }

    public BendQuery(@NonNull HashMap map) {
        this();
        // Adopts the caller's map itself, so conditions added later are written into that same
        // map.
        mQuery = map;
    }

    @NonNull
    public BendQuery addCondition(@NonNull String field, @NonNull BendOperation operation, @NonNull Object value) {
        // Each field holds one entry, so a second condition on the same field replaces the first.
        // Adding GreaterThan 5 and then LessThan 10 on "age" leaves only {"age":{"$lt":10}}.
        Map<String, Object> cond = new HashMap<String, Object>();
        switch (operation) {
            // Equals stores the bare value, as in {"name":"Bob"}. Every other case wraps the
            // value, so LessThan 3 gives {"n":{"$lt":3}}. And and Or have no case here and leave
            // the query unchanged.
            case Equals:
                mQuery.put(field, value);
                break;
            case LessThan:
                cond.put("$lt", value);
                mQuery.put(field, cond);
                break;
            case LessThanOrEquals:
                cond.put("$lte", value);
                mQuery.put(field, cond);
                break;
            case GreaterThan:
                cond.put("$gt", value);
                mQuery.put(field, cond);
                break;
            case GreaterThanOrEquals:
                cond.put("$gte", value);
                mQuery.put(field, cond);
                break;
            case NotEquals:
                cond.put("$ne", value);
                mQuery.put(field, cond);
                break;
            case In:
                cond.put("$in", value);
                mQuery.put(field, cond);
                break;
            case Exists:
                cond.put("$exists", value);
                mQuery.put(field, cond);
                break;
        }
        return this;
    }

    @NonNull
    public BendQuery addSorting(@NonNull BendSorting sorting) {
        mSortings.add(sorting);
        return this;
    }

    @NonNull
    public BendQuery and(@NonNull BendQuery query) {
        return new BendQuery(this, query, BendOperation.And);
    }

    @NonNull
    public BendQuery or(@NonNull BendQuery query) {
        return new BendQuery(this, query, BendOperation.Or);
    }

    @NonNull
    public BendQuery addRegExpCondition(
            @NonNull String field,
            @NonNull String regexp,
            @NonNull String options) {
        // Replaces any earlier condition on the field with a $regex pattern and its $options
        // string.
        Map<String, Object> cond = new HashMap<String, Object>();
        cond.put("$regex", regexp);
        cond.put("$options", options);
        mQuery.put(field, cond);
        return this;
    }

    @NonNull
    HashMap toQuery() {
        // Returns the live map, so changes by the caller affect this query.
        return mQuery;
    }

    @NonNull
    String toQueryString() {
        // Example: {"a":1} with one Desc sort on "t", limit 10 and skip 0 gives query=<encoded
        // {"a":1}>&sort=<encoded {"t":-1}>&limit=10.
        StringBuilder res = new StringBuilder(String.format("query=%s", BendHttpUtils.urlEncodeUTF8(BendJsonUtils.mapToJson(mQuery))));
        HashMap sortingsMap = new HashMap();
        if (mSortings.size() > 0) {
            // A field sorted twice keeps its last direction. The order of fields in the emitted
            // JSON follows HashMap iteration, not the order of addSorting calls.
            for (BendSorting sorting : mSortings) {
                switch (sorting.mDirection) {
                    case Asc:
                        sortingsMap.put(sorting.mField, 1);
                        break;
                    case Desc:
                        sortingsMap.put(sorting.mField, -1);
                        break;
                }
            }
            // If building the sort part throws, the stack trace is printed and the string
            // continues without a sort parameter.
            try {
                res.append(String.format("&sort=%s", BendHttpUtils.urlEncodeUTF8(BendJsonUtils.mapToJson(sortingsMap))));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (limit > 0) {
            res.append(String.format("&limit=%d", limit));
        }
        if (skip > 0) {
            res.append(String.format("&skip=%d", skip));
        }
        return res.toString();
    }

    /**
     * addCondition has no case for Or or And. The private joining constructor uses them through
     * and() and or().
     */
    public enum BendOperation {
        Equals,
        LessThan,
        LessThanOrEquals,
        GreaterThan,
        GreaterThanOrEquals,
        NotEquals,
        In,
        Or,
        And,
        Exists
    }
}
