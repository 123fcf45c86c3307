package com.calmebex.whatsnew;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

public class AssetReader {

    /**
     * Returns the whole asset as UTF-8 text, or null when it is missing or unreadable.
     */
    public static String readAsset(Context context, String name) {
        try (InputStream in = context.getAssets().open(name); Scanner scanner = new Scanner(in, "UTF-8")) {
            // The "\A" delimiter matches only at the start of input, so next() returns the whole
            // stream, and an empty asset gives "".
            return scanner.useDelimiter("\\A").hasNext() ? scanner.next() : "";
        } catch (IOException e) {
            return null;
        }
    }
}
