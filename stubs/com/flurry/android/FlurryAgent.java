// Stand-in for the Flurry analytics SDK (com.flurry.android.FlurryAgent, not served): the builder
// starts the agent with an API key (an empty key is refused, as the SDK does); logEvent keeps each
// event name in EVENTS, in order, where a test can read them.
package com.flurry.android;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class FlurryAgent {

    public static final List<String> EVENTS = Collections.synchronizedList(new ArrayList<String>());
    /** The key the agent was started with; null while it is not started. */
    public static volatile String sApiKey;
    static boolean sLogEnabled;
    static int sLogLevel;

    public static void logEvent(String eventId) {
        // Unlike the SDK, which reports events to Flurry's servers, this stub only appends the
        // name to EVENTS.
        EVENTS.add(eventId);
    }

    public static class Builder {
        private boolean mLogEnabled;
        private int mLogLevel;

        public Builder withLogEnabled(boolean enabled) {
            mLogEnabled = enabled;
            return this;
        }

        public Builder withLogLevel(int level) {
            mLogLevel = level;
            return this;
        }

        public void build(Context context, String apiKey) {
            if (context == null) throw new NullPointerException("Context not specified");
            if (TextUtils.isEmpty(apiKey)) throw new IllegalArgumentException("API key not specified");
            sLogEnabled = mLogEnabled;
            sLogLevel = mLogLevel;
            sApiKey = apiKey;
        }
    }
}
