/*
 * Compile-time switches that pick how the native library is loaded and whether program signatures
 * are checked.
 */
package com.google.ccc.abuse.droidguard;

class Constants {
    static final boolean EXTRACT_NATIVE_LIBS = false;
    static final boolean VERIFY_PROGRAM_SIGNATURE = true;
}
