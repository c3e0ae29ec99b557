package com.garvovio.color.free.pixelart.Utility;

/**
 * A picture read from file: pixels holds palette indices row by row, colorPalette holds RGBA8888
 * colours with -1 for background.
 */
public class PictureData {
    public int[] pixels;
    public int[] colorPalette;
    public boolean vip;
}
