/*
 * Supplies a 32x32 scene whose fragment shader makes pixel colours very sensitive to GPU
 * floating-point behaviour. The interpolated colour is multiplied by large constants and by the
 * product of the pixel coordinates, then passed through abs(cos(...)). Vertex positions and
 * colours are filled in through GlUtil, with caller values scaled by a coefficient of 0.1.
 */
package com.google.ccc.abuse.droidguard.droidguasso;

import java.nio.FloatBuffer;

public class ShaderHardScene implements Scene {

  /**
   * One triangle as x, y, z, w per vertex; its edge x+y=8 lies beyond the corner (1, 1), so the
   * triangle covers the whole clip area.
   */
  private static final float[] COORDINATE = new float[] {
    -2.0f, -2.0f, 0.0f, 1f,
    10f, -2.0f, 0.0f, 1f,
    -2.0f, 10f, 0.0f, 1f,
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
    // The fourth channel uses gl_FragCoord.x*gl_FragCoord.y, so each pixel's alpha depends on its
    // position as well as its colour.
    return (""
            + "precision mediump float;"
            + "varying vec4 vColor;"
            + "void main() {"
            + "    gl_FragColor = abs(cos((vColor        * vec4(100.0, 1000.0, 10000.0,"
            + " gl_FragCoord.x*gl_FragCoord.y))));"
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
