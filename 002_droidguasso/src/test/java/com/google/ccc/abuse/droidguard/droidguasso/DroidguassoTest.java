/*
 * Renders the default FadeScene and CosineScene. It checks that the two hashes differ from each
 * other and change when the parameter changes, and that invalid input clears the hashes from an
 * earlier render.
 */
package com.google.ccc.abuse.droidguard.droidguasso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DroidguassoTest {
  private static float[] parameter(float first) {
    // Only the first value varies; the other eleven stay fixed and lie between 0 and 1.
    return new float[] {first, 0.2f, 0.3f, 0.4f, 0.5f, 0.6f, 0.7f, 0.8f, 0.9f, 1f, 0f, 0.5f};
  }

  @Test
  public void rendersFadeAndCosineScenes() throws Exception {
    Droidguasso droidguasso = new Droidguasso();
    droidguasso.render(parameter(0.1f));
    long hash1 = droidguasso.getHash1();
    long hash2 = droidguasso.getHash2();
    assertEquals("stubs:ShadowGLES20", droidguasso.getGpu());
    assertNotEquals(0L, hash1);
    assertNotEquals(hash1, hash2);

    droidguasso.render(parameter(0.6f));
    assertNotEquals(hash1, droidguasso.getHash1());
    assertNotEquals(hash2, droidguasso.getHash2());
  }

  @Test
  public void parameterOutOfRangeOrOfOtherLengthResetsHashesToZero() throws Exception {
    Droidguasso droidguasso = new Droidguasso();
    droidguasso.render(parameter(0.1f));
    // -0.02 is out of range, and since the earlier render left nonzero hashes, a 0 here shows that
    // render resets them.
    droidguasso.render(parameter(-0.02f));
    assertEquals(0L, droidguasso.getHash1());
    droidguasso.render(parameter(0.1f));
    // An 11-element array counts as invalid as well, so the hashes are cleared again.
    droidguasso.render(new float[11]);
    assertEquals(0L, droidguasso.getHash2());
  }
}
