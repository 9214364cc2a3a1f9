package com.google.ccc.abuse.droidguard.droidguasso;

import java.nio.FloatBuffer;

/**
 * This class represents a color mapping function on a triangle (-2, -2), (10, -2), (-2, 10) that
 * will be used to define the RenderScene on a 32 pixel by 32 pixel canvas.
 */
public final class CosineScene implements RenderScene {
  // An array of floats that can be written into a FloatBuffer to define the vertices corresponding
  // to (-2, -2), (10, -2), (-2, 10). (This is the triangle that serves as our canvas.)
  private static final float[] vertices = {
    -2.0f, -2.0f, 0.0f, 1.0f,
    10.0f, -2.0f, 0.0f, 1.0f,
    -2.0f,  10.0f, 0.0f, 1.0f
  };

  // An array of floats that can be written into a FloatBuffer corresponding to the colors at the
  // three corresponding vertices; these will be used to render the final scene.
  private static final float[] colors = {
    0.0f, 0.1f, 0.0f, 0.0f,
    0.5f, 0.5f, 0.5f, 0.4f,
    0.9f, 0.9f, 0.8f, 0.9f
  };

  public CosineScene() { }

  @Override
  public final String getFragmentSource() {
    // Colors are scaled per channel, and alpha by the pixel coordinates, before cos. abs keeps
    // each output channel in [0, 1].
    return "precision mediump float;"
        + "varying vec4 vColor;"
        + "void main() {"
        + "    gl_FragColor = abs(cos(("
        + "vColor"
        + "        * vec4(100.0, 1000.0, 10000.0, gl_FragCoord.x*gl_FragCoord.y)"
        + ")));"
        + "}";
  }

  // Writes the triangle's vertices (with z and w being 0 and 1), which feed the 'aPosition'
  // attribute of the vertex shader. Implements RenderScene#writeBaseVertices.
  @Override
  public final void writeBaseVertices(final FloatBuffer target) {
    // The corners lie outside clip space [-1, 1], and the hypotenuse x + y = 8 stays outside it
    // too, so the triangle covers every pixel.
    DefaultEglConfiguratorFactory.writeVertexArray(vertices, target);
  }

  // Writes the vertex colors, each offset by a tenth of the matching delta; they feed the
  // 'aColor' attribute. Implements RenderScene#writeVertices.
  @Override
  public final void writeVertices(final float[] deltas, final FloatBuffer target)
      throws GlException {
    // Deltas must hold twelve values in [0, 1], otherwise GlException is thrown.
    DefaultEglConfiguratorFactory.writeOffsetVertices(colors, deltas, 0.1f, target);
  }
}
