/*
 * Exports and imports a fixed set of integer and boolean preferences as one text string. serialize
 * reads each registered key from the app's private SharedPreferences, joins "key:value" pairs with
 * underscores, gzip-compresses the text, Base64-encodes it and wraps it in square brackets.
 * deserialize reverses those steps and writes back only keys found in the two sets built by the
 * constructor, which are the shared state both directions rely on.
 */
package com.syberio.fireborderlighting;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class PVI_SettingsSerializer {
    private static final String COMMON_PREFIX = "com.example.borderlight.";

    private Context context;
    private SharedPreferences prefs;

    /**
     * HashSet iteration order is unspecified, so exported pair order can vary; import looks keys
     * up by name and does not depend on it.
     */
    private Set<String> ints;
    private Set<String> booleans;

    public PVI_SettingsSerializer(Context context) {
        this.booleans = new HashSet<>();
        this.ints = new HashSet<>();
        this.context = context;
        prefs = context.getSharedPreferences(
                "com.syberio.fireborderlighting",
                Context.MODE_PRIVATE
        );

        ints.add("bordersize");
        ints.add("bordersizelockscreen");
        ints.add("cyclespeed");
        ints.add("imagedesaturationlocked");
        ints.add("imagedesaturationunlocked");
        ints.add("imagevisibilitylocked");
        ints.add("imagevisibilityunlocked");
        ints.add("notchfullnessbottom");
        ints.add("notchwidth");
        ints.add("notchheight");
        ints.add("notchradiusbottom");
        ints.add("notchradiustop");
        ints.add("radiustop");
        ints.add("radiusbottom");

        booleans.add("enablenotch");
        booleans.add("enableimage");
    }

    public String serialize() {
        return encode(serializeUnencoded());
    }

    public boolean deserialize(String encoded) {
        try {
            // Any failure here or below (bad Base64, bad gzip, a pair without ':', a non-numeric
            // int) jumps to the catch before apply, so no setting from a faulty string is written.
            String[] data = decode(encoded).split("_");
            SharedPreferences.Editor prefsEditor = prefs.edit();

            for(String item : data) {
                String[] pair = item.split(":");

                if (ints.contains(pair[0])) {
                    prefsEditor.putInt(pair[0], Integer.parseInt(pair[1]));

                } else if (booleans.contains(pair[0])) {
                    // Any text other than "0" counts as true, so "1" and "yes" both enable.
                    boolean value = !pair[1].equals("0");
                    // The skip happens for both true and false, leaving the stored flag unchanged
                    // when no image exists.
                    if (pair[0].equals("enableimage")) {
                        PVI_ImageProvider imgProvider = new PVI_ImageProvider();
                        if (!imgProvider.hasImage(this.context))
                            continue; // do not allow enabling images without file
                    }

                    prefsEditor.putBoolean(pair[0], value);
                }
            }

            // All puts are committed together in one asynchronous write.
            prefsEditor.apply();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private String serializeUnencoded() {
        StringBuilder result = new StringBuilder();
        // The flag keeps a leading underscore off the first int pair, giving e.g.
        // "bordersize:12_radiustop:8".
        boolean first = true;
        for (String s : ints) {
            if (!first)
                result.append('_');
            first = false;

            result.append(serializeInt(s));
        }

        for (String s : booleans) {
            // Booleans always take a separator because the int set is never empty.
            result.append('_');
            result.append(serializeBoolean(s));
        }

        return result.toString();
    }

    private String encode(String str) {
        try {
            ByteArrayOutputStream os = new ByteArrayOutputStream(str.length());
            GZIPOutputStream gos = new GZIPOutputStream(os);
            gos.write(str.getBytes());
            // Closing the gzip stream first writes its trailer; reading the buffer before this
            // would yield truncated data.
            gos.close();
            byte[] compressed = os.toByteArray();
            os.close();

            // NO_WRAP keeps the Base64 on one line with no newlines.
            return "[" + new String(Base64.encode(compressed, Base64.NO_WRAP)) + "]";
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    private String decode(String str) throws IOException {
        try {
            ByteArrayInputStream is = new ByteArrayInputStream(
                    Base64.decode(str.substring(1, str.length() - 1), Base64.NO_WRAP));
            GZIPInputStream gis = new GZIPInputStream(is);
            StringBuilder string = new StringBuilder();
            byte[] data = new byte[32];
            int bytesRead;
            while ((bytesRead = gis.read(data)) != -1) {
                string.append(new String(data, 0, bytesRead));
            }
            gis.close();
            is.close();

            return string.toString();
        } catch (Exception e) {
            // Wrapping every exception, including runtime ones from Base64, lets callers handle
            // one checked type.
            throw new IOException(e);
        }
    }

    /**
     * A key never saved is exported as 0, and as "0" by the boolean variant.
     */
    private String serializeInt(String key) {
        return key.replace(COMMON_PREFIX, "")
                + ":" + Integer.toString(prefs.getInt(key, 0));
    }

    private String serializeBoolean(String key) {
        return key.replace(COMMON_PREFIX, "")
                + ":" + (prefs.getBoolean(key, false) ? "1" : "0");
    }
}
