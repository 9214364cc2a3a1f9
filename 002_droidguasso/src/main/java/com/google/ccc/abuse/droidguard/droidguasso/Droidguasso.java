/*
 * Holds a fixed 32 by 32 surface size, an ordered list of two scenes and a SHA-1 digest. Each
 * render asks the configurator factory for an EGL setup, asks the renderer factory for a renderer
 * on it, and draws. It then keeps the GPU vendor and renderer strings and one 64-bit hash for each
 * scene's pixels. The factories get this instance and read width, height and scenes from it, so
 * those fields are shared state they depend on.
 */
package com.google.ccc.abuse.droidguard.droidguasso;

import java.nio.IntBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;

/**
 * Renders the FadeScene and the CosineScene on the GPU and hashes the two images.
 */
public final class Droidguasso {
  /**
   * The size of the surface, read by DefaultEglConfiguratorFactory.
   */
  final int width;
  final int height;

  /**
   * The scenes in drawing order, read by DefaultSceneRendererFactory.
   */
  final List<RenderScene> scenes;

  /**
   * Both factories are called again on every render, so no GL state carries over from one render
   * to the next.
   */
  private final EglConfiguratorFactory configuratorFactory;
  private final SceneRendererFactory rendererFactory;
  /**
   * One digest is reused for both hashes; each digest() call resets it before the next hash
   * starts.
   */
  private final MessageDigest digest;

  /**
   * gpu is set only after a successful draw and is not cleared at the start of render, so after a
   * failed render it still shows the previous value.
   */
  private String gpu;
  private long hash1;
  private long hash2;

  /**
   * Uses the system EGL and the Android OpenGL ES 2.0 calls.
   * @throws GlException If SHA-1 is not available.
   */
  public Droidguasso() throws GlException {
    width = 32;
    height = 32;
    scenes = new ArrayList<RenderScene>();
    scenes.add(new FadeScene());
    scenes.add(new CosineScene());
    gpu = "GPU not queried.";
    // The factories receive this instance while it is still being constructed. This only works
    // because width, height and scenes are assigned above; moving those lines below would give the
    // factories unset fields.
    configuratorFactory = new DefaultEglConfiguratorFactory(this, (EGL10) EGLContext.getEGL());
    rendererFactory = new DefaultSceneRendererFactory(this, new GlWrapper());
    try {
      digest = MessageDigest.getInstance("SHA-1");
    } catch (NoSuchAlgorithmException e) {
      throw new GlException(e);
    }
  }

  /**
   * Hashes the pixels, each least significant byte first, and packs the first 8 bytes of the
   * digest big-endian into a long.
   */
  private long hash(IntBuffer pixels) {
    // Rewinding to position 0 hashes the whole buffer whatever position the renderer left it at.
    // The rewind after the loop leaves the buffer at the start again.
    pixels.position(0);
    while (pixels.hasRemaining()) {
      int pixel = pixels.get();
      // Each pixel is fed low byte first, so 0x11223344 adds the bytes 0x44, 0x33, 0x22, 0x11.
      for (int shift = 0; shift < 32; shift += 8) {
        digest.update((byte) (pixel >> shift));
      }
    }
    pixels.position(0);
    byte[] bytes = digest.digest();
    long result = 0;
    // The & 0xFFL stops negative bytes from sign-extending. Digest bytes 01 02 03 04 05 06 07 08
    // give 0x0102030405060708.
    for (int i = 0; i < 8; i++) {
      result = (result << 8) | (bytes[i] & 0xFFL);
    }
    return result;
  }

  /**
   * Draws both scenes with deltas as the vertex color offsets and hashes their images. On a
   * GlException the hashes stay 0; the renderer, then the configurator, are always released.
   */
  public final void render(final float[] deltas) {
    // The hashes are cleared first, so a failed render reads as 0 rather than keeping an older
    // value.
    hash1 = 0;
    hash2 = 0;
    EglConfigurator configurator = null;
    SceneRenderer renderer = null;
    try {
      configurator = configuratorFactory.createConfigurator();
      renderer = rendererFactory.createRenderer(configurator);
      renderer.drawFrame(deltas);
      gpu = renderer.getVendor() + ":" + renderer.getRenderer();
      // Indices 0 and 1 follow the order of scenes, so hash1 belongs to the first scene in the
      // list.
      hash1 = hash(renderer.getPixels(0));
      hash2 = hash(renderer.getPixels(1));
    } catch (GlException e) {
      // The hashes stay 0.
    } finally {
      // The renderer was made on the configurator's context, so it is released first. A null check
      // is needed because either factory can fail before its object exists.
      if (renderer != null) {
        renderer.release();
      }
      if (configurator != null) {
        configurator.release();
      }
    }
  }

  public final String getGpu() {
    return gpu;
  }

  public final long getHash1() {
    return hash1;
  }

  public final long getHash2() {
    return hash2;
  }
}
