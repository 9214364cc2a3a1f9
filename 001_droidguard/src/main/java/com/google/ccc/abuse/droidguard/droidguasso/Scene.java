/*
 * Describes everything one render needs: where the triangle sits, which colors it takes from the
 * caller's parameter, which fragment shader is used, and how large the image is in pixels.
 */
package com.google.ccc.abuse.droidguard.droidguasso;

import java.nio.FloatBuffer;

/** A scene that GlRenderer draws: one triangle, its vertex colors and its fragment shader. */
public interface Scene {

  /**
   * Writes the vertex colors derived from the parameter.
   *
   * @throws DroidguassoException If the parameter fails verification.
   */
  void fillInVertexColors(float[] value, FloatBuffer colorBuffer) throws DroidguassoException;

  /** Writes the vertex positions. */
  void fillInVertexPositions(FloatBuffer buffer);

  String getFragmentShaderCode();

  int getHeight();

  int getWidth();
}
