package com.galrinia.fms.fleetmanagementsystem.tools;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class TextfileHandling {

    /**
     * readFromFile() --> The whole content of the file at the path, "" when it is absent.
     */
    public String readFromFile(Context context, String path) {
        try {
            return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
    }
}
