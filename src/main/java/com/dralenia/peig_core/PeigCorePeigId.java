package com.dralenia.peig_core;

import com.dralenia.env.Color;

/**
 * How this PEIG presents itself: its name, its device type and its colour. A null field means no
 * value, and it changes nothing in the stored record.
 */
public class PeigCorePeigId {

    private String peigName;
    private String peigType;
    private Color peigColor;

    public String getPeigName() {
        return peigName;
    }

    public void setPeigName(String peigName) {
        this.peigName = peigName;
    }

    public String getPeigType() {
        return peigType;
    }

    public void setPeigType(String peigType) {
        this.peigType = peigType;
    }

    public Color getPeigColor() {
        return peigColor;
    }

    public void setPeigColor(Color peigColor) {
        this.peigColor = peigColor;
    }
}
