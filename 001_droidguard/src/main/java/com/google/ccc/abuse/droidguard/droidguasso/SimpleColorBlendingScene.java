/*
 * Supplies a 32x32 scene that uses the same colour table and coefficient as ShaderHardScene but a
 * plain fragment shader. The shader scales the interpolated vertex colour by 0.9, so the output
 * mostly reflects colour interpolation across the triangle. Positions and colours are written
 * through GlUtil.
 */
package com.google.ccc.abuse.droidguard.droidguasso;

import java.nio.FloatBuffer;

public class SimpleColorBlendingScene implements Scene {

  /**
   * Vertices reach 1000 on each axis, far past the clip area, so one triangle still covers every
   * pixel.
   */
  private static final float[] COORDINATE = new float[] {
    -2.0f, -2.0f, 0.0f, 1f,
    1000f, -2.0f, 0.0f, 1f,
    -2.0f, 1000f, 0.0f, 1f,
  };

  private static final float PARAMETER_COEFFICIENT = 0.1f;
  private static final float[] COLOR = new float[] {
    0.0f, 0.10f, 0.00f, 0.00f,
    0.5f, 0.5f, 0.5f, 0.4f,
    0.9f, 0.9f, 0.8f, 0.9f,
  };

  @Override
  public void fillInVertexColors(float[] value, FloatBuffer colorBuffer)
      throws DroidguassoException {
    GlUtil.fillInVertexColors(COLOR, value, PARAMETER_COEFFICIENT, colorBuffer);
  }

  @Override
  public void fillInVertexPositions(FloatBuffer buffer) {
    GlUtil.fillInVertexPositions(COORDINATE, buffer);
  }

  @Override
  public String getFragmentShaderCode() {
    // The shader has no per-pixel arithmetic beyond scaling the interpolated colour.
    return (""
        + "precision mediump float;"
        + "varying vec4 vColor;"
        + "void main() {"
        + "    gl_FragColor = vColor * 0.9;"
        + "}");
  }

  @Override
  public int getHeight() {
    return 32;
  }

  @Override
  public int getWidth() {
    return 32;
  }
}
