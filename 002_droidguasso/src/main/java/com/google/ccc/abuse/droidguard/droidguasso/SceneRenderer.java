/*
 * Sets up shared GL state and compiles one pass-through vertex shader, then builds a SceneProgram
 * for each scene, all sharing that shader and the same two small vertex buffers. drawFrame clears
 * the color buffer once and then has each program draw and read back its pixels in list order, so
 * getPixels(i) gives scene i's result from the last frame. Construction fails, after releasing
 * what it built, if a scene is added while the surface is not 32 by 32 pixels. release() frees the
 * programs and then the vertex shader.
 */
package com.google.ccc.abuse.droidguard.droidguasso;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Draws each scene with its own SceneProgram on the current 32 by 32 pixel surface.
 */
public final class SceneRenderer {
  private final List<SceneProgram> programs;
  private final GlWrapper gl;
  private final FloatBuffer vertexBuffer;
  private final FloatBuffer colorBuffer;

  private int vertexShader;
  private String vendor;
  private String renderer;

  public SceneRenderer(EglConfigurator configurator, GlWrapper gl, List<RenderScene> scenesList)
      throws GlException {
    GlException currentGlException = null;
    programs = new ArrayList<SceneProgram>();
    this.gl = gl;
    // Twelve floats of four bytes each hold three vertices of four components; GL reads these
    // through direct, native-order buffers.
    vertexBuffer =
        ByteBuffer.allocateDirect(12 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
    colorBuffer =
        ByteBuffer.allocateDirect(12 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
    vertexShader = -1;
    vendor = "vendor not queried";
    renderer = "renderer not queried";
    try {
      vendor = gl.getString(GLES20.GL_VENDOR);
      renderer = gl.getString(GLES20.GL_RENDERER);
      gl.clearColor(0, 0, 0, 1);
      gl.disable(GLES20.GL_DEPTH_TEST);
      gl.disable(GLES20.GL_BLEND);
      // Copies aPosition and aColor through unchanged; the vColor varying it writes is what each
      // scene's fragment shader reads.
      String vertexSource = "" +
          "precision mediump float;" +
          "attribute vec4 aPosition;" +
          "attribute vec4 aColor;" +
          "varying vec4 vColor;" +
          "void main(void) {" +
          "    gl_Position = aPosition;" +
          "    vColor = aColor;" +
          "}";          
      vertexShader = DefaultEglConfiguratorFactory.compileShader(
          gl, GLES20.GL_VERTEX_SHADER, vertexSource);
      Iterator<RenderScene> iter = scenesList.iterator();
      while (iter.hasNext()) {
        RenderScene scene = iter.next();
        // The size check sits inside the loop, so with an empty scene list it never runs and no
        // programs are built.
        if ((32 == configurator.getWidth()) && (32 == configurator.getHeight())) {
          programs.add(new SceneProgram(configurator, gl, scene, vertexShader));
        } else {
          throw new GlException("Scene dimensions are not consistent.");
        }
      }
    } catch (GlException e) {
      // Held and rethrown after release(), which frees the programs already added and the vertex
      // shader.
      currentGlException = e;
    } finally {
      if (currentGlException != null) {
        release();
        throw currentGlException;
      }
    }
  }

  public final String getVendor() {
   return vendor;
  }

  public final IntBuffer getPixels(int sceneNumber) {
   return programs.get(sceneNumber).getPixels();
  }

  public final void drawFrame(final float[] deltas) throws GlException {
    // Cleared once per frame, not between scenes, so where a scene draws nothing its readback
    // still shows what earlier scenes drew.
    gl.clear(GLES20.GL_COLOR_BUFFER_BIT);
    for(Iterator<SceneProgram> iter = programs.iterator(); iter.hasNext(); ) {
      SceneProgram p = iter.next();
      p.draw(vertexBuffer, colorBuffer, deltas);
    }
  }

  public final String getRenderer() {
   return renderer;
  }

  public final void release() {
    // Programs are released before the vertex shader they share; the list is not emptied, but each
    // SceneProgram.release() skips handles already reset to -1, so a second call is harmless.
    Iterator<SceneProgram> iter = programs.iterator();
    while (iter.hasNext()) {
      SceneProgram p = iter.next();
      p.release();
    }
    if (vertexShader != -1) {
      // Errors are ignored so release never throws and the handle is always reset.
      try {
        gl.deleteShader(vertexShader);
      } catch (GlException e) {
      }
      vertexShader = -1;
    }
  }
}
