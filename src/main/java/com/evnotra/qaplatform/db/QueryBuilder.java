/*
 * Builds SQL text by appending keyword and fragment pairs to one shared buffer through chained
 * calls, then hands it back with result(). Every clause method delegates to appendDefault, so the
 * order of calls is the order of the text, and no fragment is checked or quoted.
 */
package com.evnotra.qaplatform.db;

import android.util.Log;

/** Utility class for building database queries. */
public class QueryBuilder {
    private static final String TAG = QueryBuilder.class.getSimpleName();

    /**
     * Holds every clause appended so far; nothing resets it, so each query needs a new builder.
     */
    private StringBuilder mString;

    {
        mString = new StringBuilder();
    }

    // Select
    public QueryBuilder select(String select) {
        return appendDefault("select", select);
    }

    // From
    public QueryBuilder from(String from) {
        return appendDefault("from", from);
    }

    // Join, Left Join, Right Join, Full Join, Inner Join, etc
    public QueryBuilder join(String join) {
        return appendDefault("join", join);
    }

    public QueryBuilder join(String joinType, String join) {
        // An empty keyword puts the join type on its own, so join("left", "t") yields "  left
        // join t ".
        return appendDefault("", joinType).appendDefault("join", join);
    }

    // Update
    public QueryBuilder update(String update) {
        return appendDefault("update", update);
    }

    // Delete From
    public QueryBuilder deleteFrom(String delete) {
        return appendDefault("delete from", delete);
    }

    // Insert Into
    public QueryBuilder insertInto(String insert) {
        return appendDefault("insert into", insert);
    }

    // Values
    public QueryBuilder values(String values) {
        return appendDefault("values", values);
    }

    // Set
    public QueryBuilder set(String set) {
        return appendDefault("set", set);
    }

    // Comma
    public QueryBuilder comma(String comma) {
        return appendDefault(",", comma);
    }

    // On
    public QueryBuilder on(String on) {
        return appendDefault("on", on);
    }

    // Where
    public QueryBuilder where(String where) {
        return appendDefault("where", where);
    }

    // And
    public QueryBuilder and(String and) {
        // The parentheses keep the fragment grouped: and("a=1 or b=2") appends " and (a=1 or b=2)
        // ".
        return appendDefault("and", String.format("(%s)", and));
    }

    // Or
    public QueryBuilder or(String or) {
        return appendDefault("or", String.format("(%s)", or));
    }

    // Order By
    public QueryBuilder orderBy(String orderBy) {
        return appendDefault("order by", orderBy);
    }

    // Append
    public QueryBuilder append(String string) {
        return appendDefault("", string);
    }

    /**
     * Pads each side with a space, so select("a").from("t") gives " select a  from t "; SQLite
     * ignores the extra whitespace.
     */
    private QueryBuilder appendDefault(String syntax, String what) {
        mString.append(" ").append(syntax).append(" ").append(what).append(" ");

        return this;
    }

    public String result() {
        // Logs the full query at debug level before returning it.
        Log.d(TAG, mString.toString());
        return mString.toString();
    }
}
