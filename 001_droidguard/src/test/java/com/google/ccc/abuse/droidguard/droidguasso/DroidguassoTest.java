/*
 * Tests the Droidguasso constructor that takes injected factories, scenes, size and digest, as
 * well as the default one. It shows that each hash depends only on the scene rendered in its slot,
 * and that a mismatch between surface and scene size gives zero hashes.
 */
package com.google.ccc.abuse.droidguard.droidguasso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DroidguassoTest {
  private static final float[] PARAMETER = {
    0.1f, 0.2f, 0.3f, 0.4f, 0.5f, 0.6f, 0.7f, 0.8f, 0.9f, 1f, 0f, 0.5f
  };

  /**
   * Each render calls the lambdas again, so every render gets its own size-by-size EGL surface and
   * a renderer on it. The renderer draws the scenes in the order given here.
   */
  private static Droidguasso withFactories(int size, Scene first, Scene second) throws Exception {
    EGL10 egl = (EGL10) EGLContext.getEGL();
    Gles20 gl = new Gles20Wrapper();
    List<Scene> scenes = Arrays.asList(first, second);
    return new Droidguasso(
        () -> new EglConfigurator(egl, size, size),
        configurator -> new GlRenderer(configurator, gl, scenes),
        first, second, size, size, MessageDigest.getInstance("SHA-1"));
  }

  @Test
  public void rendersDefaultScenesAndCallerSuppliedOnes() throws Exception {
    Droidguasso droidguasso = new Droidguasso();
    droidguasso.render(PARAMETER);
    assertEquals("stubs:ShadowGLES20", droidguasso.getGpu());
    assertNotEquals(0L, droidguasso.getHash1());
    // The image holds one element per pixel, 32 times 32 in all.
    assertEquals(32 * 32, droidguasso.getImage1().remaining());

    // Swapping the scene order swaps the two hashes. This shows that each hash comes from its own
    // scene alone and does not depend on what was drawn before it.
    Droidguasso swapped = withFactories(32, new ShaderHardScene(), new SimpleColorBlendingScene());
    swapped.render(PARAMETER);
    assertEquals(droidguasso.getHash2(), swapped.getHash1());
    assertEquals(droidguasso.getHash1(), swapped.getHash2());
  }

  @Test
  public void scenesOfAnotherSizeThanTheSurfaceLeaveHashesAtZero() throws Exception {
    // The surface is 16 pixels wide, which is not the size the scenes expect, so the render fails
    // and both hashes stay 0.
    Droidguasso droidguasso = withFactories(16, new ShaderHardScene(), new SimpleColorBlendingScene());
    droidguasso.render(PARAMETER);
    assertEquals(0L, droidguasso.getHash1());
    assertEquals(0L, droidguasso.getHash2());
  }
}
