/*
 * Hex encoding and file MD5 helpers.
 */
package com.obrorix.empalink;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

class HashUtils {

    /**
     * Writes two lowercase hex digits per byte. Masking with 0xFF stops negative bytes from
     * sign-extending, so (byte) 0xA1 gives "a1".
     */
    static String toHexString(byte[] bytes) {
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            hex.append(String.format("%02x", b & 0xFF));
        }
        return hex.toString();
    }

    /**
     * Lowercase hex MD5 of the file's bytes, or null when the file cannot be read.
     */
    static String md5OfFile(String path) {
        // Reads in 8 KB blocks, so the whole file is never held in memory; the stream is closed on
        // every path.
        try (InputStream in = new FileInputStream(path)) {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                md5.update(buffer, 0, count);
            }
            return toHexString(md5.digest());
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return null;
    }
}
