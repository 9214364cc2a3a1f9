package com.google.ccc.abuse.droidguard.droidguasso;

import android.opengl.GLES20;

import java.nio.FloatBuffer;

/**
 * Utility class for methods commonly used with types defined by the OpenGL ES wrapper.
 */
public final class GlUtil {

  /**
   * Create and compile a shader.
   *
   * @param gl An Gles20Wrapper object.
   * @param type GLES20.GL_VERTEX_SHADER or GLES20.GL_FRAGMENT_SHADER.
   * @param shaderCode The source code in a string.
   * @return int A handle for the shader.
   * @throws DroidguassoException If the shader cannot be created or compiled.
   */
  public static int createShader(Gles20 gl, int type, String shaderCode)
      throws DroidguassoException {
    int shaderHandle = gl.glCreateShader(type);
    // glCreateShader returns 0 when it cannot create a shader.
    if (shaderHandle != 0) {
      // Pass in the shader source.
      gl.glShaderSource(shaderHandle, shaderCode);

      // Compile the shader.
      gl.glCompileShader(shaderHandle);

      // Get the compilation status.
      final int[] compileStatus = new int[1];
      gl.glGetShaderiv(shaderHandle, GLES20.GL_COMPILE_STATUS, compileStatus, 0);

      // If the compilation failed, get the info log and throw an exception.
      if (compileStatus[0] != GLES20.GL_TRUE) {
        String errLog = gl.glGetShaderInfoLog(shaderHandle);
        throw new DroidguassoException("Shader compilation failed. " + errLog);
      }
    } else {
      throw new DroidguassoException("glCreateShader", gl.glGetError());
    }
    return shaderHandle;
  }

  /**
   * Fill in the output vertex colors.
   *
   * @param baseColors The base colors.
   * @param parameters The input parameters, an array of floats.
   * @param factor The factor applied to the parameters.
   * @param vertexBuffer A buffer receiving the colors as floats.
   * @throws DroidguassoException If the parameter(s) don't pass verification.
   */
  public static void fillInVertexColors(float[] baseColors, float[] parameters,
      float factor, FloatBuffer vertexBuffer) throws DroidguassoException {
    // The parameter is verified before the buffer is cleared, so bad input leaves the buffer
    // unchanged.
    verifyParameter(parameters);
    // clear sets the position to 0 without erasing. After the loop the position sits just past the
    // last float written.
    vertexBuffer.clear();
    // Each entry is base + parameter * factor. For example, base 0.2, parameter 0.5 and factor 0.4
    // give 0.4. The 12 entries are VERTEX_COUNT * VERTEX_COLOR_DIMENSION = 3 * 4, one RGBA color
    // per vertex. baseColors must hold at least 12 values.
    for (int i = 0; i < GlUtil.PARAMETER_LENGTH; i++) {
      vertexBuffer.put(baseColors[i] + (parameters[i] * factor));
    }
  }

  /**
   * Fill in the vertex position information.
   *
   * @param vertexPositions The vertex positions.
   * @param vertexBuffer A buffer holding the vertex coordinates as floats.
   */
  public static void fillInVertexPositions(float[] vertexPositions, FloatBuffer vertexBuffer) {
    // Every coordinate is copied. The buffer's capacity must hold them all, or put throws
    // BufferOverflowException.
    vertexBuffer.clear();
    for (float coordinate: vertexPositions) {
      vertexBuffer.put(coordinate);
    }
  }

  /**
   * Get a shader attribute handle.
   *
   * @param gl An object that that can execute OpenGL ES commands.
   * @param program OpenGL ES program handle.
   * @param varName The name of the variable that we are getting a handle for.
   * @return int The handle.
   * @throws DroidguassoException If the attribute cannot be found.
   */
  public static int getVertexShaderAttribHandle(Gles20 gl, int program, final String varName)
      throws DroidguassoException {
    int attribHandle = gl.glGetAttribLocation(program, varName);
    // glGetAttribLocation returns -1 when the program has no active attribute with that name.
    if (attribHandle == GlUtil.NULL_ATTRIBUTE_HANDLE) {
      throw new DroidguassoException("glGetAttribLocation", gl.glGetError());
    }
    return attribHandle;
  }

  /**
   * Verifies the input array to be a legal parameter.
   *
   * @param parameter The input to be verified.
   * @throws DroidguassoException If the parameter fails verification.
   */
  public static void verifyParameter(float[] parameter) throws DroidguassoException {
    if (parameter == null) {
      throw new DroidguassoException("The parameter is null.");
    }
    // The parameter must hold exactly PARAMETER_LENGTH floats, one for each color component of
    // each vertex.
    if (parameter.length != GlUtil.PARAMETER_LENGTH) {
      throw new DroidguassoException("Wrong number of floats in the parameter.");
    }
    for (int i = 0; i < parameter.length; i++) {
      // Values up to EPS outside [0, 1] are accepted: -0.01 and 1.01 pass, while -0.02 fails.
      if (parameter[i] < -EPS || parameter[i] > 1.0 + EPS) {
        throw new DroidguassoException("Floats in the parameter are out of the range [0, 1].");
      }
    }
  }

  /** Tolerance for the range check of the parameter. */
  private static final double EPS = 0.01;

  /** Length of the parameter. */
  public static final int PARAMETER_LENGTH = 12;

  /** The number of vertices. */
  public static final int VERTEX_COUNT = 3;

  /** Every vertex has a 4-vector of floats associated with it. */
  public static final int VERTEX_COLOR_DIMENSION = 4;

  /** Every vertex has a 4-vector of floats associated with it. */
  public static final int VERTEX_POSITION_DIMENSION = 4;

  /** The input name of the vertex color vector in the vertex shader. */
  public static final String VERTEX_COLOR_INPUT_VARIABLE = "aColor";

  /** The name of output vertex color vector in the vertex shader. */
  public static final String VERTEX_COLOR_OUTPUT_VARIABLE = "vColor";

  /** The name of input color from the vertex computation to the fragment shader. */
  public static final String FRAGMENT_COLOR_INPUT_VARIABLE = "vColor";

  /** The name of vertex position input in the vertex shader. */
  public static final String POSITION_INPUT_VARIABLE = "aPosition";

  /** Handle value meaning that no attribute or shader is present. */
  public static final int NULL_ATTRIBUTE_HANDLE = -1;

  /** The position and color information for the triangle is passed by the vertex shader. */
  public static final String VERTEX_SHADER_CODE = "precision mediump float;"
      + "attribute vec4 " + POSITION_INPUT_VARIABLE + ";"
      + "attribute vec4 " + VERTEX_COLOR_INPUT_VARIABLE + ";"
      + "varying vec4 " + VERTEX_COLOR_OUTPUT_VARIABLE + ";"
      + "void main(void) {"
      + "    gl_Position = " + POSITION_INPUT_VARIABLE + ";"
      + "    " + VERTEX_COLOR_OUTPUT_VARIABLE +
      " = " + VERTEX_COLOR_INPUT_VARIABLE + ";"
      + "}";

  /** The dummy fragment shader code for the compute renderer. */
  public static final String DUMMY_FRAGMENT_SHADER = "precision mediump float;" + "varying vec4 "
      + FRAGMENT_COLOR_INPUT_VARIABLE + ";" + "void main() {"
      + "    gl_FragColor = " + FRAGMENT_COLOR_INPUT_VARIABLE + ";"
      + "}";
}
