/*
 * Stand-in for ZBar's net.sourceforge.zbar.Image: a greyscale frame in Y800 (one byte a
 * pixel), the only format ZBarDecoder passes.
 */
package net.sourceforge.zbar;

public class Image {
    final int width;
    final int height;
    byte[] data;

    public Image(int width, int height, String format) {
        this.width = width;
        this.height = height;
    }

    public void setData(byte[] data) {
        this.data = data;
    }
}
