/*
 * Builds and parses a '##'-delimited key=value description of a device: manufacturer, model,
 * product, optional device type, a USB flag, the OS and optional build version and number. The OS
 * flags and build strings are static, so every instance and the static setters share them, while
 * the descriptive fields belong to each instance. newInstance(String) clears the shared state,
 * then deserialize fills the fields and flags, guessing the OS from manufacturer or device type
 * when no os key appears. serialize and getOSType read the flags in the same priority, so the
 * first true flag wins.
 */
package com.dralenia.env;

import com.dralenia.peig_core.enums.PeigType;


public class DeviceIdentification {

    /**
     * Static OS flags shared by all instances; each public static setter clears them all, Unknown
     * included, then raises exactly one.
     */
    private static boolean tsWindows = false;
    private static boolean Windows = false;
    private static boolean Mac = false;
    private static boolean iOS = false;
    private static boolean Android = false;
    private static boolean Unix = false;
    private static boolean Unknown = true;
    /**
     * Shared build strings that serialize appends only when non-null.
     */
    private static String BuildNumber;
    private static String BuildVersion;

    private String devicetype = null;
    /**
     * setUsb keeps this as "yes" or "no", but deserialize stores whatever text the input carries.
     */
    private String usb = "no";
    /**
     * serializeOS overwrites this from the flags each time it runs, replacing any value
     * deserialize stored.
     */
    private String os = "null";
    /**
     * Set once an os key is parsed, so deserialize skips the manufacturer-based fallback.
     */
    private boolean parsedOs = false;
    private static final String DELIMITER = "##";

    private String manufacturer;
    private String model;
    private String product;

    /**
     * Runs serializeOS into a discarded buffer only so os is set from the current shared flags.
     */
    private DeviceIdentification() {
        StringBuffer ret = new StringBuffer();
        serializeOS(ret);
    }

    /**
     * Returns shared state to its starting values: no build strings, every OS flag false and
     * Unknown true.
     */
    protected static void reset(){
        BuildNumber = null;
        BuildVersion = null;
        Android = false;
        iOS = false;
        Windows = false;
        tsWindows = false;
        Mac = false;
        Unix = false;
        Unknown = true;
    }

    /**
     * Resets shared state first so flags from an earlier device can't carry over; a null param
     * leaves the reset defaults in place.
     */
    public static DeviceIdentification newInstance(String param) {
    	reset();
        DeviceIdentification ret = new DeviceIdentification();
        ret.deserialize(param);
        return ret;
    }

    /**
     * Does not reset, so the new instance reports whatever OS flags and build strings are already
     * set.
     */
    public static DeviceIdentification newInstance() {
        return new DeviceIdentification();
    }

    private void serializeManufacter(StringBuffer sb, String manufacturer) {
        sb.append("manufacturer=");
        sb.append(manufacturer);
    }

    private void serializeModel(StringBuffer sb, String model) {
        sb.append("model=");
        sb.append(model);
    }

    private void serializeProduct(StringBuffer sb, String product) {
        sb.append("product=");
        sb.append(product);
    }

    private void serializeDeviceType(StringBuffer sb, String devicetype) {
        sb.append("devicetype=");
        sb.append(devicetype);
    }

    private void serializeUsb(StringBuffer sb, String usb) {
        sb.append("usb=");
        sb.append(usb);
    }

    // serialization order -> ts windows, windows, osx, ios, android, linux, other
    private void serializeOS(StringBuffer sb) {
        if (tsWindows) {
            os = PeigType.PT_TS_WINDOWS.getValue();
        } else if (Windows) {
            os = PeigType.PT_WINDOWS.getValue();
        } else if (Mac) {
            os = PeigType.PT_OSX.getValue();
        } else if (iOS) {
            os = PeigType.PT_IOS.getValue();
        } else if (Android) {
            os = PeigType.PT_ANDROID.getValue();
        } else if (Unix) {
            os = PeigType.PT_UNIX.getValue();
        } else {
            os = String.valueOf(PeigType.UNKNOWN.getValue());
        }
        // Writes no leading delimiter; serialize appends "##" before calling this.
        sb.append("os=")
                .append(os);
    }
    
    /**
     * Each present value gets its own leading delimiter, since this runs after the os entry.
     */
    private void serializeBuildVersionandNumber(StringBuffer sb) {
        if (BuildVersion != null) {
            sb.append(DELIMITER);
            sb.append("buildversion=" + BuildVersion);
        }
        if (BuildNumber != null) {
            sb.append(DELIMITER);
            sb.append("buildnumber=" + BuildNumber);
        }
    }

    /**
     * With devicetype and both build strings null, this gives
     * "manufacturer=apple##model=m##product=p##usb=no##os=" followed by the value of the first set
     * OS flag. A null manufacturer, model or product is written as the text "null".
     */
    private String serialize() {
        StringBuffer ret = new StringBuffer("");
        serializeManufacter(ret, manufacturer);
        ret.append(DELIMITER);
        serializeModel(ret, model);
        ret.append(DELIMITER);
        serializeProduct(ret, product);
        // devicetype is the only instance field left out when null.
        if (devicetype != null) {
            ret.append(DELIMITER);
            serializeDeviceType(ret, devicetype);
        }
        ret.append(DELIMITER);
        serializeUsb(ret, usb);
        ret.append(DELIMITER);
        serializeOS(ret);
        serializeBuildVersionandNumber(ret);
        return ret.toString();
    }

    /**
     * Unrecognized keys are ignored, and a key that appears twice keeps its last value.
     */
    private void deserialize(String serializedValue) {
        if (serializedValue == null) {
            return;
        }
        // Splits only on a whole "##" delimiter, the last two of a run of '#', so a '#' stays part
        // of a value.
        for (String token : serializedValue.split(DELIMITER + "(?!#)")) {
            int pos = token.indexOf('=');
            // pos > 0 skips tokens with no '=' or an empty key; the value is everything after the
            // first '=', so "model=a=b" gives "a=b".
            if (pos > 0) {
                String tname = token.substring(0, pos);
                String tvals = token.substring(pos + 1);
                if (tname.equals("manufacturer")) {
                    manufacturer = tvals;
                } else if (tname.equals("model")) {
                    model = tvals;
                } else if (tname.equals("product")) {
                    product = tvals;
                } else if (tname.equals("devicetype")) {
                    devicetype = tvals;
                } else if (tname.equals("usb")) {
                    usb = tvals;
                }  else if (tname.equals("buildversion")) {
                    // Build values go to the shared static fields, not to this instance.
                    setBuildVersion(tvals);
                } else if (tname.equals("buildnumber")) {
                    setBuildNumber(tvals);
                } else if (tname.equals("os")) {
                    os = tvals;
                    parsedOs = true;
                    setOSType(tvals);
                }
            }
        }
        // Without an os key, the OS is inferred from manufacturer and device type;
        // "manufacturer=apple##model=x" ends with iOS set.
        if (!parsedOs) {
            setOSTypeCompatible();
        }
    }

    /**
     * Exact, case-sensitive match against the PeigType values. Anything else only sets Unknown
     * true and leaves the other flags as they are, which after reset are all false.
     */
    private void setOSType(String param) {
        if (param.equals(PeigType.PT_WINDOWS.getValue())) {
            setWindows();
        } else if (param.equals(PeigType.PT_TS_WINDOWS.getValue())) {
            setTsWindows();
        } else if (param.equals(PeigType.PT_OSX.getValue())) {
            setMac();
        } else if (param.equals(PeigType.PT_IOS.getValue())) {
            setiOS();
        } else if (param.equals(PeigType.PT_ANDROID.getValue())) {
            setAndroid();
        } else if (param.equals(PeigType.PT_UNIX.getValue())) {
            setUnix();
        } else {
            setUnknown();
        }
    }

    /**
     * Case-insensitive checks in this order: manufacturer "Apple" selects iOS, and a null
     * manufacturer with devicetype "tablet" selects Android. When nothing matches, the flags stay
     * as they were.
     */
    private void setOSTypeCompatible() {
        if (manufacturer != null && manufacturer.equalsIgnoreCase(PeigType.PT_WINDOWS.getValue())) {
            setWindows();
        } else if (manufacturer != null && manufacturer.equalsIgnoreCase(PeigType.PT_TS_WINDOWS.getValue())) {
            setTsWindows();
        } else if (manufacturer != null && manufacturer.equalsIgnoreCase(PeigType.PT_OSX.getValue())) {
            setMac();
        } else if (manufacturer != null && manufacturer.equalsIgnoreCase("apple")) {
            setiOS();
        }  else if (manufacturer != null && manufacturer.equalsIgnoreCase("unknown")) {
            setUnknown();
        } else if (devicetype!= null && (devicetype.equalsIgnoreCase("phone") || devicetype.equalsIgnoreCase("tablet"))) {
            setAndroid();
        }
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getProduct() {
        return product;
    }

    public void setProduct(String product) {
        this.product = product;
    }

    public String getDevicetype() {
        return devicetype;
    }

    public void setDevicetype(String devicetype) {
        this.devicetype = devicetype;
    }

    public void setUsb(boolean usb) {
        if (usb) {
            this.usb = "yes";
        } else {
            this.usb = "no";
        }
    }

    /**
     * Case-insensitive, so "YES" from parsed input counts as true and any other text counts as
     * false.
     */
    public boolean isUsb() {
        return usb.equalsIgnoreCase("yes") ? true : false;
    }

    public String stringValue() {
        return serialize();
    }

    /**
     * Checks the flags in the same priority as serializeOS.
     */
    public com.dralenia.peig_core.enums.PeigType getOSType() {
        if (isTsWindows()) {
            return com.dralenia.peig_core.enums.PeigType.PT_TS_WINDOWS;
        } else if (isWindows()) {
            return com.dralenia.peig_core.enums.PeigType.PT_WINDOWS;
        } else if (isMac()) {
            return com.dralenia.peig_core.enums.PeigType.PT_OSX;
        } else if (isIOS()) {
            return com.dralenia.peig_core.enums.PeigType.PT_IOS;
        } else if (isAndroid()) {
            return com.dralenia.peig_core.enums.PeigType.PT_ANDROID;
        } else if (isUnix()) {
            return com.dralenia.peig_core.enums.PeigType.PT_UNIX;
        } else {
            return com.dralenia.peig_core.enums.PeigType.UNKNOWN;
        }
    }

    public boolean isWindows() {
        return Windows;
    }

    public boolean isTsWindows() {
        return tsWindows;
    }

    public boolean isMac() {
        return Mac;
    }

    public boolean isIOS() {
        return iOS;
    }

    public boolean isAndroid() {
        return Android;
    }

    public boolean isUnix() {
        return Unix;
    }

    /**
     * False after any static OS setter; true after reset or an unmatched os value.
     */
    public boolean isUnknown() {
        return Unknown;
    }

    /**
     * These instance methods call the static setters, so they change the OS seen by every
     * instance.
     */
    public void setOSWindows() {
        setWindows();
    }

    public void setOSTsWindows() {
        setTsWindows();
    }

    public void setOSMac() {
        setMac();
    }

    public void setOSiOS() {
        setiOS();
    }

    public void setOSAndroid() {
        setAndroid();
    }

    public void setOSUnix() {
        setUnix();
    }

    /**
     * Read from the shared static field, so every instance returns the same value.
     */
    public String getBuildNumber() {
        return BuildNumber;
    }

    public String getBuildVersion() {
        return BuildVersion;
    }
    
    /**
     * Clearing every flag first leaves exactly one OS flag true.
     */
    public static void setWindows() {
        unsetAll();
        Windows = true;
    }

    public static void setTsWindows() {
        unsetAll();
        tsWindows = true;
    }

    public static void setMac() {
        unsetAll();
        Mac = true;
    }

    public static void setiOS() {
        unsetAll();
        iOS = true;
    }

    public static void setAndroid() {
        unsetAll();
        Android = true;
    }

    public static void setUnix() {
        unsetAll();
        Unix = true;
    }

    private static void unsetUnknown() {
        Unknown = false;
    }

    private static void setUnknown() {
        Unknown = true;
    }
    
    private static void unsetAll() {
        Unknown = Windows = tsWindows = Mac = iOS = Android = Unix = false;
    }
    
    public static void setBuildVersion(String BuildVersion) {
        DeviceIdentification.BuildVersion = BuildVersion;
    }
    
    public static void setBuildNumber(String BuildNumber) {
        DeviceIdentification.BuildNumber = BuildNumber;
    }
}
