/*
 * Checks the GPU fingerprint calls on DroidGuard. g renders the two scenes, h reads the GPU
 * string, and i and j read the two hashes. l takes the same twelve values as 48 bytes. Wrong
 * lengths and out-of-range values clear the result.
 */
package com.google.ccc.abuse.droidguard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GpuFingerprintTest {
  private final DroidGuard droidGuard =
      new DroidGuard(RuntimeEnvironment.getApplication(), "flow", new byte[] {1});

  /**
   * The helper builds twelve floats, all 0.25 except the first, so two parameters differ only in
   * their first value.
   */
  private static float[] parameter(float first) {
    float[] parameter = new float[12];
    Arrays.fill(parameter, 0.25f);
    parameter[0] = first;
    return parameter;
  }

  private long[] render(float[] parameter) {
    // g stores its results on the instance, so i and j must be read right after the call they
    // belong to.
    droidGuard.g(parameter);
    return new long[] {droidGuard.i(), droidGuard.j()};
  }

  @Test
  public void rendersTwoScenesAndHashesThem() {
    long[] hashes = render(parameter(0.5f));
    // The stub's vendor and renderer strings come back joined by a colon.
    assertEquals("stubs:ShadowGLES20", droidGuard.h());
    assertNotEquals(0L, hashes[0]);
    assertNotEquals(0L, hashes[1]);
    assertNotEquals(hashes[0], hashes[1]);

    long[] other = render(parameter(0.9f));
    assertNotEquals(hashes[0], other[0]);
    assertNotEquals(hashes[1], other[1]);
  }

  @Test
  public void otherLengthsClearTheResult() {
    render(parameter(0.5f));
    // An 11-float array does not render; it clears the GPU string and the hashes left by the
    // previous render.
    droidGuard.g(new float[11]);
    assertNull(droidGuard.h());
    assertEquals(0L, droidGuard.i());
    render(parameter(0.5f));
    // l expects exactly 48 bytes, twelve four-byte values, so 47 bytes clears the result the same
    // way.
    droidGuard.l(new byte[47]);
    assertNull(droidGuard.h());
    assertEquals(0L, droidGuard.j());
  }

  @Test
  public void parameterOutOfRangeLeavesHashesAtZero() {
    // The scene refuses a first value of 1.02, so both hashes stay 0.
    assertEquals(0L, render(parameter(1.02f))[0]);
    assertEquals(0L, droidGuard.j());
  }

  @Test
  public void bytesMapToTheFloatsThatGGets() {
    // The test expects these ints, read little-endian in this order, to give the same hashes as
    // the floats 0.5, 0.5, 0 and 1 built below.
    int[] ints = {1073741824, -1073741824, Integer.MIN_VALUE, Integer.MAX_VALUE};
    ByteBuffer bytes = ByteBuffer.allocate(48).order(ByteOrder.LITTLE_ENDIAN);
    for (int i = 0; i < 12; i++) {
      bytes.putInt(ints[i % 4]);
    }
    droidGuard.l(bytes.array());
    long[] fromBytes = {droidGuard.i(), droidGuard.j()};

    float[] floats = new float[12];
    for (int i = 0; i < 12; i++) {
      floats[i] = new float[] {0.5f, 0.5f, 0f, 1f}[i % 4];
    }
    long[] fromFloats = render(floats);
    assertNotEquals(0L, fromFloats[0]);
    assertEquals(fromFloats[0], fromBytes[0]);
    assertEquals(fromFloats[1], fromBytes[1]);
  }
}
