/*
 * Static helper that forwards one timed sample, with its name, range, unit and bucket count,
 * unchanged to the given bridge's recordTimeHistogram.
 */
package com.yandex.div.histogram;

import androidx.annotation.NonNull;

import java.util.concurrent.TimeUnit;

public final class f {

    public static void a(
            HistogramBridge histogramBridge,
            @NonNull String histogramName,
            long sample,
            long min,
            long max,
            @NonNull TimeUnit unit,
            int bucketCount
    ) {
        histogramBridge.recordTimeHistogram(histogramName, sample, min, max, unit, bucketCount);
    }
}
