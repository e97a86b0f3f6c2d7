// Stand-in for Minecraft's com.mojang.blaze3d.platform.NativeImage: a CPU-side RGBA image in an int array; PNG writing is real, GPU download is not.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import javax.imageio.ImageIO;

public class NativeImage implements AutoCloseable {
    public enum Format { RGBA, RGB, LUMINANCE_ALPHA, LUMINANCE }

    private final int width, height;
    /** pixels as the game packs them: 0xAABBGGRR */
    private int[] pixels;

    public NativeImage(int width, int height, boolean clear) {
        this.width = width; this.height = height; this.pixels = new int[width * height];
    }

    private int[] live() { if (pixels == null) throw new IllegalStateException("Image is not allocated."); return pixels; }
    private int index(int x, int y) {
        if (x < 0 || y < 0 || x >= width || y >= height) throw new IllegalArgumentException("(" + x + ", " + y + ") outside of image bounds (" + width + ", " + height + ")");
        return y * width + x;
    }
    /** getPixelRGBA, setPixelRGBA */
    public int m_84985_(int x, int y) { return live()[index(x, y)]; }
    public void m_84988_(int x, int y, int abgr) { live()[index(x, y)] = abgr; }

    /** downloadTexture: would read the bound GPU texture; there is none, so the pixels stay as they are */
    public void m_85045_(int level, boolean opaque) {
        live();
        if (opaque) for (int i = 0; i < pixels.length; i++) pixels[i] |= 0xFF000000;
    }
    /** flipY */
    public void m_85122_() {
        int[] p = live();
        int[] row = new int[width];
        for (int y = 0; y < height / 2; y++) {
            int a = y * width, b = (height - 1 - y) * width;
            System.arraycopy(p, a, row, 0, width);
            System.arraycopy(p, b, p, a, width);
            System.arraycopy(row, 0, p, b, width);
        }
    }
    /** writeToFile: real PNG */
    public void m_85066_(Path file) throws IOException {
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < height; y++) for (int x = 0; x < width; x++) {
            int c = live()[y * width + x];
            int argb = (c & 0xFF00FF00) | (c & 0xFF) << 16 | (c >> 16 & 0xFF);
            img.setRGB(x, y, argb);
        }
        Path parent = file.toAbsolutePath().getParent();
        if (parent != null) Files.createDirectories(parent);
        ImageIO.write(img, "png", file.toFile());
    }
    @Override public void close() { pixels = null; }
}
