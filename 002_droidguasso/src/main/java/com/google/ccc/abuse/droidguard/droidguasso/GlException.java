/*
 * Signals a failed EGL or OpenGL step; the two-argument form builds a message naming the call and
 * its error code.
 */
package com.google.ccc.abuse.droidguard.droidguasso;

/**
 * A simple exception class used by Droidguasso.
 */
public final class GlException extends Exception {

  public GlException(final Exception cause) {
    super(cause);
  }

  public GlException(final String why) {
    super(why);
  }
  public GlException(final String fromWhat, int errorCode) {
    super(fromWhat + " failed with error " + errorCode + ".");
  }
}
