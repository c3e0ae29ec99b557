// Stands in for the Div kit's HistogramBridge.
package com.yandex.div.histogram;

import java.util.concurrent.TimeUnit;

public interface HistogramBridge {
    void recordTimeHistogram(String name, long sample, long min, long max, TimeUnit unit, int bucketCount);
}
