/*
 * Stand-in for the Crashlytics Answers SDK, which no registry serves: only the members that
 * helper/Utils calls. Each custom event is written to the log with its attributes.
 */
package com.crashlytics.android.answers;

import android.util.Log;

import java.util.Map;

public class Answers {
    private static final Answers instance = new Answers();

    public static Answers getInstance() {
        return instance;
    }

    public void logCustom(CustomEvent event) {
        StringBuilder line = new StringBuilder(event.getName());
        for (Map.Entry<String, String> attribute : event.getAttributes().entrySet()) {
            line.append(" ").append(attribute.getKey()).append("=").append(attribute.getValue());
        }
        Log.i("Answers", line.toString());
    }
}
