/*
 * Holds the content database file name and schema version, plus a query id list that comes back
 * new and empty on each call.
 */
package com.evnotra.oto.db;

import java.util.ArrayList;
import java.util.List;

public class ContentDatabase {
    public static final String DATABASE_NAME = "content.db";
    public static final int DATABASE_VERSION = 111;

    public static List<Integer> getQueryIdlist() {
        List<Integer> queryIdList = new ArrayList<Integer>();

        return queryIdList;
    }
}
