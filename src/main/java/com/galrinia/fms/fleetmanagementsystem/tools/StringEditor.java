package com.galrinia.fms.fleetmanagementsystem.tools;

import android.content.Context;
import android.util.Base64;
import android.widget.Toast;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class StringEditor {

    private static final String PHP_MESSAGE = "phpMessage:";
    /**
     * Each row holds the umlaut, its ASCII spelling and its HTML entity, in that order.
     */
    private static final String[][] UMLAUTS = {{"ä", "ae", "&auml;"}, {"ö", "oe", "&ouml;"}, {"ü", "ue", "&uuml;"},
            {"Ä", "Ae", "&Auml;"}, {"Ö", "Oe", "&Ouml;"}, {"Ü", "Ue", "&Uuml;"}, {"ß", "ss", "&szlig;"}};
    // Key of the offline files (pos.xml, vehicle.xml)
    private static final SecretKeySpec FILE_KEY = new SecretKeySpec(md5("FleetManagementSystem offline file").getBytes(Charset.forName("US-ASCII")), 0, 16, "AES");

    /**
     * md5() --> lower-case hex MD5 of the string, as Register.md5 gives it.
     */
    public static final String md5(final String s) {
        try {
            // getBytes() uses the default charset, which is UTF-8 on Android. Non-ASCII input
            // therefore hashes as its UTF-8 bytes.
            byte[] messageDigest = MessageDigest.getInstance("MD5").digest(s.getBytes());
            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                // "%02x" keeps leading zeros, so a byte 0x0a becomes "0a" and the result is always
                // 32 characters.
                hexString.append(String.format("%02x", aMessageDigest));
            }
            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * getWithUmlaut() --> Turns the html forms of umlauts (&auml; ...) back into umlauts.
     */
    public String getWithUmlaut(String text) {
        for (String[] umlaut : UMLAUTS) {
            // Only entities listed in UMLAUTS are replaced. Any other HTML entity stays as it is.
            text = text.replace(umlaut[2], umlaut[0]);
        }
        return text;
    }

    /**
     * getWithoutUmlaut() --> Writes umlauts as ae, oe, ue and ss, as the server hashes them.
     */
    public String getWithoutUmlaut(String text) {
        for (String[] umlaut : UMLAUTS) {
            text = text.replace(umlaut[0], umlaut[1]);
        }
        return text;
    }

    /**
     * encryption() --> Encrypts the content of an offline file, decryption() reverses it.
     */
    public String encryption(String content) throws Exception {
        // FILE_KEY is the first 16 ASCII characters of a hex MD5, which makes a 128-bit AES key.
        // ECB gives the same output for the same content, and files written with this key can only
        // be read with it.
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, FILE_KEY);
        // NO_WRAP keeps the Base64 text on one line.
        return Base64.encodeToString(cipher.doFinal(content.getBytes("UTF-8")), Base64.NO_WRAP);
    }

    public String decryption(String content) throws Exception {
        // Blank content returns "" rather than failing in the cipher. Trimming also drops a
        // trailing newline from the file.
        if (content.trim().isEmpty()) {
            return "";
        }
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, FILE_KEY);
        return new String(cipher.doFinal(Base64.decode(content.trim(), Base64.NO_WRAP)), "UTF-8");
    }

    /**
     * getPhpMessage() --> Shows and returns the message of a server reply ("phpMessage: ...").
     */
    public String getPhpMessage(String reply, Context context) {
        // Takes the text after the first marker, trimmed. For example, "x phpMessage: Name taken"
        // gives "Name taken"; without the marker the whole reply is kept. The toast means this
        // must be called on the main thread.
        String message = reply.contains(PHP_MESSAGE) ? reply.substring(reply.indexOf(PHP_MESSAGE) + PHP_MESSAGE.length()).trim() : reply;
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        return message;
    }
}
