// Stands in for Appodeal's initialization callback: errors is null on success.
package com.appodeal.ads.initializing;

import java.util.List;

public interface ApdInitializationCallback {
    void onInitializationFinished(List<Exception> errors);
}
