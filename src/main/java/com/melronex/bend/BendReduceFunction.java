/*
 * Holds a JavaScript reduce function template, its starting value and the name of the output
 * field. Each factory embeds the document field and leaves %s slots for the output name, which
 * jsonStringRepresentationForFunction fills in later. The fields arguments of the three instance
 * methods are never read.
 */
package com.melronex.bend;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BendReduceFunction {

    String mJsonRepresentation;
    Number mJsonInitValue;
    String mOutputField;

    public BendReduceFunction(String jsonRepresentation, Number jsonInitValue, String outputField) {
        mJsonRepresentation = jsonRepresentation;
        mJsonInitValue = jsonInitValue;
        mOutputField = outputField;
    }

    public static BendReduceFunction Count() {
        // Count has a single %s and no document field, so its template needs no first formatting
        // pass.
        String json = "function(doc, out) { out.%s++; }";
        Number init = 0;
        String output = "count";
        return new BendReduceFunction(json, init, output);
    }

    public static BendReduceFunction Sum(String field) {
        // %%s survives this String.format as %s, so only the document field goes in now. For
        // example, Sum("price") yields out.%s = out.%s + doc.price, and the output name is filled
        // in later.
        String json = String.format("function(doc, out) { out.%%s = out.%%s + doc.%s; }", field);
        Number init = 0;
        // Every factory names its output field "count", Sum, Min, Max and Average included.
        String output = "count";
        return new BendReduceFunction(json, init, output);
    }

    public static BendReduceFunction Min(String field) {
        String json = String.format("function(doc, out) { out.%%s = Math.min(out.%%s, doc.%s); }", field);
        Number init = Double.MAX_VALUE;
        String output = "count";
        return new BendReduceFunction(json, init, output);
    }

    public static BendReduceFunction Max(String field) {
        String json = String.format("function(doc, out) { out.%%s = Math.max(out.%%s, doc.%s); }", field);
        Number init = -Double.MAX_VALUE;
        String output = "count";
        return new BendReduceFunction(json, init, output);
    }

    public static BendReduceFunction Average(String field) {
        // Keeps a running mean with a hidden counter, _kcs_count. For values 4 and 8, the output
        // goes from 0 to (0*0+4)/1 = 4, then to (4*1+8)/2 = 6, and the counter ends at 2.
        String json = String.format("function(doc, out) {\n" +
                "var count = (out._kcs_count == undefined) ? 0 : out._kcs_count;\n" +
                "out.%%s = (out.%%s * count + doc.%s) / (count + 1);\n" +
                "out._kcs_count = count + 1;\n" +
                "}", field);
        Number init = 0;
        String output = "count";
        return new BendReduceFunction(json, init, output);
    }

    public String jsonStringRepresentationForFunction(List<String> fields) {
        // Sum, Min, Max and Average name the output field twice; Count's one %s ignores the extra argument.
        return String.format(mJsonRepresentation, outputValueName(null), outputValueName(null));
    }

    /**
     * With the factories above this yields {"count": 0}; Min and Max start from the largest and the
     * lowest double instead, so any document value replaces them.
     */
    public Map<String, Object> jsonStringRepresentationForInitialValue(List<String> fields) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put(outputValueName(null), mJsonInitValue);
        return map;
    }

    public String outputValueName(List<String> fields) {
        return mOutputField;
    }
}
