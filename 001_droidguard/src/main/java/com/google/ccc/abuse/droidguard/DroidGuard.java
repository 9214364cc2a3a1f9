/*
 * Wraps a native virtual machine that runs a byte program. A constructor collects the context,
 * flow name, program and optional extras; init() turns them into a native handle, ss() passes
 * flattened string arguments to it, and close() releases it, while run() does these three steps in
 * order. The handle is guarded by the instance lock, and 0 means no VM is open. Separately, g() or
 * l() fill a Droidguasso object that h(), i() and j() read, and wb/rb and wd/rd only store and
 * return two opaque objects. The native library is loaded once, in the static block, before any
 * native method can be reached.
 */
package com.google.ccc.abuse.droidguard;

import android.content.Context;
import android.os.Build.VERSION;
import android.os.Build.VERSION_CODES;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.util.Base64;
import android.util.Log;

import com.google.ccc.abuse.droidguard.droidguasso.Droidguasso;
import com.google.ccc.abuse.droidguard.droidguasso.GpuDriverFingerprint;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Map;

public class DroidGuard {
    /**
     * Prefix removed from a resource URL's file part to get a filesystem path;
     * loadDroidGuardLibrary rejects URLs without it.
     */
    private final static String FILE_URL_SCHEME = "file:";
    /**
     * Base64 X.509 public key tried first when the app-side constructor verifies the program
     * signature.
     */
    private static final String PROGRAM_PUB_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAxW77dCKJ8mhEIfXXdeidi7/7LMNM/fzwI+wj1Ed8xIKgTYWCnekRko3JxQb4Cv/gEL5hEA8e9lFs3V67VUL6hCo1FxysXj7Q8n3Kp7hARDkbiZ0mdk8bSanqrPAXTPx6pEL2ZOzfFCHEtJdhz5Ozp2C4XTKF1SBv/YbpsqSUJwdhG7ZPGjyCMRloMww6ITpGdVQ8lChklkCek0WPbz2UrY5RC1qIJKmmcB6KNxxE776Dn6QoYbhN5jPeVBp7lDD3UxjfVzTxKKDAome6fUVBop3dpcLM6rq3+nNT2YArgqTD1qtsVM9vHlcLaAYaPg82vtIN80iDUseMlVHgK+nf6wIDAQAB";
    /**
     * Second key, tried only when verification under the first key returns false.
     */
    private static final String PROGRAM_PUB_KEY_DEV = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAmIhlzXHhMQbvVw2a6Z0VLPhFZyHIHfY94OUTTixHsCxFQw8W/KVwquVppnO+qXn4PZX0S5a21Q9jP7zm9jWF6AweIZtc3Fyw9pdppyNzfHZaC/6jHhhgpMEsXnJcse5SnHe0DZw/VOr6/snBw9O6utIvDaNEt2miQMCXCp/3oZauJTstuvjYNKE+EAO/OY6uwCCMcr3U6ofNwbfz/W13AF849PSHMu+ypIDHzr5vG+9e4+WLbXCOKJr0SN4+toZFUDF9FmSSGOhTapjT6Brn+9gO8ySTu6385jF7n901e3OyFVJtMLrsr1ZjvTUbm7mgq3GYuF2mm2ZDlD8o7Tf/aQIDAQAB";
    static {
        // Checked exceptions from extraction are wrapped in RuntimeException, while errors from
        // System.loadLibrary are not caught and propagate as they are; either way class
        // initialization fails.
        try {
            if (Constants.EXTRACT_NATIVE_LIBS) {
                loadDroidGuardLibrary();
            } else {
                System.loadLibrary("droidguard");
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
    private final Context context;
    private final String flowName;
    private final ParcelFileDescriptor loggingFileDescriptor;
    private final byte[] program;
    /**
     * Passed unchanged to initNative; the app-side constructor sets a new plain Object here.
     */
    private final Object runtimeApi;
    private Droidguasso droidguasso;
    /**
     * Set from the start bundle by the app-side constructor and cleared by close() through
     * wb(null).
     */
    private Object appSideVmStartArguments;
    /**
     * Only stored by wd() and returned by rd(); nothing else here reads it.
     */
    private Object crossRunSharedData;
    private Bundle extras;
    /**
     * Read and written only inside synchronized (this) blocks, in init, close, dump and ss.
     */
    private long nativeVmHandle;
    /**
     * True only when the Parcelable constructor built the object; forwarded to initNative.
     */
    private final boolean runningInAppSide;

    /**
     * init() treats a returned 0 as failure.
     */
    private native long initNative(Context context, String flowName, byte[] program, Object runtimeApi, Bundle extras, int loggingFd, boolean runningInAppSide);

    private static native byte[] dumpNative(long handle);

    /**
     * Both callers here pass an empty array.
     */
    private static native void closeNative(long handle, String[] args);

    /**
     * args holds alternating keys and values built by mapToArray.
     */
    private static native byte[] ssNative(long handle, String[] args);

    public static native void entryHelperNative(long handle);


    /**
     * Returns whether signature is a valid SHA256withRSA signature of message under the Base64
     * key. Any GeneralSecurityException, such as a malformed key or signature, is rethrown as
     * RuntimeException instead of being returned as false.
     */
    protected boolean verify(String publicKeyBase64, byte[] message, byte[] signature) throws RuntimeException {
        try {
            KeyFactory keyFactory = getKeyFactory();
            // getKeyFactory yields null only when both of its lookups threw.
            if (keyFactory == null) {
                throw new RuntimeException("Failed to get key factory object.");
            }
            // The key is an X.509 SubjectPublicKeyInfo.
            X509EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(Base64.decode(publicKeyBase64, Base64.DEFAULT));
            Signature sig = getSignature();
            if (sig == null) {
                throw new RuntimeException("Failed to get signature object.");
            }
            sig.initVerify(keyFactory.generatePublic(publicKeySpec));
            sig.update(message);
            return sig.verify(signature);
        } catch (GeneralSecurityException e) {
            throw new RuntimeException("Failed to verify signature.", e);
        }
    }

    public DroidGuard(Context context, String flowName, byte[] program) {
        this(context, flowName, program, null);
    }

    public DroidGuard(Context context, String flowName, byte[] program, Object runtimeApi) {
        this(context, flowName, program, runtimeApi, null);
    }

    /**
     * Service-side constructor: runningInAppSide is false and no signature is checked. extras may
     * carry a ParcelFileDescriptor under "fd" for logging; null extras mean no logging descriptor.
     */
    public DroidGuard(Context context, String flowName, byte[] program, Object runtimeApi, Bundle extras) {
        this.context = context;
        this.flowName = flowName;
        this.program = program;
        this.runtimeApi = runtimeApi;
        this.droidguasso = null;
        this.appSideVmStartArguments = null;
        this.runningInAppSide = false;
        this.extras = extras;
        this.loggingFileDescriptor = extras != null ? extras.getParcelable("fd") : null;
    }

    /**
     * App-side constructor. extras must be a non-null Bundle, or the cast or first lookup throws.
     * It holds the program, its signature, the flow name and an optional logging descriptor under
     * the keys of AppSideVmStartArgumentsKeys.
     */
    public DroidGuard(Context context, Parcelable extras) throws RuntimeException {
        Bundle bundle = (Bundle) extras;
        byte[] programSignature = bundle.getByteArray(AppSideVmStartArgumentsKeys.PROGRAM_SIGNATURE);
        byte[] program = bundle.getByteArray(AppSideVmStartArgumentsKeys.PROGRAM);
        ParcelFileDescriptor fd = bundle.getParcelable(AppSideVmStartArgumentsKeys.LOGGING_FILE_DESCRIPTOR);
        // The program must be signed with either the release or the dev key
        if (Constants.VERIFY_PROGRAM_SIGNATURE && !verify(PROGRAM_PUB_KEY, program, programSignature) && !verify(PROGRAM_PUB_KEY_DEV, program, programSignature)) {
            throw new RuntimeException("Failed to verify bytecode.");
        } else {
            this.context = context;
            this.flowName = bundle.getString(AppSideVmStartArgumentsKeys.FLOW_NAME);
            this.program = program;
            this.runtimeApi = new Object();
            this.droidguasso = null;
            this.appSideVmStartArguments = extras;
            this.runningInAppSide = true;
            // On the app side initNative receives no extras bundle.
            this.extras = null;
            this.loggingFileDescriptor = fd;
        }
    }

    /**
     * The boolean is ignored, so this behaves like the five-argument constructor with null extras.
     */
    public DroidGuard(Context context, String flowName, byte[] program, Object runtimeApi, boolean unusedFlag) {
        this(context, flowName, program, runtimeApi, null);
    }

    public DroidGuard(Context context, String flowName, byte[] program, Object runtimeApi, boolean unusedFlag, Bundle bundle) {
        this(context, flowName, program, runtimeApi, bundle);
    }

    /**
     * Errors from closing are swallowed so that close() still goes on to wb(null).
     */
    private void closeLoggingFd() {
        if (this.loggingFileDescriptor != null) {
            try {
                this.loggingFileDescriptor.close();
            } catch (Throwable e) {
            }
        }
    }

    public void close() {
        synchronized (this) {
            // Resetting the handle to 0 makes repeated close() calls harmless; the logging
            // descriptor is closed even when no VM was open.
            if (this.nativeVmHandle != 0) {
                closeNative(this.nativeVmHandle, new String[0]);
                this.nativeVmHandle = 0;
            }
            closeLoggingFd();
            // Also drops the app-side start arguments, so rb() returns null afterwards.
            wb(null);
        }
    }

    /**
     * Returns null when no VM is open; otherwise returns what dumpNative produces for the current
     * handle.
     */
    public byte[] dump() {
        synchronized (this) {
            if (this.nativeVmHandle == 0) {
                return null;
            }
            return dumpNative(this.nativeVmHandle);
        }
    }

    /**
     * Any length other than 12, or an Exception during construction or rendering, leaves
     * droidguasso null. h(), i() and j() then return null or 0.
     */
    public void g(float[] matrix) {
        Log.d("DroidGuard", "method g() called");
        if (matrix.length != 12) {
            this.droidguasso = null;
            return;
        }
        try {
            this.droidguasso = new Droidguasso();
            // The class lock serializes rendering across every instance, while the VM methods lock
            // only their own instance.
            synchronized (DroidGuard.class) {
                this.droidguasso.render(matrix);
            }
        } catch (Exception e) {
            this.droidguasso = null;
        }
    }

    public String h() {
        if (this.droidguasso == null) {
            return null;
        }
        return this.droidguasso.getGpu();
    }

    /**
     * Returns 0 when g() has produced no result.
     */
    public long i() {
        if (this.droidguasso == null) {
            return 0L;
        }
        return this.droidguasso.getHash1();
    }

    /**
     * Returns 0 when g() has produced no result.
     */
    public long j() {
        if (this.droidguasso == null) {
            return 0L;
        }
        return this.droidguasso.getHash2();
    }

    public String k() {
        return GpuDriverFingerprint.getDriverFingerprint();
    }

    // Turns 12 little-endian ints into floats in [0, 1] and renders them
    public void l(byte[] bytes) {
        float[] floats = new float[12];
        // At least 48 bytes are needed, and bytes after the first 48 are ignored; null or shorter
        // input clears droidguasso instead.
        if (bytes == null || bytes.length < floats.length * Integer.BYTES) {
            this.droidguasso = null;
            return;
        }
        ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < floats.length; i++) {
            int value = buffer.getInt();
            // Negative values are mirrored, so -1073741824 becomes 1073741824 and maps to about
            // 0.5. Integer.MIN_VALUE has no positive counterpart, Math.abs returns it unchanged,
            // and the abs < 0 check turns it into 0.
            if (value < 0) {
                int abs = Math.abs(value);
                if (abs < 0) {
                    abs = 0;
                }
                value = abs;
            }
            floats[i] = (float) value / Integer.MAX_VALUE;
        }
        g(floats);
    }

    /**
     * Any open VM is closed before a new one is created from the constructor's state. A 0 from
     * initNative is stored and reported as false, after which ss() and dump() return null.
     */
    public boolean init() {
        synchronized (this) {
            if (this.nativeVmHandle != 0) {
                closeNative(this.nativeVmHandle, new String[0]);
            }
            this.nativeVmHandle = initNative(this.context, this.flowName, this.program, this.runtimeApi, this.extras, getLoggingFd(), this.runningInAppSide);
            return this.nativeVmHandle != 0;
        }
    }

    public Object rb() {
        return this.appSideVmStartArguments;
    }

    public Object rd() {
        return this.crossRunSharedData;
    }

    /**
     * If init() fails, ss() returns null and close() still runs, closing the logging descriptor
     * and clearing the start arguments.
     */
    public byte[] run(Map<String, String> argv) {
        init();
        byte[] result = ss(argv);
        close();
        return result;
    }

    /**
     * A null argv reaches the VM as an empty array. The method returns null when no VM is open.
     */
    public byte[] ss(Map<String, String> argv) {
        synchronized (this) {
            if (this.nativeVmHandle != 0) {
                return ssNative(this.nativeVmHandle, mapToArray(argv));
            }
            return null;
        }
    }

    public void wb(Object appSideVmStartArguments) {
        this.appSideVmStartArguments = appSideVmStartArguments;
    }

    public void wd(Object crossRunSharedData) {
        this.crossRunSharedData = crossRunSharedData;
    }

    private int getLoggingFd() {
        // Passes 0 instead when there is no descriptor or the SDK level is below HONEYCOMB_MR1.
        if (VERSION.SDK_INT >= VERSION_CODES.HONEYCOMB_MR1 && this.loggingFileDescriptor != null) {
            return this.loggingFileDescriptor.getFd();
        }
        return 0;
    }

    /**
     * Uses the first line of /library.txt as the library base name and falls back to "droidguard"
     * when that resource is absent. For an empty resource, readLine returns null.
     */
    private static String getLibraryName() throws Exception {
        InputStream libraryNameStream = DroidGuard.class.getResourceAsStream("/library.txt");
        if (libraryNameStream == null) {
            return "droidguard";
        }
        try {
            return new BufferedReader(new InputStreamReader(libraryNameStream)).readLine();
        } finally {
            libraryNameStream.close();
        }
    }

    // Loads the library straight from the archive where possible, otherwise extracts it next to the archive first
    private static void loadDroidGuardLibrary() throws Exception {
        String libraryOutputPath;
        String libraryNameWithoutExt = getLibraryName();
        String libraryName = "lib" + libraryNameWithoutExt + ".so";
        // getResource returns null when no such resource exists, and the next line then throws
        // NullPointerException.
        URL libraryUrl = DroidGuard.class.getClassLoader().getResource(libraryName);
        // A library inside an archive has a URL such as jar:file:/path/app.apk!/libx.so, whose
        // file part starts with "file:".
        String fileUrl = libraryUrl.getFile();
        if (fileUrl.startsWith(FILE_URL_SCHEME)) {
            String jarFilePath = fileUrl.substring(FILE_URL_SCHEME.length());
            try {
                // From SDK M the library is loaded directly from its path inside the archive; any
                // Error falls through to extraction.
                if (VERSION.SDK_INT >= VERSION_CODES.M) {
                    // Any Error thrown here is caught below, and the code falls through to
                    // extraction.
                    System.load(jarFilePath);
                    return;
                }
            } catch (Error e) {
            }
            // Splits at the first "!/" to get the archive path, so /data/app/x/base.apk gives the
            // directory /data/app/x, where the library is written.
            String outputDirectory = new File(jarFilePath.split("!/", 2)[0]).getParent();
            libraryOutputPath = outputDirectory + "/" + libraryName;
            // An existing file is loaded as it is, without comparing its contents to the packaged
            // library.
            if (!new File(libraryOutputPath).exists()) {
                OutputStream libraryOutputStream = new FileOutputStream(libraryOutputPath);
                try {
                    InputStream libraryInputStream = libraryUrl.openStream();
                    try {
                        // Copies in 10240-byte chunks until read returns -1.
                        byte[] buffer = new byte[10240];
                        while (true) {
                            int n = libraryInputStream.read(buffer);
                            if (n == -1) {
                                break;
                            }
                            libraryOutputStream.write(buffer, 0, n);
                        }
                    } finally {
                        libraryInputStream.close();

                    }
                } finally {
                    libraryOutputStream.close();
                }
            }
            System.load(libraryOutputPath);
            return;
        }
        // The static block never reaches this path, because EXTRACT_NATIVE_LIBS is false.
        throw new Exception("Bad resource URL: " + fileUrl);
    }

    /**
     * Looks up RSA up to twice and returns null only if both attempts throw
     * NoSuchAlgorithmException.
     */
    private static KeyFactory getKeyFactory() {
        KeyFactory keyFactory = null;
        int i = 0;
        while (i < 2) {
            try {
                keyFactory = KeyFactory.getInstance("RSA");
                if (keyFactory != null) {
                    break;
                }
            } catch (NoSuchAlgorithmException e) {
            }
            i++;
        }
        return keyFactory;
    }

    /**
     * Looks up SHA256withRSA up to twice and returns null only if both attempts throw
     * NoSuchAlgorithmException.
     */
    private static Signature getSignature() {
        Signature signature = null;
        int i = 0;
        while (i < 2) {
            try {
                signature = Signature.getInstance("SHA256withRSA");
                if (signature != null) {
                    break;
                }
            } catch (NoSuchAlgorithmException e) {
            }
            i++;
        }
        return signature;
    }

    // Flattens the map into alternating key/value entries
    private static String[] mapToArray(Map<String, String> map) {
        if (map == null) {
            return new String[0];
        }
        // A map {a=1, b=2} gives [a, 1, b, 2] in the map's iteration order; the array is always
        // twice the map size.
        String[] array = new String[(map.size() * 2)];
        int i = 0;
        for (Map.Entry<String, String> entry : map.entrySet()) {
            array[i] = entry.getKey();
            array[i + 1] = entry.getValue();
            i += 2;
        }
        return array;
    }

    /**
     * Bundle keys read by the app-side constructor.
     */
    private static class AppSideVmStartArgumentsKeys {
        public final static String FLOW_NAME = "d";
        public final static String LOGGING_FILE_DESCRIPTOR = "g";
        public final static String PROGRAM = "b";
        public final static String PROGRAM_SIGNATURE = "c";
    }
}
