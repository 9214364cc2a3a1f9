package com.google.ccc.abuse.droidguard.droidguasso;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;

/**
 * Links the caller's vertex shader with the scene's fragment shader, draws the scene and reads the
 * frame back as RGBA pixels.
 */
public class SceneRenderer {
  private final Scene scene;

  private final EglConfigurator eglConfigurator;
  private final Gles20 gl;

  private final IntBuffer outBuffer;

  private int fragmentShaderHandle = -1;
  private int programHandle = -1;
  private int positionInputHandle = -1;
  private int colorInputHandle = -1;

  public SceneRenderer(EglConfigurator eglConfigurator, Gles20 gl, Scene scene,
      int vertexShaderHandle) throws DroidguassoException {
    this.eglConfigurator = eglConfigurator;
    this.gl = gl;

    this.scene = scene;
    // Holds one int per pixel, since each RGBA pixel is four unsigned bytes. A 32x32 surface needs
    // 1024 ints.
    outBuffer = IntBuffer.allocate(eglConfigurator.getWidth() * eglConfigurator.getHeight());

    try {
      // 35632 = GL_FRAGMENT_SHADER
      fragmentShaderHandle =
          GlUtil.createShader(gl, 35632, scene.getFragmentShaderCode());
      programHandle = gl.glCreateProgram();

      if (programHandle != 0) {
        gl.glAttachShader(programHandle, vertexShaderHandle);
        gl.glAttachShader(programHandle, fragmentShaderHandle);
        gl.glLinkProgram(programHandle);

        int[] glParameter = new int[1];
        // 35714 = GL_LINK_STATUS
        gl.glGetProgramiv(programHandle, 35714, glParameter, 0);

        // Any link status other than GL_TRUE (1) aborts construction.
        if (glParameter[0] != 1) {
          throw new DroidguassoException("Shader consolidation failed.");
        }

        positionInputHandle = GlUtil.getVertexShaderAttribHandle(gl, programHandle, "aPosition");
        colorInputHandle = GlUtil.getVertexShaderAttribHandle(gl, programHandle, "aColor");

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

    // 5126 = GL_FLOAT, stride of four floats
    gl.glVertexAttribPointer(
        positionInputHandle, 4, 5126, false, 16,
        positionBuffer);
    gl.glVertexAttribPointer(
        colorInputHandle, 4, 5126, false, 16,
        colorBuffer);

    gl.glUseProgram(programHandle);

    scene.fillInVertexPositions(positionBuffer);
    scene.fillInVertexColors(value, colorBuffer);

    // Resets the position to 0 after the scene fills the buffers, so GL reads from the start and
    // remaining() spans the full buffer.
    positionBuffer.clear();
    colorBuffer.clear();

    // 4 = GL_TRIANGLES
    gl.glDrawArrays(4, 0, positionBuffer.remaining() / 4);

    outBuffer.clear();
    // 6408 = GL_RGBA, 5121 = GL_UNSIGNED_BYTE
    gl.glReadPixels(
        0, 0, eglConfigurator.getWidth(), eglConfigurator.getHeight(), 6408,
        5121, outBuffer);
    // Rewinds so getOutBuffer callers read from the first pixel.
    outBuffer.clear();
  }

  public IntBuffer getOutBuffer() {
    return outBuffer;
  }

  /**
   * Releases resources in reverse order of creation. Errors are ignored so every step is
   * attempted, and resetting handles to -1 makes a repeated close a no-op.
   */
  public void close() {
    if (colorInputHandle != -1) {
      try {
        gl.glDisableVertexAttribArray(colorInputHandle);
      } catch (DroidguassoException e) {
        
      }
      colorInputHandle = -1;
    }

    if (positionInputHandle != -1) {
      try {
        gl.glDisableVertexAttribArray(positionInputHandle);
      } catch (DroidguassoException e) {
        
      }
      positionInputHandle = -1;
    }

    if (programHandle != -1) {
      try {
        gl.glDeleteProgram(programHandle);
      } catch (DroidguassoException e) {
        
      }
      programHandle = -1;
    }

    if (fragmentShaderHandle != -1) {
      try {
        gl.glDeleteShader(fragmentShaderHandle);
      } catch (DroidguassoException e) {
        
      }
      fragmentShaderHandle = -1;
    }
  }
}
