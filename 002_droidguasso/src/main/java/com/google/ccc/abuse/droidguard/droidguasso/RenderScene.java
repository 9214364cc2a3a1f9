package com.google.ccc.abuse.droidguard.droidguasso;

import java.nio.FloatBuffer;

/**
 * A scene drawn by a SceneProgram: its fragment shader source, vertex positions and colors.
 */
public interface RenderScene {
  String getFragmentSource();
  
  /**
   * Writes the vertex positions into target.
   */
  void writeBaseVertices(final FloatBuffer target);

  /**
   * Writes per-vertex colors adjusted by deltas, and throws GlException when it rejects the
   * deltas.
   */
  void writeVertices(final float[] deltas, final FloatBuffer target) throws GlException;
}
