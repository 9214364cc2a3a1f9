package com.google.ccc.abuse.droidguard.droidguasso;

import java.nio.FloatBuffer;

/**
 * This class represents a color mapping function on a triangle (-2, -2), (1000, -2), (-2, 1000)
 * that will be used to define the RenderScene on a 32 pixel by 32 pixel canvas.
 */
public final class FadeScene implements RenderScene {
  // An array of floats that can be written into a FloatBuffer to define the vertices corresponding
  // to (-2,-2), (1000, -2), (-2, 1000). (This is the triangle that serves as our canvas.)
  private static final float[] vertices = {
    -2.0f, -2.0f, 0.0f, 1.0f,
     1000.0f, -2.0f, 0.0f, 1.0f,
     -2.0f,  1000.0f, 0.0f, 1.0f
  };

  // An array of floats that can be written into a FloatBuffer corresponding to the colors at the
  // three corresponding vertices; these will be used to render the final scene.
  private static final float[] colors = {
    0.0f, 0.1f, 0.0f, 0.0f,
    0.5f, 0.5f, 0.5f, 0.4f,
    0.9f, 0.9f, 0.8f, 0.9f
  };

  public FadeScene() { }

  @Override
  public final String getFragmentSource() {
    // Scales the interpolated color by 0.9, so each output channel is at most 0.9 of its input.
    return "precision mediump float;"
        + "varying vec4 vColor;"
        + "void main() {"
        + "    gl_FragColor = vColor * 0.9;"
        + "}";
  }

  // Writes the triangle's vertices (with z and w being 0 and 1), which feed the 'aPosition'
  // attribute of the vertex shader. Implements RenderScene#writeBaseVertices.
  @Override
  public final void writeBaseVertices(final FloatBuffer target) {
    // The hypotenuse x + y = 998 lies far outside clip space [-1, 1], so every pixel of the
    // surface is shaded.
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
