// Stand-in for the host program's class com.mathworks.util.PlatformInfo: the platform and the
// Java vendor, read from the system properties "os.name" and "java.vendor".
package com.mathworks.util;

public class PlatformInfo {
    // Codes by prefix; 0 when none matches.
    private static final String[] PLATFORMS = { "Windows", "Mac", "Linux", "SunOS" };
    private static final int[] PLATFORM_CODES = { 1, 2, 3, 3 };
    private static final String[] VENDORS = { "Oracle", "Sun", "IBM", "Apple" };
    private static final int[] VENDOR_CODES = { 1, 1, 2, 3 };

    private static int code(String value, String[] names, int[] codes) {
        for (int i = 0; i < names.length; i++) {
            if (value.startsWith(names[i])) {
                return codes[i];
            }
        }
        return 0;
    }

    public static int getPlatform() {
        return code(System.getProperty("os.name", ""), PLATFORMS, PLATFORM_CODES);
    }

    public static int getVendor() {
        return code(System.getProperty("java.vendor", ""), VENDORS, VENDOR_CODES);
    }

    public static boolean isWindows() {
        return getPlatform() == 1;
    }

    public static boolean isMacintosh() {
        return getPlatform() == 2;
    }

    public static boolean isXWindows() {
        return getPlatform() == 3;
    }
}
