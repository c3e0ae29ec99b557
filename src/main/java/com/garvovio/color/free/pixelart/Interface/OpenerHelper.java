/*
 * Platform pickers for gallery images and zip files. A picked image is read as a Texture, with
 * isLoadFinish and isLoadFail reporting how the load ended.
 */
package com.garvovio.color.free.pixelart.Interface;

import com.badlogic.gdx.graphics.Texture;

import java.io.IOException;

public interface OpenerHelper {
    void openGalleryPicker();

    Texture getTexture();

    boolean isLoadFinish();

    boolean isLoadFail();

    void openZipPicker();
    void zipMyWork(String outputFilePath) throws IOException;
}
