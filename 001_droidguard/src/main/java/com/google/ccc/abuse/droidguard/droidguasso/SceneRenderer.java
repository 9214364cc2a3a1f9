/*
 * Draws one Scene into the current EGL surface and reads the result back as pixels. The
 * constructor compiles the scene's fragment shader, links it with a vertex shader handle supplied
 * by the caller, and looks up and enables the position and colour attributes; on any failure it
 * releases what it made and rethrows. Each render call sets the attribute pointers, lets the scene
 * fill the vertex buffers, draws triangles and reads RGBA pixels into outBuffer. close releases
 * the program, the fragment shader and the attributes, and it leaves the caller's vertex shader
 * alone.
 */
package com.google.ccc.abuse.droidguard.droidguasso;

import android.opengl.GLES20;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;

public class SceneRenderer {
  private final Scene scene;

  private final EglConfigurator eglConfigurator;
  private final Gles20 gl;

  /**
   * One int per pixel, since GL_RGBA with GL_UNSIGNED_BYTE packs four bytes for each; it is sized
   * from the configurator, not the scene.
   */
  private final IntBuffer outBuffer;

  /**
   * The sentinel marks a handle as not created, so close skips it.
   */
  private int fragmentShaderHandle = GlUtil.NULL_ATTRIBUTE_HANDLE;
  private int programHandle = GlUtil.NULL_ATTRIBUTE_HANDLE;
  private int positionInputHandle = GlUtil.NULL_ATTRIBUTE_HANDLE;
  private int colorInputHandle = GlUtil.NULL_ATTRIBUTE_HANDLE;

  /**
   * The vertex shader is attached but never deleted here; its owner must release it.
   */
  public SceneRenderer(EglConfigurator eglConfigurator, Gles20 gl, Scene scene,
      int vertexShaderHandle) throws DroidguassoException {
    this.eglConfigurator = eglConfigurator;
    this.gl = gl;

    this.scene = scene;
    outBuffer = IntBuffer.allocate(eglConfigurator.getWidth() * eglConfigurator.getHeight());

    try {
      fragmentShaderHandle =
          GlUtil.createShader(gl, GLES20.GL_FRAGMENT_SHADER, scene.getFragmentShaderCode());
      programHandle = gl.glCreateProgram();

      // A program handle of 0 means creation failed, and the GL error code is passed into the
      // exception.
      if (programHandle != 0) {
        gl.glAttachShader(programHandle, vertexShaderHandle);
        gl.glAttachShader(programHandle, fragmentShaderHandle);
        gl.glLinkProgram(programHandle);

        int[] glParameter = new int[1];
        gl.glGetProgramiv(programHandle, GLES20.GL_LINK_STATUS, glParameter, 0);

        // Any link status other than GL_TRUE aborts construction.
        if (glParameter[0] != GLES20.GL_TRUE) {
          throw new DroidguassoException("Shader consolidation failed.");
        }

        positionInputHandle = GlUtil.getVertexShaderAttribHandle(gl, programHandle,
            GlUtil.POSITION_INPUT_VARIABLE);
        colorInputHandle = GlUtil.getVertexShaderAttribHandle(gl, programHandle,
            GlUtil.VERTEX_COLOR_INPUT_VARIABLE);

        // Attributes are enabled once here, so render only needs to point them at buffers.
        gl.glEnableVertexAttribArray(positionInputHandle);
        gl.glEnableVertexAttribArray(colorInputHandle);
      } else {
        throw new DroidguassoException("glCreateProgram", gl.glGetError());
      }
    } catch (DroidguassoException e) {
      // close deletes the fragment shader and program made before the failure.
      close();
      throw e;
    }
  }

  public void render(FloatBuffer positionBuffer, FloatBuffer colorBuffer, float[] value)
      throws DroidguassoException {

    // A stride of four floats
    gl.glVertexAttribPointer(
        positionInputHandle, GlUtil.VERTEX_POSITION_DIMENSION, GLES20.GL_FLOAT, false, 16,
        positionBuffer);
    // The colour attribute uses the same 16-byte stride, so the scenes' arrays hold four floats
    // per vertex.
    gl.glVertexAttribPointer(
        colorInputHandle, GlUtil.VERTEX_COLOR_DIMENSION, GLES20.GL_FLOAT, false, 16,
        colorBuffer);

    gl.glUseProgram(programHandle);

    scene.fillInVertexPositions(positionBuffer);
    scene.fillInVertexColors(value, colorBuffer);

    // clear moves the position back to 0 and the limit to capacity after filling, so remaining()
    // is the whole capacity; with a capacity of 12 and a dimension of 4, three vertices, one
    // triangle, are drawn.
    positionBuffer.clear();
    colorBuffer.clear();

    gl.glDrawArrays(
        GLES20.GL_TRIANGLES, 0, positionBuffer.remaining() / GlUtil.VERTEX_POSITION_DIMENSION);

    // Clearing before the read makes the pixels land from index 0, and clearing after lets
    // getOutBuffer callers read from the start.
    outBuffer.clear();
    gl.glReadPixels(
        0, 0, eglConfigurator.getWidth(), eglConfigurator.getHeight(), GLES20.GL_RGBA,
        GLES20.GL_UNSIGNED_BYTE, outBuffer);
    outBuffer.clear();
  }

  /**
   * Returns the live buffer, which the next render overwrites.
   */
  public IntBuffer getOutBuffer() {
    return outBuffer;
  }

  /**
   * Releases resources in reverse order of creation. Errors are ignored so every step is
   * attempted, and resetting handles to NULL_ATTRIBUTE_HANDLE makes a repeated close a no-op.
   */
  public void close() {
    if (colorInputHandle != GlUtil.NULL_ATTRIBUTE_HANDLE) {
      try {
        gl.glDisableVertexAttribArray(colorInputHandle);
      } catch (DroidguassoException e) {
        
      }
      colorInputHandle = GlUtil.NULL_ATTRIBUTE_HANDLE;
    }

    if (positionInputHandle != GlUtil.NULL_ATTRIBUTE_HANDLE) {
      try {
        gl.glDisableVertexAttribArray(positionInputHandle);
      } catch (DroidguassoException e) {
        
      }
      positionInputHandle = GlUtil.NULL_ATTRIBUTE_HANDLE;
    }

    // The program is deleted before the fragment shader that was attached to it.
    if (programHandle != GlUtil.NULL_ATTRIBUTE_HANDLE) {
      try {
        gl.glDeleteProgram(programHandle);
      } catch (DroidguassoException e) {
        
      }
      programHandle = GlUtil.NULL_ATTRIBUTE_HANDLE;
    }

    if (fragmentShaderHandle != GlUtil.NULL_ATTRIBUTE_HANDLE) {
      try {
        gl.glDeleteShader(fragmentShaderHandle);
      } catch (DroidguassoException e) {
        
      }
      fragmentShaderHandle = GlUtil.NULL_ATTRIBUTE_HANDLE;
    }
  }
}
