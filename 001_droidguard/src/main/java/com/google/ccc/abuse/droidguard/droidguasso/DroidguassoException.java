package com.google.ccc.abuse.droidguard.droidguasso;

/** An exception class for handling problems that happen during the Droidguasso generation. */
public class DroidguassoException extends Exception {

  public DroidguassoException(Exception e) {
    super(e);
  }

  /**
   * @param preDetail Part of the exception detail that comes before the error code.
   */
  public DroidguassoException(String preDetail) {
    super(preDetail);
  }

  /**
   * @param preDetail Part of the exception detail that comes before the error code.
   * @param errCode The OpenGL ES error code
   */
  public DroidguassoException(String preDetail, int errCode) {
    // For example, ("glClear", 5) gives the message "glClear failed with error 5.".
    super(preDetail + " failed with error " + errCode + ".");
  }
}
