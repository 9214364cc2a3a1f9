package gles;

import android.opengl.GLES20;
import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the GPU's OpenGL ES 2.0, not a real renderer: a Robolectric shadow of GLES20 with
 * the calls that Droidguasso makes. glDrawArrays takes one triangle from the attribute buffers,
 * and glReadPixels writes each pixel as the vertex colours interpolated at its centre where the
 * triangle covers it, else the clear colour. No fragment shader is run.
 */
@Implements(GLES20.class)
public class ShadowGLES20 {
  private static final String VENDOR = "stubs";
  private static final String RENDERER = "ShadowGLES20";
  private static final int POSITION = 0;
  private static final int COLOR = 1;

  private static int lastHandle;
  private static final FloatBuffer[] attributes = new FloatBuffer[2];
  private static final int[] strides = new int[2];
  private static float[] clearColor = new float[4];
  /** Per vertex x, y, w in clip space, then the colour as RGBA. */
  private static float[][] triangle;

  @Implementation
  protected static int glCreateShader(int type) {
    return ++lastHandle;
  }

  @Implementation
  protected static int glCreateProgram() {
    return ++lastHandle;
  }

  @Implementation
  protected static void glGetShaderiv(int shader, int pname, int[] params, int offset) {
    // Compile status is always GL_TRUE here, whatever the source. GLES20 reports the real compile
    // result.
    if (pname == GLES20.GL_COMPILE_STATUS) {
      params[offset] = GLES20.GL_TRUE;
    }
  }

  @Implementation
  protected static void glGetProgramiv(int program, int pname, int[] params, int offset) {
    if (pname == GLES20.GL_LINK_STATUS) {
      params[offset] = GLES20.GL_TRUE;
    }
  }

  @Implementation
  protected static int glGetAttribLocation(int program, String name) {
    // Locations are fixed by name and the program is ignored. In GLES20 the linked program decides
    // them.
    return "aPosition".equals(name) ? POSITION : "aColor".equals(name) ? COLOR : -1;
  }

  @Implementation
  protected static String glGetString(int name) {
    return name == GLES20.GL_VENDOR ? VENDOR : name == GLES20.GL_RENDERER ? RENDERER : null;
  }

  @Implementation
  protected static void glClearColor(float red, float green, float blue, float alpha) {
    clearColor = new float[] {red, green, blue, alpha};
  }

  @Implementation
  protected static void glClear(int mask) {
    // The mask is ignored and no buffer is written; only the drawn triangle is dropped.
    triangle = null;
  }

  /** Keeps the buffer from its current position, as GL keeps the pointer. */
  @Implementation
  protected static void glVertexAttribPointer(
      int index, int size, int type, boolean normalized, int stride, Buffer ptr) {
    attributes[index] = ((FloatBuffer) ptr).slice();
    strides[index] = stride == 0 ? size : stride / 4;
  }

  @Implementation
  protected static void glDrawArrays(int mode, int first, int count) {
    // mode and count are ignored and exactly three vertices are read. GLES20 draws count vertices
    // the way mode says.
    triangle = new float[3][];
    for (int v = 0; v < 3; v++) {
      int at = (first + v) * strides[POSITION];
      int colorAt = (first + v) * strides[COLOR];
      FloatBuffer position = attributes[POSITION];
      FloatBuffer color = attributes[COLOR];
      triangle[v] = new float[] {
        position.get(at), position.get(at + 1), position.get(at + 3),
        color.get(colorAt), color.get(colorAt + 1), color.get(colorAt + 2), color.get(colorAt + 3)
      };
    }
  }

  /** Writes RGBA bytes, red in the low byte, one int a pixel, the bottom row first. */
  @Implementation
  protected static void glReadPixels(
      int x, int y, int width, int height, int format, int type, Buffer pixels) {
    IntBuffer out = (IntBuffer) pixels;
    int start = out.position();
    for (int row = 0; row < height; row++) {
      for (int column = 0; column < width; column++) {
        float[] color =
            colorAt(2f * (x + column + 0.5f) / width - 1, 2f * (y + row + 0.5f) / height - 1);
        int pixel = 0;
        for (int c = 0; c < 4; c++) {
          pixel |= Math.round(Math.max(0f, Math.min(1f, color[c])) * 255) << (8 * c);
        }
        out.put(start + row * width + column, pixel);
      }
    }
  }

  /** The triangle's colour at a point in normalized device coordinates, else the clear colour. */
  private static float[] colorAt(float px, float py) {
    if (triangle == null) {
      return clearColor;
    }
    float[] a = triangle[0];
    float[] b = triangle[1];
    float[] c = triangle[2];
    float ax = a[0] / a[2], ay = a[1] / a[2];
    float bx = b[0] / b[2], by = b[1] / b[2];
    float cx = c[0] / c[2], cy = c[1] / c[2];
    float area = (bx - ax) * (cy - ay) - (cx - ax) * (by - ay);
    float wa = ((bx - px) * (cy - py) - (cx - px) * (by - py)) / area;
    float wb = ((cx - px) * (ay - py) - (ax - px) * (cy - py)) / area;
    float wc = 1 - wa - wb;
    if (area == 0 || wa < 0 || wb < 0 || wc < 0) {
      return clearColor;
    }
    float[] color = new float[4];
    for (int i = 0; i < 4; i++) {
      color[i] = wa * a[3 + i] + wb * b[3 + i] + wc * c[3 + i];
    }
    return color;
  }
}
