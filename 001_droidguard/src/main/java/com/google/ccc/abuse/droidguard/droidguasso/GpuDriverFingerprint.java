/*
 * Builds one lowercase hex SHA-1 fingerprint of the EGL driver libraries on the device.
 * appendGlDriverInfoFromFolder turns each ".so" file in the vendor and system EGL folders into a
 * "name/size/samplehash" entry, where the sample hash covers at most the first 1024 bytes.
 * getDriverFingerprint sorts these entries, appends the sample hash of egl.cfg, and hashes the
 * list's string form. A missing digest, or a file or folder that cannot be read, gives an empty
 * string or no entry rather than an exception.
 */
package com.google.ccc.abuse.droidguard.droidguasso;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GpuDriverFingerprint {

  private static final String SHA1 = "SHA-1";
  private static final int CONTENT_SAMPLE_SIZE = 1024;
  private static final String SLASH = "/";

  private static final String VENDOR_FOLDER = "/vendor/lib/egl";
  private static final String SYSTEM_FOLDER = "/system/lib/egl";
  private static final String EGL_CFG_FILE_NAME = "/system/lib/egl/egl.cfg";

  /**
   * Lookup table indexed by a nibble value from 0 to 15.
   */
  private static final char[] HEX_LOWERCASE = { 
    '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
  };

  

  /**
   * Tries the provider lookup at most twice and returns the first non-null digest; null comes back
   * only when both tries fail, so callers must check for it.
   */
  private static MessageDigest getMessageDigest(String algorithm) {
    MessageDigest md = null;

    for (int i = 0; i < 2; i++) {
      try {
        md = MessageDigest.getInstance(algorithm);
      } catch (NoSuchAlgorithmException exc) {
        continue;
      }

      if (md == null) {
        continue;
      } else {
        return md;
      }
    }

    return null;
  }

  /**
   * Each byte becomes two characters, high nibble first; masking with 0xf0 before the unsigned
   * shift keeps negative bytes in range, so -1 (0xff) gives "ff" and 0x0a gives "0a". An empty
   * array gives "".
   */
  private static String bytesToStringLowercase(byte[] bytes) {
    int byteslen = bytes.length;
    StringBuilder builder = new StringBuilder(byteslen * 2);
    for (int i = 0; i < byteslen; i++) {
      builder.append(HEX_LOWERCASE[(bytes[i] & 0xf0) >>> 4]);
      builder.append(HEX_LOWERCASE[bytes[i] & 0x0f]);
    }
    return builder.toString();
  }

  /**
   * Returns "" when no digest is available, so the caller gets a string either way.
   */
  private static String getContentHashOrEmptyString(byte[] content, String hashingAlgorithm) {
    MessageDigest messageDigest = getMessageDigest(hashingAlgorithm);
    if (messageDigest == null) return "";
    return bytesToStringLowercase(messageDigest.digest(content));
  }

  

  private static void appendGlDriverInfoFromFolder(String folder, List<String> info) {
    File f = new File(folder);
    if (!f.isDirectory()) {
      return;
    }

    File[] files = f.listFiles(new FilenameFilter() {
      @Override
      public boolean accept(File dir, String filename) {
        // Only names ending exactly in ".so" are kept; the match is case-sensitive.
        return filename.endsWith(".so");
      }
    });
    // A folder that cannot be listed, for example when access is denied, adds no entries.
    if (files == null) {
      return;
    }

    for (File so : files) {
      String filename = so.getName();
      long filesize = so.length();
      String fileSampleHash = getFileContentSampleHashOrEmptyString(so,
          CONTENT_SAMPLE_SIZE, SHA1);

      // Capacity covers the name, two separators, 20 characters for any long in decimal and the
      // hash, giving entries such as "name/12345/" followed by 40 hex digits, or nothing after the
      // slash when hashing failed.
      StringBuilder infoBuilder = new StringBuilder(filename.length() + 2 + 20 + fileSampleHash.length());
      infoBuilder.append(filename);
      infoBuilder.append(SLASH);
      infoBuilder.append(filesize);
      infoBuilder.append(SLASH);
      infoBuilder.append(fileSampleHash);
      info.add(infoBuilder.toString());
    }
  }

  public static String getDriverFingerprint() {
    List<String> info = new ArrayList<String>();

    appendGlDriverInfoFromFolder(VENDOR_FOLDER, info);
    appendGlDriverInfoFromFolder(SYSTEM_FOLDER, info);

    // Sorting makes the result independent of listFiles order; the egl.cfg hash is appended after
    // sorting so it always stays last.
    Collections.sort(info); 

    info.add(getFileContentSampleHashOrEmptyString(new File(EGL_CFG_FILE_NAME),
        CONTENT_SAMPLE_SIZE,
        SHA1));

    // List.toString gives "[a, b, c]", and those bytes are hashed; an unreadable egl.cfg still
    // adds an empty last element, as in "[a, ]".
    return getContentHashOrEmptyString(info.toString().getBytes(), SHA1);
  }

  /**
   * Hashes at most contentSampleSize bytes: a 300-byte file gives a 300-byte buffer, a 5000-byte
   * file gives 1024. An empty file hashes empty input, and any exception, such as a missing file,
   * yields "".
   */
  private static String getFileContentSampleHashOrEmptyString(File file, int contentSampleSize,
      String hashingAlgorithm) {
    String hash = "";
    FileInputStream is = null;
    try {
      is = new FileInputStream(file);
      // The cast cannot overflow because the minimum is bounded by an int.
      byte[] content = new byte[(int) Math.min(contentSampleSize, file.length())];
      is.read(content);
      hash = getContentHashOrEmptyString(content, hashingAlgorithm);
    } catch (Exception exc) {
      hash = "";
    } finally {
      if (is != null) {
        try {
          is.close();
        } catch (IOException e) {
          // A failed close does not affect the computed hash.
        }
      }
    }
    return hash;
  }
}
