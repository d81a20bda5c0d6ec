/*
 * Holds a three-band 8-bit image and fills its bands from packed interleaved RGB or RGBA bytes;
 * width and height come from the bands.
 */
package com.talrerel.image;

import boofcv.struct.image.GrayU8;
import boofcv.struct.image.Planar;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public final class BandedImage implements ImageSource<Planar<GrayU8>> {
    public Planar<GrayU8> bands;

    public BandedImage(int width, int height) {
        this.bands = new Planar<>(GrayU8.class, width, height, 3);
    }

    @Override
    public final int getWidth() {
        return this.bands.width;
    }

    @Override
    public final int getHeight() {
        return this.bands.height;
    }

    public final void splitBands(ByteBuffer colorBuffer, boolean rgba) {
        ((Buffer) colorBuffer).rewind();
        
        int step = rgba ? 4 : 3;
        // With RGBA the fourth byte of each pixel is skipped; for example 8 remaining bytes give 2
        // pixels, and a trailing partial pixel is dropped.
        int pixelCount = colorBuffer.remaining() / step;
        byte[] colorData = new byte[colorBuffer.remaining()];
        colorBuffer.get(colorData);
        ((Buffer) colorBuffer).rewind();

        byte[] r = new byte[pixelCount];
        byte[] g = new byte[pixelCount];
        byte[] b = new byte[pixelCount];
        
        for (int i = 0, k = 0; i < pixelCount; ++i, k += step) {
            r[i] = colorData[k];
            g[i] = colorData[k + 1];
            b[i] = colorData[k + 2];
        }

        // Passes the new channel arrays to the bands: band 0 red, band 1 green, band 2 blue.
        this.bands.bands[2].setData(b);
        this.bands.bands[1].setData(g);
        this.bands.bands[0].setData(r);
    }
}
