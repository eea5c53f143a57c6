/*
 * Stand-in for the maker's analytics library, which is not fetched: it keeps each logged event,
 * one a line, in a local cache named by getInstance in the app's files folder, and sends nothing.
 */
package com.payu.payuanalytics.analytics;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class PayUAnalytics {
    private final File cache;

    private PayUAnalytics(File cache) {
        this.cache = cache;
    }

    public static PayUAnalytics getInstance(Context context, String cacheName) {
        return new PayUAnalytics(new File(context.getFilesDir(), cacheName));
    }

    public void log(String event) {
        try (FileWriter writer = new FileWriter(cache, true)) {
            writer.write(event + "\n");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
