/*
 * Reads a whole file, given by its path, as UTF-8 text into one string.
 */
package com.galrinia.fms.fleetmanagementsystem.tools;

import android.content.Context;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class TextfileHandling {

    /**
     * readFromFile() --> The whole content of the file at the path, "" when it is absent.
     */
    public String readFromFile(Context context, String path) {
        StringBuilder content = new StringBuilder();
        try {
            InputStreamReader reader = new InputStreamReader(new FileInputStream(path), "UTF-8");
            char[] buffer = new char[1024];
            int read;
            // Reads in chunks of 1024 chars and appends only the count actually read, so the last
            // short chunk adds no stale buffer content.
            while ((read = reader.read(buffer)) != -1) {
                content.append(buffer, 0, read);
            }
            reader.close();
        } catch (IOException e) {
            return "";
        }
        return content.toString();
    }
}
