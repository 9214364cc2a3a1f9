/*
 * Gathers the OpenGL ES 2.0 entry points behind an interface, so rendering code takes its GL calls
 * from a caller instead of calling GLES20 directly; the tests pass a Gles20Wrapper for it. The
 * methods keep the GLES20 names and arguments, and GL errors surface as a checked
 * DroidguassoException instead of a code the caller must poll.
 */
package com.google.ccc.abuse.droidguard.droidguasso;

import java.nio.Buffer;

/**
 * The OpenGL ES 2.0 calls that Droidguasso makes. Each call throws a DroidguassoException when GL
 * reports an error.
 */
public interface Gles20 {

  void glAttachShader(int program, int shader) throws DroidguassoException;

  void glClear(int mask) throws DroidguassoException;

  void glClearColor(float red, float green, float blue, float alpha) throws DroidguassoException;

  void glCompileShader(int shader) throws DroidguassoException;

  int glCreateProgram() throws DroidguassoException;

  int glCreateShader(int type) throws DroidguassoException;

  void glDeleteProgram(int program) throws DroidguassoException;

  void glDeleteShader(int shader) throws DroidguassoException;

  void glDisable(int cap) throws DroidguassoException;

  void glDisableVertexAttribArray(int index) throws DroidguassoException;

  void glDrawArrays(int mode, int first, int count) throws DroidguassoException;

  void glEnableVertexAttribArray(int index) throws DroidguassoException;

  int glGetAttribLocation(int program, String name) throws DroidguassoException;

  /**
   * This call declares the checked exception too, so a caller that polls it must handle the
   * exception as it would for any other call.
   */
  int glGetError() throws DroidguassoException;

  /**
   * As in GLES20, the result is written into params at offset, so params must have room at that
   * index; link status is read this way.
   */
  void glGetProgramiv(int program, int pname, int[] params, int offset)
      throws DroidguassoException;

  String glGetShaderInfoLog(int shader) throws DroidguassoException;

  /**
   * The same out-parameter rule applies here; shader compile status comes back through
   * params[offset].
   */
  void glGetShaderiv(int shader, int pname, int[] params, int offset)
      throws DroidguassoException;

  String glGetString(int name) throws DroidguassoException;

  void glLinkProgram(int program) throws DroidguassoException;

  /**
   * GL writes the pixels into the given Buffer, which must have room for width times height pixels
   * in the format and type asked for.
   */
  void glReadPixels(int x, int y, int width, int height, int format, int type, Buffer pixels)
      throws DroidguassoException;

  void glShaderSource(int shader, String source) throws DroidguassoException;

  void glUseProgram(int program) throws DroidguassoException;

  /**
   * ptr is a client-side array that GL reads only when drawing, so its contents must stay
   * unchanged until glDrawArrays has run.
   */
  void glVertexAttribPointer(
      int index, int size, int type, boolean normalized, int stride, Buffer ptr)
      throws DroidguassoException;
}
