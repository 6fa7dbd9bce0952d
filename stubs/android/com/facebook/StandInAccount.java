// Part of the Facebook SDK stand-in (not in the real SDK): reads the stand-in account from
// stubs/facebook-account.properties under the working directory, or from the file named by the
// system property facebook.account. It is read at each use, so a try may change it.
package com.facebook;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Properties;

public final class StandInAccount {
    private StandInAccount() {}

    public static Properties load() {
        String path = System.getProperty("facebook.account",
                new File(System.getProperty("user.dir"), "stubs/facebook-account.properties").getPath());
        Properties account = new Properties();
        try (Reader in = new InputStreamReader(new FileInputStream(path), "UTF-8")) {
            account.load(in);
        } catch (IOException e) {
            android.util.Log.w("FacebookStandIn", "No stand-in account at " + path + ": " + e);
        }
        return account;
    }
}
