package com.dralenia.util;

/**
 * Math helpers of the engine.
 */
public final class MathUtil {

    private MathUtil() {
    }

    public static double pow(double base, double exponent) {
        return Math.pow(base, exponent);
    }
}
