package com.dralenia.env;

import java.io.Serializable;

/**
 * A colour as its RGB integer (0xRRGGBB). Two colours with the same RGB value are equal, so an
 * unchanged PEIG colour is not taken for a new one.
 */
public class Color implements Serializable {

    public static final long serialVersionUID = 4693384152749567646L;

    private final int rgb;

    public Color(int rgb) {
        this.rgb = rgb;
    }

    public int getRGB() {
        return rgb;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Color && ((Color) o).rgb == rgb;
    }

    @Override
    public int hashCode() {
        return rgb;
    }
}
