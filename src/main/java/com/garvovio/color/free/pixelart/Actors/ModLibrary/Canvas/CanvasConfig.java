/*
 * Holds the data for one canvas: a name map, a file count, the position of each image, and the
 * per-image progress that Canvas fills from its save file.
 */
package com.garvovio.color.free.pixelart.Actors.ModLibrary.Canvas;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.Array;

import java.util.Map;

public class CanvasConfig {
    public Map<String, String> name;
    public int amountFiles;
    public Array<Vector2> images;
    public int[] imagesComplete;

    @Override
    public String toString() {
        return "CanvasConfig{" +
                "name=" + name +
                ", images=" + images +
                '}';
    }
}
