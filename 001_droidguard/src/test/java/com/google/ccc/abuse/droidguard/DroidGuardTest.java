/*
 * Exercises DroidGuard under Robolectric. It covers the step-by-step path (init, ss, dump, close)
 * and the one-shot run path, refusal of an empty program, repeated close, the logging descriptor
 * passed in extras, the errors from the Bundle constructor, the rb/wb and rd/wd slots, the driver
 * fingerprint k() and the library loader. In the expected output, the flow name comes first and
 * the argument pairs come last in map order; the 3 matches PROGRAM's length.
 */
package com.google.ccc.abuse.droidguard;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DroidGuardTest {
  private static final byte[] PROGRAM = {7, 8, 9};

  private final Context context = RuntimeEnvironment.getApplication();

  /**
   * A LinkedHashMap keeps insertion order, which is why the expected strings list a=1 before b=2.
   */
  private static Map<String, String> args() {
    Map<String, String> args = new LinkedHashMap<>();
    args.put("a", "1");
    args.put("b", "2");
    return args;
  }

  private static String text(byte[] bytes) {
    return new String(bytes, UTF_8);
  }

  @Test
  public void runsProgramStepByStepAndInOneRun() {
    DroidGuard droidGuard = new DroidGuard(context, "flow", PROGRAM);
    assertTrue(droidGuard.init());
    assertEquals("flow:3;a=1;b=2", text(droidGuard.ss(args())));
    assertArrayEquals(PROGRAM, droidGuard.dump());
    droidGuard.close();

    // run gives the same bytes that init followed by ss gave, with this instance's flow name at
    // the front.
    assertEquals("login:3;a=1;b=2", text(new DroidGuard(context, "login", PROGRAM).run(args())));
  }

  @Test
  public void refusedProgramFailsInitAndRun() {
    // An empty program is refused without any exception: init returns false, and both ss and run
    // return null.
    DroidGuard droidGuard = new DroidGuard(context, "flow", new byte[0]);
    assertFalse(droidGuard.init());
    assertNull(droidGuard.ss(args()));
    assertNull(droidGuard.run(args()));
  }

  @Test
  public void closeBeforeInitAndTwiceIsHarmless() {
    // Calling close before init does not stop a later init from succeeding. Once close has run, ss
    // and dump return null, and a second close does no harm.
    DroidGuard droidGuard = new DroidGuard(context, "flow", PROGRAM);
    droidGuard.close();
    assertTrue(droidGuard.init());
    droidGuard.close();
    droidGuard.close();
    assertNull(droidGuard.ss(args()));
    assertNull(droidGuard.dump());
  }

  @Test
  public void nullArgumentMapGivesNoPairs() {
    // A null map counts as empty, so the output holds only the name and length part with no pairs.
    assertEquals("flow:3", text(new DroidGuard(context, "flow", PROGRAM).run(null)));
  }

  @Test
  public void loggingDescriptorGetsVmLinesAndIsClosed() throws Exception {
    File log = File.createTempFile("droidguard", ".log");
    // The descriptor is passed under the extras key "fd". Each ss call appends its output and a
    // newline to it, and close closes it, as the valid() check shows.
    ParcelFileDescriptor fd = ParcelFileDescriptor.open(log, ParcelFileDescriptor.MODE_READ_WRITE);
    Bundle extras = new Bundle();
    extras.putParcelable("fd", fd);

    DroidGuard droidGuard = new DroidGuard(context, "flow", PROGRAM, null, extras);
    droidGuard.init();
    droidGuard.ss(args());
    droidGuard.ss(null);
    droidGuard.close();

    assertEquals("flow:3;a=1;b=2\nflow:3\n", new String(Files.readAllBytes(log.toPath()), UTF_8));
    assertFalse(fd.getFileDescriptor().valid());
  }

  private RuntimeException appSideStartError(byte[] signature) {
    // The program goes under "b", the signature under "c" and the flow name under "d". The
    // constructor throws a RuntimeException whose message names the check that failed.
    Bundle bundle = new Bundle();
    bundle.putByteArray("b", PROGRAM);
    bundle.putByteArray("c", signature);
    bundle.putString("d", "flow");
    return assertThrows(RuntimeException.class, () -> new DroidGuard(context, bundle));
  }

  @Test
  public void appSideStartRefusesUnverifiedProgram() {
    // A signature is present here but does not match, so the error names the bytecode check.
    assertEquals("Failed to verify bytecode.", appSideStartError(new byte[256]).getMessage());
  }

  @Test
  public void appSideStartRefusesMissingSignature() {
    // With no signature at all, the message names the signature check instead.
    assertEquals("Failed to verify signature.", appSideStartError(null).getMessage());
  }

  @Test
  public void closeClearsStartArgumentsButKeepsSharedData() {
    DroidGuard droidGuard = new DroidGuard(context, "flow", PROGRAM);
    Object startArguments = new Object();
    Object sharedData = new Object();
    // wb/rb and wd/rd act as set/get pairs, but close clears only the rb slot.
    droidGuard.wb(startArguments);
    droidGuard.wd(sharedData);
    assertSame(startArguments, droidGuard.rb());
    droidGuard.close();
    assertNull(droidGuard.rb());
    assertSame(sharedData, droidGuard.rd());
  }

  @Test
  public void driverFingerprintHashesTheEmptyDriverList() {
    // This host has no /vendor/lib/egl, /system/lib/egl nor egl.cfg: SHA-1 of "[]".
    assertEquals("97d170e1550eee4afc0af065b78cda302a97674c", new DroidGuard(context, "f", PROGRAM).k());
  }

  @Test
  public void extractingLoaderCopiesLibraryBesideArchive() throws Exception {
    // The class's static block has loaded "droidguard" from java.library.path.
    DroidGuard.entryHelperNative(0);
    // The copy is deleted first, so the assertion proves that this call to the loader wrote it.
    File copy = new File("target/native/archive/libdroidguard.so");
    copy.delete();
    // loadDroidGuardLibrary is private and static, so reflection opens it and invoke takes null as
    // the receiver.
    Method load = DroidGuard.class.getDeclaredMethod("loadDroidGuardLibrary");
    load.setAccessible(true);
    load.invoke(null);
    assertTrue(copy.isFile());
  }
}
