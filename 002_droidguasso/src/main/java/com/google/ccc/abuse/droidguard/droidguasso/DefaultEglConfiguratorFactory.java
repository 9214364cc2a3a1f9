package com.google.ccc.abuse.droidguard.droidguasso;

import android.opengl.GLES20;

import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGL10;

/**
 * The default implementation of the EglConfiguratorFactory interface.
 */
public class DefaultEglConfiguratorFactory implements EglConfiguratorFactory {
  /**
   * The width and height of this owner set the size of every configurator created here.
   */
  private Droidguasso owner;
  private EGL10 egl;

  /**
   * Constructor.
   * @param owner The Droidguasso object that owns this factory.
   * @param egl The EGL interface with which the OpenGL objects should be created.
   */
  DefaultEglConfiguratorFactory(final Droidguasso owner, final EGL10 egl) {
    this.owner = owner;
    this.egl = egl;
  }

  /**
   * Compiles a shader of the given type from its source.
   * @throws GlException If compilation (or any other OpenGL step) fails.
   * @return The shader.
   */
  public static int compileShader(GlWrapper gl, final int shaderType, final String src)
      throws GlException {
    // A zero handle is treated as failure. A GL error raised during any step surfaces as a
    // GlException from the wrapper.
    int shader = gl.createShader(shaderType);
    if (shader == 0) {
      throw new GlException("glCreateShader", gl.getError());
    }
    gl.setShaderSource(shader, src);
    gl.compileShader(shader);
    int[] status = new int[1];
    // The wrapper reads the compile status whatever pname is given; GL_TRUE means the shader
    // compiled.
    gl.getShaderParameter(shader, GLES20.GL_COMPILE_STATUS, status, 0);
    if (status[0] != GLES20.GL_TRUE) {
      throw new GlException("Shader compilation failed. " + gl.getShaderInfoLog(shader));
    }
    return shader;
  }

  /**
   * Writes an array of floats to a FloatBuffer for rendering in OpenGL.
   * @param source An array of floats containing vertex information.
   * @param target A FloatBuffer as used by OpenGL routines.
   */
  public static void writeVertexArray(
      final float[] source,
      final FloatBuffer target) {
    // Clearing puts the position back at 0. After the loop the position sits past the last float,
    // so callers clear again before drawing. A source longer than the buffer throws
    // BufferOverflowException.
    target.clear();
    for (float value : source) {
      target.put(value);
    }  
  }

  /**
   * Writes the source floats, each offset by deltaScale times the matching value in offsets, which
   * must hold twelve values in the range [0, 1].
   */
  public static void writeOffsetVertices(
      final float[] source,
      final float[] offsets,
      final float deltaScale,
      final FloatBuffer target) throws GlException {
    if (null == offsets) {
      throw new GlException("The parameter is null.");
    }
    if (offsets.length != 12) {
      throw new GlException("Wrong number of floats in the parameter.");
    }
    for (int i = 0; i < offsets.length; i++) {
      // Allows 0.01 of slack at both ends, so -0.005 and 1.005 pass but 1.02 fails.
      if ((offsets[i] < 0.0f-0.01f)
          || (offsets[i] > 1.0f + 0.01f)) {
        throw new GlException("Floats in the parameter are out of the range [0, 1].");
      }
    }
    target.clear();
    // Only the first twelve source floats are read. For example, a source of 0.5 with an offset of
    // 1.0 and a deltaScale of 0.1 writes 0.6.
    for (int i = 0; i < 12; i++) {
      target.put(source[i] + offsets[i] * deltaScale);
    }
  }

  /**
   * Obtains an attribute location from an OpenGL program.
   */
  public static int getAttribLocation(
      GlWrapper gl,
      final int program,
      final String name) throws GlException {
    int location = gl.getAttribLocation(program, name);
    // -1 means the linked program has no active attribute of that name.
    if (location == -1) {
      throw new GlException("glGetAttribLocation", gl.getError());
    }
    return location;
  }

  @Override
  public final EglConfigurator createConfigurator() throws GlException {
    // The owner's size is read on each call, so changes to it apply to configurators created
    // later.
    return new EglConfigurator(egl, owner.width, owner.height);
  }
}
