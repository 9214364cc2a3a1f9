package com.google.ccc.abuse.droidguard.droidguasso;

import android.opengl.GLES20;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;

/**
 * This class is used by SceneRenderer to generate output based on a RenderScene (among other
 * things, it manages the shader program and knows the position and color attributes). On initial
 * construction, it will load, compile, and link the program; it will be ready to draw from that
 * moment forward.
 */
public final class SceneProgram {
  private final IntBuffer pixels;
  private final EglConfigurator configurator;
  private final GlWrapper gl;
  private final RenderScene scene;

  // Each of these is -1 while the resource is not held; release() frees the ones that are set.
  private int fragmentShader;
  private int program;
  private int positionAttrib;
  private int colorAttrib;

  public SceneProgram(EglConfigurator configurator, GlWrapper gl, RenderScene scene,
      int vertexShader) throws GlException {
    fragmentShader = -1;
    program = -1;
    positionAttrib = -1;
    colorAttrib = -1;
    this.configurator = configurator;
    this.gl = gl;
    this.scene = scene;
    // Holds width * height ints, one RGBA pixel each; a 32 by 32 surface gives 1024.
    pixels = IntBuffer.allocate(configurator.getWidth() * configurator.getHeight());
    try {
      this.fragmentShader = DefaultEglConfiguratorFactory.compileShader(
          gl, GLES20.GL_FRAGMENT_SHADER, scene.getFragmentSource());
      program = gl.createProgram();
      if (program == 0) {
        throw new GlException("glCreateProgram", gl.getError());
      }
      // The shared vertex shader declares aPosition and aColor, which are looked up after linking.
      gl.attachShader(program, vertexShader);
      gl.attachShader(program, this.fragmentShader);
      gl.linkProgram(program);
      int[] flag = new int[1];
      gl.getProgramParameter(program, GLES20.GL_LINK_STATUS, flag, 0);
      // The wrapper always reads the link status here; GL_TRUE means the program linked.
      if (flag[0] != GLES20.GL_TRUE) {
        throw new GlException("Shader consolidation failed.");
      }
      positionAttrib = DefaultEglConfiguratorFactory.getAttribLocation(gl, program, "aPosition");
      colorAttrib = DefaultEglConfiguratorFactory.getAttribLocation(gl, program, "aColor");
      gl.enableVertexAttribArray(positionAttrib);
      gl.enableVertexAttribArray(colorAttrib);
    } catch (GlException e) {
      // release deletes the fragment shader and program made before the failure.
      release();
      throw e;
    }
  }

  public final IntBuffer getPixels() {
   return pixels;
  }

  public final void draw(FloatBuffer vertexBuffer, FloatBuffer colorBuffer, float[] deltas)
      throws GlException {
    // The pointers are bound before the data is written. GL reads the direct buffers only at
    // drawArrays, so the contents written below are what gets drawn.
    gl.vertexAttribPointer(positionAttrib, 4, GLES20.GL_FLOAT, false, 16, vertexBuffer);
    gl.vertexAttribPointer(colorAttrib, 4, GLES20.GL_FLOAT, false, 16, colorBuffer);
    gl.useProgram(program);
    scene.writeBaseVertices(vertexBuffer);
    scene.writeVertices(deltas, colorBuffer);
    // Rewinds each buffer to position 0 with the limit at capacity, so the full twelve floats are
    // used.
    vertexBuffer.clear();
    colorBuffer.clear();
    // After the clear, remaining is 12, and 12 / 4 = 3 vertices, which is one triangle.
    gl.drawArrays(GLES20.GL_TRIANGLES, 0, vertexBuffer.remaining() / 4);
    // readPixels fills from position 0; the second clear rewinds the buffer for readers.
    pixels.clear();
    gl.readPixels(0, 0, configurator.getWidth(), configurator.getHeight(), GLES20.GL_RGBA,
                  GLES20.GL_UNSIGNED_BYTE, pixels);
    pixels.clear();
  }

  /**
   * Each handle is reset to -1 and errors are ignored, so a second call does nothing.
   */
  public final void release() {
    if (colorAttrib != -1) {
      try {
        gl.disableVertexAttribArray(colorAttrib);
      } catch (GlException e) {
      }
      colorAttrib = -1;
    }
    if (positionAttrib != -1) {
      try {
        gl.disableVertexAttribArray(positionAttrib);
      } catch (GlException e) {
      }
      positionAttrib = -1;
    }
    if (program != -1) {
      try {
        gl.deleteProgram(program);
      } catch (GlException e) {
      }
      program = -1;
    }
    if (fragmentShader != -1) {
      try {
        gl.deleteShader(fragmentShader);
      } catch (GlException e) {
      }
      fragmentShader = -1;
    }
  }
}
