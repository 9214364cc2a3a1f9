package com.google.ccc.abuse.droidguard.droidguasso;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;

public class GlRenderer {

  /** A private handle to the shader used for the vertices in all scenes. */
  private int vertexShaderHandle = GlUtil.NULL_ATTRIBUTE_HANDLE;

  /** An object to connect us with the OpenGL ES calls. */
  private final Gles20 gl;

  private final FloatBuffer positionBuffer;

  private final FloatBuffer colorBuffer;

  /** The list of Scenes that we will render. */
  private final List<SceneRenderer> scenes = new ArrayList<SceneRenderer>();

  private String gpuVendor = "vendor not queried";

  private String gpuRenderer = "renderer not queried";

  /**
   * Constructor for objects of class GlRenderer.
   *
   * @param eglConfigurator An EglConfigurator from the Droidguasso package. Every scene must have
   *     the same height and width as the configurator.
   * @param gl An OpenGL ES wrapper.
   * @param sceneList A list of scene objects.
   * @throws DroidguassoException If an OpenGL ES call fails or the scene dimensions differ.
   */
  public GlRenderer(EglConfigurator eglConfigurator, Gles20 gl, List<Scene> sceneList)
      throws DroidguassoException {
    this.gl = gl;

    // Room for VERTEX_COUNT vectors of 4 floats at 4 bytes each: 4 * 4 * 3 = 48 bytes. The buffers
    // are direct and in native order because GL reads them directly.
    positionBuffer = ByteBuffer.allocateDirect(
            Float.BYTES * GlUtil.VERTEX_POSITION_DIMENSION * GlUtil.VERTEX_COUNT)
        .order(ByteOrder.nativeOrder()).asFloatBuffer();
    colorBuffer = ByteBuffer.allocateDirect(
            Float.BYTES * GlUtil.VERTEX_COLOR_DIMENSION * GlUtil.VERTEX_COUNT)
        .order(ByteOrder.nativeOrder()).asFloatBuffer();
    try {
      // These queries need the context that the EglConfigurator made current.
      gpuVendor = gl.glGetString(GLES20.GL_VENDOR);
      gpuRenderer = gl.glGetString(GLES20.GL_RENDERER);
      gl.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);

      gl.glDisable(GLES20.GL_DEPTH_TEST);
      gl.glDisable(GLES20.GL_BLEND);

      // One vertex shader is compiled here and shared by all scene renderers. This object owns it
      // and deletes it in close.
      vertexShaderHandle =
          GlUtil.createShader(gl, GLES20.GL_VERTEX_SHADER, GlUtil.VERTEX_SHADER_CODE);

      for (Scene scene : sceneList) {
        // On a size mismatch, the scene renderers already built are released by the catch below.
        if (scene.getWidth() == eglConfigurator.getWidth()
            && scene.getHeight() == eglConfigurator.getHeight()) {
          SceneRenderer sceneRenderer =
              new SceneRenderer(eglConfigurator, gl, scene, vertexShaderHandle);
          scenes.add(sceneRenderer);
        } else {
          throw new DroidguassoException("Scene dimensions are not consistent.");
        }
      }
    } catch (DroidguassoException e) {
      // close releases whatever scene renderers and shader were created before the failure.
      close();
      throw e;
    }
  }

  /**
   * Close the scene renderers and delete the vertex shader.
   */
  public void close() {
    for (SceneRenderer s : scenes) {
      s.close();
    }
    // This guard lets close run twice, and run after a failure before the shader was made.
    if (vertexShaderHandle != GlUtil.NULL_ATTRIBUTE_HANDLE) {
      try {
        gl.glDeleteShader(vertexShaderHandle);
      } catch (DroidguassoException e) {
        // A failure to delete the shader is ignored.
      }
      vertexShaderHandle = GlUtil.NULL_ATTRIBUTE_HANDLE;
    }
  }

  /**
   * Get the IntBuffer containing result of one of the two scenes.
   */
  public IntBuffer getImage(int n) {
    // n indexes scenes in list order. Droidguasso reads 0 and 1, so at least two scenes are
    // needed, or List.get throws IndexOutOfBoundsException.
    return scenes.get(n).getOutBuffer();
  }

  /**
   * Get the OpenGL ES renderer on this GPU
   */
  public String getRenderer() {
    return gpuRenderer;
  }

  /**
   * Get the OpenGL ES Vendor on this GPU
   */
  public String getVendor() {
    return gpuVendor;
  }

  /**
   * Render the Scenes to the pixel buffer.
   *
   * @param parameter The input array that specifies the colors of the vertices of the Scene.
   * @throws DroidguassoException If an OpenGL ES call fails.
   */
  public void render(float[] parameter) throws DroidguassoException {
    // The surface is cleared once, before all scenes, not between them.
    gl.glClear(GLES20.GL_COLOR_BUFFER_BIT);
    for (SceneRenderer sceneRenderer : scenes) {
      sceneRenderer.render(positionBuffer, colorBuffer, parameter);
    }
  }
}
