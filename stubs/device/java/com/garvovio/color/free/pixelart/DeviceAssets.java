package com.garvovio.color.free.pixelart;

import android.content.res.AssetManager;
import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowArscAssetManager14;

/**
 * Stands in for the device's asset listing (libGDX's internal FileHandle.list, e.g. the bundled canvas folders):
 * the device's AssetManager.list(path) names the files and folders directly inside path, while Robolectric's
 * lists every file below it with its sub-path ("Farm/index.txt"). Here each entry is cut to its first segment, once.
 * Registered in robolectric.properties.
 */
@Implements(AssetManager.class)
public class DeviceAssets extends ShadowArscAssetManager14 {
    @Implementation
    protected static String[] nativeList(long ptr, String path) throws IOException {
        String[] all = ShadowArscAssetManager14.nativeList(ptr, path);
        if (all == null) return null;
        Set<String> direct = new LinkedHashSet<>();
        for (String name : all) direct.add(name.split("/", 2)[0]);
        return direct.toArray(new String[0]);
    }
}
