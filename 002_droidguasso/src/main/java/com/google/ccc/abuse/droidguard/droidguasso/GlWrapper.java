/*
 * Forwards calls to the static GLES20 API and, after each call except getError, reads the GL error
 * flag and throws a GlException naming the call if an error was pending. Several methods ignore
 * some arguments and pass fixed values instead, so callers get opaque black clears, triangles,
 * four-float attributes, RGBA bytes and the link or compile status whatever they pass. Every call
 * acts on the context current on the calling thread, such as the one EglConfigurator sets up.
 */
package com.google.ccc.abuse.droidguard.droidguasso;

import android.opengl.GLES20;

import java.nio.Buffer;

/**
 * Wraps GLES20 calls and turns a pending OpenGL error after each call into a GlException.
 */
public class GlWrapper {
  /**
   * glGetError returns and clears one pending error, so each check consumes the flag left by the
   * call just before it; an error left by an earlier unchecked call would be reported under this
   * name.
   */
  private void checkError(String methodName) throws GlException {
    int err = getError();
    if (err != GLES20.GL_NO_ERROR) {
      throw new GlException(methodName, err);
    }
  }

  /**
   * The handle is computed first and the finally block then checks the error; if that check
   * throws, the exception replaces the return value, so a call that left an error yields no
   * handle.
   */
  public int createProgram() throws GlException {
    try {
      return GLES20.glCreateProgram();
    } finally {
      checkError("glCreateProgram");
    }
  }

  public int getAttribLocation(int program, String name) throws GlException {
    try {
      return GLES20.glGetAttribLocation(program, name);
    } finally {
      checkError("glGetAttribLocation");
    }
  }

  /**
   * The arguments are ignored; the clear color is always opaque black (0, 0, 0, 1).
   */
  public void clearColor(float r, float g, float b, float a) throws GlException {
    GLES20.glClearColor(0, 0, 0, 1);
    checkError("glClearColor");
  }

  /**
   * Only the color buffer is cleared, whatever mask is passed.
   */
  public void clear(int mask) throws GlException {
    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
    checkError("glClear");
  }

  public void attachShader(int program, int shader) throws GlException {
    GLES20.glAttachShader(program, shader);
    checkError("glAttachShader");
  }

  /**
   * Always draws triangles starting at vertex 0; only count comes from the caller, for example 3
   * for one triangle.
   */
  public void drawArrays(int mode, int first, int count) throws GlException {
    GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, count);
    checkError("glDrawArrays");
  }

  /**
   * Reads from the origin as RGBA unsigned bytes, so each pixel fills one int of an IntBuffer; x,
   * y, format and type are ignored.
   */
  public void readPixels(int x, int y, int width, int height, int format, int type,
      Buffer pixels) throws GlException {
    GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
    checkError("glReadPixels");
  }

  /**
   * Each attribute is read as four non-normalized floats with a 16-byte stride (4 floats times 4
   * bytes), whatever size, type, normalized and stride are passed.
   */
  public void vertexAttribPointer(int indx, int size, int type, boolean normalized, int stride,
      Buffer ptr) throws GlException {
    GLES20.glVertexAttribPointer(indx, 4, GLES20.GL_FLOAT, false, 4*4, ptr);
    checkError("glVertexAttribPointer");
  }

  public void getProgramParameter(int program, int pname, int[] params, int offset)
      throws GlException {
    // Always queries GL_LINK_STATUS into params[0]; pname and offset are ignored.
    GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, params, 0);
    checkError("glGetProgramiv");
  }

  /**
   * Not checked itself, because reading the error is what clears it.
   */
  public int getError() {
    return GLES20.glGetError();
  }

  public void compileShader(int shader) throws GlException {
    GLES20.glCompileShader(shader);
    checkError("glCompileShader");
  }

  public void getShaderParameter(int shader, int pname, int[] params, int offset)
      throws GlException {
    // Always queries GL_COMPILE_STATUS into params[0]; pname and offset are ignored.
    GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, params, 0);
    checkError("glGetShaderiv");
  }

  public void setShaderSource(int shader, String str) throws GlException {
    GLES20.glShaderSource(shader, str);
    checkError("glShaderSource");
  }

  public int createShader(int type) throws GlException {
    try {
      return GLES20.glCreateShader(type);
    } finally {
      checkError("glCreateShader");
    }
  }

  public void deleteProgram(int program) throws GlException {
    GLES20.glDeleteProgram(program);
    checkError("glDeleteProgram");
  }

  public void deleteShader(int shader) throws GlException {
    GLES20.glDeleteShader(shader);
    checkError("glDeleteShader");
  }

  public void disable(int cap) throws GlException {
    GLES20.glDisable(cap);
    checkError("glDisable");
  }

  public void disableVertexAttribArray(int index) throws GlException {
    GLES20.glDisableVertexAttribArray(index);
    checkError("glDisableVertexAttribArray");
  }

  public void enableVertexAttribArray(int index) throws GlException {
    GLES20.glEnableVertexAttribArray(index);
    checkError("glEnableVertexAttribArray");
  }

  public String getShaderInfoLog(int shader) throws GlException {
    try {
      return GLES20.glGetShaderInfoLog(shader);
    } finally {
      checkError("glGetShaderInfoLog");
    }
  }

  public String getString(int name) throws GlException {
    try {
      return GLES20.glGetString(name);
    } finally {
      checkError("glGetString");
    }
  }

  public void linkProgram(int program) throws GlException {
    GLES20.glLinkProgram(program);
    checkError("glLinkProgram");
  }

  public void useProgram(int program) throws GlException {
    GLES20.glUseProgram(program);
    checkError("glUseProgram");
  }
}
