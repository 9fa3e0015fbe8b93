package com.dralenia.contansts;

/**
 * The platform that a PEIG runs on.
 */
public enum PeigTechnology {
    ANDROID;
}
