/*
 * Turns a SQL script from the assets into text and splits it into separate statements. The
 * splitter remembers whether it is inside a single- or double-quoted string and splits only
 * outside quotes.
 */
package com.evnotra.qaplatform.db;

import org.apache.commons.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Helpers for reading SQL scripts from the assets. */
public class Utils {

    /** Reads the whole stream as UTF-8 and closes it. */
    public static String convertStreamToString(InputStream is) throws IOException {
        try {
            return IOUtils.toString(is, StandardCharsets.UTF_8);
        } finally {
            is.close();
        }
    }

    /** Splits a script into statements on the delimiter, except inside quoted strings. */
    public static List<String> splitSqlScript(String script, char delim) {
        List<String> statements = new ArrayList<String>();
        StringBuilder sb = new StringBuilder();
        // 0 means outside any quoted string; otherwise this holds the quote character that opened
        // it.
        char quote = 0;
        for (char c : script.toCharArray()) {
            if (quote == 0 && c == delim) {
                statements.add(sb.toString());
                sb.setLength(0);
                continue;
            }
            if (quote == 0 && (c == '\'' || c == '"')) {
                quote = c;
            } else if (c == quote) {
                quote = 0;
            }
            sb.append(c);
        }
        // The text after the last delimiter is always added, even if empty. Example: "insert
        // 'a;b';x;" gives "insert 'a;b'", "x" and "".
        statements.add(sb.toString());
        return statements;
    }
}
