/*
 * Holds a fixed pixel width and height; toString writes them as width x height, for example
 * "1080x1920".
 */
package com.syvorio.graphics;

/**
 * An immutable width and height in pixels.
 */
public class Size {
    private final int width;
    private final int height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
