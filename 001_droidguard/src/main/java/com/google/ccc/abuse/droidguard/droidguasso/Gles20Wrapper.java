/*
 * Forwards each OpenGL ES 2.0 call to android.opengl.GLES20, then turns any error the GPU recorded
 * into a DroidguassoException. Every method but glGetError follows the call with checkErrors,
 * which reads the GL error flag and throws with the call's name and error code. Methods that
 * return a value wrap the call in try/finally, so the check runs after the value is computed; if
 * the check throws, the exception replaces the return. The error flag is GL context state shared
 * by all methods, so an error left by an earlier unchecked call would be blamed on the next
 * checked one.
 */
package com.google.ccc.abuse.droidguard.droidguasso;

import android.opengl.GLES20;

import java.nio.Buffer;

/**
 * The real implementation of Gles20 that uses Android SDK calls and checks for errors after each
 * call.
 */
public class Gles20Wrapper implements Gles20 {

  /**
   * Checks and throws an exception if an error happened.
   *
   * @param msg A message that can be used for formatting exceptions. It is presumed to label the
   *     wrapper function you are coming out of.
   * @throws DroidguassoException With msg as the prefix for the exception message.
   */
  private void checkErrors(String msg) throws DroidguassoException {
    // glGetError returns one recorded error and resets that flag, so each check reports at most
    // one error code even if several were raised.
    int retVal = glGetError();
    if (retVal != GLES20.GL_NO_ERROR) {
      // With msg "glClear" and code c, the message reads "glClear failed with error c." through
      // the two-argument exception constructor.
      throw new DroidguassoException(msg, retVal);
    }
  }

  @Override
  public void glAttachShader(int program, int shader) throws DroidguassoException {
    GLES20.glAttachShader(program, shader);
    checkErrors("glAttachShader");
  }

  public void glClear(int mask) throws DroidguassoException {
    GLES20.glClear(mask);
    checkErrors("glClear");
  }

  public void glClearColor(float red, float green, float blue, float alpha)
      throws DroidguassoException {
    GLES20.glClearColor(red, green, blue, alpha);
    checkErrors("glClearColor");
  }

  public void glCompileShader(int shader) throws DroidguassoException {
    GLES20.glCompileShader(shader);
    checkErrors("glCompileShader");
  }

  public int glCreateProgram() throws DroidguassoException {
    try {
      // The handle is produced before the finally block runs, so a caller sees it only when
      // checkErrors finds no error.
      return GLES20.glCreateProgram();
    } finally {
      checkErrors("glCreateProgram");
    }
  }

  public int glCreateShader(int type) throws DroidguassoException {
    try {
      return GLES20.glCreateShader(type);
    } finally {
      checkErrors("glCreateShader");
    }
  }

  public void glDeleteProgram(int program) throws DroidguassoException {
    GLES20.glDeleteProgram(program);
    checkErrors("glDeleteProgram");
  }

  public void glDeleteShader(int shader) throws DroidguassoException {
    GLES20.glDeleteShader(shader);
    checkErrors("glDeleteShader");
  }

  public void glDisable(int cap) throws DroidguassoException {
    GLES20.glDisable(cap);
    checkErrors("glDisable");
  }

  public void glDisableVertexAttribArray(int index) throws DroidguassoException {
    GLES20.glDisableVertexAttribArray(index);
    checkErrors("glDisableVertexAttribArray");
  }

  public void glDrawArrays(int mode, int first, int count) throws DroidguassoException {
    GLES20.glDrawArrays(mode, first, count);
    checkErrors("glDrawArrays");
  }

  public void glEnableVertexAttribArray(int index) throws DroidguassoException {
    GLES20.glEnableVertexAttribArray(index);
    checkErrors("glEnableVertexAttribArray");
  }

  public int glGetAttribLocation(int program, String name) throws DroidguassoException {
    try {
      // A missing attribute returns -1 without necessarily setting an error, so
      // GlUtil.getVertexShaderAttribHandle compares the result against NULL_ATTRIBUTE_HANDLE on
      // its own.
      return GLES20.glGetAttribLocation(program, name);
    } finally {
      checkErrors("glGetAttribLocation");
    }
  }

  /**
   * Returns glGetError without throwing an exception. Checking for errors here would recurse
   * endlessly, since checkErrors itself calls glGetError.
   */
  public int glGetError() throws DroidguassoException {
    return GLES20.glGetError();
  }

  public void glGetProgramiv(int program, int pname, int[] params, int offset)
      throws DroidguassoException {
    GLES20.glGetProgramiv(program, pname, params, offset);
    checkErrors("glGetProgramiv");
  }

  public String glGetShaderInfoLog(int shader) throws DroidguassoException {
    try {
      return GLES20.glGetShaderInfoLog(shader);
    } finally {
      checkErrors("glGetShaderInfoLog");
    }
  }

  public void glGetShaderiv(int shader, int pname, int[] params, int offset)
      throws DroidguassoException {
    GLES20.glGetShaderiv(shader, pname, params, offset);
    checkErrors("glGetShaderiv");
  }

  public String glGetString(int name) throws DroidguassoException {
    try {
      // GlRenderer calls this for GL_VENDOR and GL_RENDERER, and Droidguasso joins the two strings
      // with a colon.
      return GLES20.glGetString(name);
    } finally {
      checkErrors("glGetString");
    }

  }

  public void glLinkProgram(int program) throws DroidguassoException {
    GLES20.glLinkProgram(program);
    checkErrors("glLinkProgram");
  }

  public void glReadPixels(int x, int y, int width, int height, int format, int type, Buffer pixels)
      throws DroidguassoException {
    // pixels receives the block read from the current surface; a format and type pair the
    // implementation rejects surfaces here as an exception.
    GLES20.glReadPixels(x, y, width, height, format, type, pixels);
    checkErrors("glReadPixels");
  }

  public void glShaderSource(int shader, String source) throws DroidguassoException {
    GLES20.glShaderSource(shader, source);
    checkErrors("glShaderSource");
  }

  public void glUseProgram(int program) throws DroidguassoException {
    GLES20.glUseProgram(program);
    checkErrors("glUseProgram");
  }

  public void glVertexAttribPointer(
      int index, int size, int type, boolean normalized, int stride, Buffer ptr)
      throws DroidguassoException {
    // For client-side arrays, ptr is read when glDrawArrays runs, so its contents must be filled
    // before the draw call.
    GLES20.glVertexAttribPointer(index, size, type, normalized, stride, ptr);
    checkErrors("glVertexAttribPointer");
  }
}
