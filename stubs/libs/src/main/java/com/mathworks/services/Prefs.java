// Stand-in for the host program's class com.mathworks.services.Prefs: the user preferences,
// saved as prefs.properties in the folder named by the system property "prefdir" (else the
// working folder).
package com.mathworks.services;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;

public class Prefs {
    private static final Properties sPrefs = new Properties();

    public static void save() {
        File file = new File(System.getProperty("prefdir", "."), "prefs.properties");
        synchronized (sPrefs) {
            try (OutputStream out = new FileOutputStream(file)) {
                sPrefs.store(out, null);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
