package com.google.ccc.abuse.droidguard.droidguasso;

import java.nio.IntBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;

/**
 * Renders scenes on the GPU and computes hashes of the rendered images.
 *
 * <p>Droidguasso is built from several layers:
 *
 * <ul>
 *   <li>An object of class EglConfigurator initializes an EGL context and destroys it when
 *       done.
 *   <li>An object of class GlRenderer queries the GPU, sets up a shared vertex shader and renders
 *       every scene through a SceneRenderer.
 *   <li>Droidguasso computes hashes of the buffers containing the output images of the scenes.
 * </ul>
 */
public class Droidguasso {

  private final EglConfiguratorFactory eglConfiguratorFactory;

  private final GlRendererFactory glRendererFactory;

  private final MessageDigest messageDigest;

  private long hash1 = 0;

  private long hash2 = 0;

  private String gpu = "GPU not queried.";

  private IntBuffer image1 = null;

  private IntBuffer image2 = null;

  /** The list of scenes. */
  private final List<Scene> scenes;

  private final int width;

  private final int height;

  /**
   * Creates a Droidguasso with the default scenes, the system EGL and the Android OpenGL ES 2.0
   * calls.
   *
   * @throws DroidguassoException If SHA-1 is not available.
   */
  public Droidguasso() throws DroidguassoException {
    // Each render call uses this EGL object to build a fresh configurator through the factory
    // below.
    EGL10 egl = (EGL10) EGLContext.getEGL();

    scenes = new ArrayList<Scene>();
    scenes.add(new SimpleColorBlendingScene());
    scenes.add(new ShaderHardScene());

    // The output size comes from the first scene. GlRenderer rejects any scene whose size differs,
    // so both default scenes must share it.
    this.width = scenes.get(0).getWidth();
    this.height = scenes.get(0).getHeight();

    eglConfiguratorFactory = new EglConfiguratorFactory() {
      @Override
      public EglConfigurator make() throws DroidguassoException {
        return new EglConfigurator(egl, width, height);
      }
    };
    // Every GlRenderer this factory makes shares the same wrapper.
    final Gles20Wrapper gl = new Gles20Wrapper();
    glRendererFactory = new GlRendererFactory() {
      @Override
      public GlRenderer make(EglConfigurator eglConfigurator) throws DroidguassoException {
        return new GlRenderer(eglConfigurator, gl, scenes);
      }
    };
    try {
      messageDigest = MessageDigest.getInstance("SHA-1");
    } catch (NoSuchAlgorithmException e) {
      throw new DroidguassoException(e);
    }
  }

  /**
   * Creates a Droidguasso from the given factories, scenes, dimensions and digest.
   */
  public Droidguasso(
      EglConfiguratorFactory eglConfiguratorFactory,
      GlRendererFactory glRendererFactory,
      Scene scene1,
      Scene scene2,
      int width,
      int height,
      MessageDigest messageDigest) {
    this.eglConfiguratorFactory = eglConfiguratorFactory;
    this.glRendererFactory = glRendererFactory;
    this.scenes = new ArrayList<Scene>();
    this.scenes.add(scene1);
    this.scenes.add(scene2);
    this.width = width;
    this.height = height;
    this.messageDigest = messageDigest;
  }

  /** Hashes the pixels of an IntBuffer and returns the first 8 bytes of the digest as a long. */
  private long computeHash(IntBuffer outBuffer) {
    // Rewinding first makes the hash cover the whole buffer whatever its position. Rewinding
    // afterwards leaves the buffer at position 0 for callers of getImage1 and getImage2.
    outBuffer.position(0);
    // Feed every pixel to the digest, least significant byte first.
    while (outBuffer.hasRemaining()) {
      int pixel = outBuffer.get();
      // The bytes come from the int value, not from the buffer's memory, so the digest does not
      // depend on the buffer's byte order.
      messageDigest.update((byte) ((pixel >> 0) & 0xff));
      messageDigest.update((byte) ((pixel >> 8) & 0xff));
      messageDigest.update((byte) ((pixel >> 16) & 0xff));
      messageDigest.update((byte) ((pixel >> 24) & 0xff));
    }
    outBuffer.position(0);

    // digest() also resets the MessageDigest, so the second image's hash does not include the
    // first image's bytes.
    byte[] bytes = messageDigest.digest();
    long result = 0;
    // The first 8 digest bytes are packed big-endian: bytes 01 02 03 04 05 06 07 08 give
    // 0x0102030405060708. The 0xFF mask stops negative bytes from sign-extending over the higher
    // bits.
    for (int i = 0; i < 8; i++) {
      result = (result << 8) | (bytes[i] & 0xFFL);
    }
    return result;
  }

  /**
   * A getter for GPU vendor and renderer information.
   */
  public String getGpu() {
    return gpu;
  }

  /**
   * A getter for the hash of the first output image of the GPU output.
   */
  public long getHash1() {
    return hash1;
  }

  /**
   * A getter for the hash of the second output image of the GPU output.
   */
  public long getHash2() {
    return hash2;
  }

  /**
   * Gets the height of images to be processed.
   */
  public int getHeight() {
    return height;
  }

  /**
   * A getter for the GPU output.
   */
  public IntBuffer getImage1() {
    return image1;
  }

  /**
   * A getter for a second output image of the GPU output.
   */
  public IntBuffer getImage2() {
    return image2;
  }

  public int getWidth() {
    return width;
  }

  /**
   * Do the GPU computation on the parameter and compute a hash.
   *
   * <p>The GPU resources are always closed, whether or not the rendering succeeded.
   *
   * @param parameter A parameter that is interpreted as vertex colors and converted to OpenGL ES
   *     attributes.
   */
  public void render(float[] parameter) {
    // The hashes are reset so a failed render reports 0 instead of the previous run's values. gpu,
    // image1 and image2 are not reset and may keep earlier values.
    hash1 = 0;
    hash2 = 0;

    EglConfigurator eglConfigurator = null;
    GlRenderer glRenderer = null;
    try {
      eglConfigurator = eglConfiguratorFactory.make();
      glRenderer = glRendererFactory.make(eglConfigurator);
      glRenderer.render(parameter);
      gpu = glRenderer.getVendor() + ":" + glRenderer.getRenderer();
      image1 = glRenderer.getImage(0);
      image2 = glRenderer.getImage(1);

      hash1 = computeHash(image1);
      hash2 = computeHash(image2);
    } catch (DroidguassoException e) {
      // The catch block only exists in order to close resources and get out.
    } finally {
      // The renderer is closed before the configurator, because its shaders belong to the EGL
      // context that the configurator destroys.
      if (glRenderer != null) {
        glRenderer.close();
      }
      if (eglConfigurator != null) {
        eglConfigurator.close();
      }
    }
  }
}
