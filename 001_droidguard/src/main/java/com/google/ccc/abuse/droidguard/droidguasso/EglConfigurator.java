package com.google.ccc.abuse.droidguard.droidguasso;

import android.opengl.EGL14;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/** A class to configure the EGL subsystem. */
public class EglConfigurator {

  /** Length of the configurations array. */
  private static final int CONFIG_SIZE = 1;

  /**
   * EGL10 does not define this attribute. Paired with the value 2 below, it requests an OpenGL ES
   * 2.0 context.
   */
  private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;

  /** Attributes for eglCreateContext. */
  private static final int[] CREATE_CONTEXT_ATTRIB_LIST = {EGL_CONTEXT_CLIENT_VERSION, 2,
                                                           EGL10.EGL_NONE};

  /**
   * Attributes for eglChooseConfig: 8 bits per RGBA channel, pbuffer surfaces and OpenGL ES 2.0
   * rendering.
   */
  private static final int[] CHOOSE_CONFIG_ATTRIB_LIST = {EGL10.EGL_RED_SIZE,
                                                          8,
                                                          EGL10.EGL_GREEN_SIZE,
                                                          8,
                                                          EGL10.EGL_BLUE_SIZE,
                                                          8,
                                                          EGL10.EGL_ALPHA_SIZE,
                                                          8,
                                                          EGL10.EGL_SURFACE_TYPE,
                                                          EGL10.EGL_PBUFFER_BIT,
                                                          EGL10.EGL_RENDERABLE_TYPE,
                                                          EGL14.EGL_OPENGL_ES2_BIT,
                                                          EGL10.EGL_NONE};

  private final EGL10 egl;

  private EGLDisplay display;

  private EGLConfig config;

  private EGLSurface surface;

  private EGLContext context;

  private final int width;

  private final int height;

  /**
   * An EglConfigurator object needs an egl object, width, and height.
   *
   * @param egl An object from the object factory EGLContext.
   * @param width The width to make the pixel buffer.
   * @param height The height to make the pixel buffer.
   */
  public EglConfigurator(EGL10 egl, int width, int height) throws DroidguassoException {
    // The sizes are checked before any EGL call, so a bad size opens no EGL resources.
    if ((width <= 0) || (height <= 0)) {
      throw new DroidguassoException("EglConfigurator: dimensions are not positive.");
    }
    this.egl = egl;
    this.width = width;
    this.height = height;
    try {
      // The order matters: each step uses a handle made by an earlier one, from display to config,
      // then to context and surface, then to making them current.
      doEglGetDisplay();
      doEglInitialize();
      doEglChooseConfig();
      doEglCreateContext();
      doEglCreatePbufferSurface();
      doEglMakeCurrent();
    } catch (DroidguassoException e) {
      // The caller never receives this object, so whatever earlier steps created is released here
      // before the exception is rethrown.
      close();
      throw e;
    }
  }

  private void doEglChooseConfig() throws DroidguassoException {
    EGLConfig[] configs = new EGLConfig[CONFIG_SIZE];
    int[] numConfigs = new int[1];
    // Only one config is requested. numConfigs receives how many configs matched the attributes.
    if (!egl.eglChooseConfig(
        display, CHOOSE_CONFIG_ATTRIB_LIST, configs, CONFIG_SIZE, numConfigs)) {
      throw new DroidguassoException("eglChooseConfig", egl.eglGetError());
    }
    // A successful call can still find no matching config, and that case is treated as a failure
    // too.
    if (numConfigs[0] == 0) {
      throw new DroidguassoException("eglChooseConfig", egl.eglGetError());
    }
    config = configs[0];
  }

  private void doEglCreateContext() throws DroidguassoException {
    context = egl.eglCreateContext(
        display, config, EGL10.EGL_NO_CONTEXT, CREATE_CONTEXT_ATTRIB_LIST);
    if (EGL10.EGL_NO_CONTEXT.equals(context)) {
      throw new DroidguassoException("eglCreateContext", egl.eglGetError());
    }
  }

  private void doEglCreatePbufferSurface() throws DroidguassoException {
    // The offscreen surface gets exactly the width and height checked in the constructor.
    int[] attribs = {EGL10.EGL_WIDTH, width, EGL10.EGL_HEIGHT, height, EGL10.EGL_NONE};
    surface = egl.eglCreatePbufferSurface(display, config, attribs);
    if (EGL10.EGL_NO_SURFACE.equals(surface)) {
      throw new DroidguassoException("eglCreatePbufferSurface", egl.eglGetError());
    }
  }

  private void doEglGetDisplay() throws DroidguassoException {
    display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
    if (EGL10.EGL_NO_DISPLAY.equals(display)) {
      throw new DroidguassoException("eglGetDisplay", egl.eglGetError());
    }
  }

  private void doEglInitialize() throws DroidguassoException {
    // versionInfo receives the major and minor EGL version and is not used afterwards.
    int[] versionInfo = new int[2];
    if (!egl.eglInitialize(display, versionInfo)) {
      throw new DroidguassoException("eglInitialize", egl.eglGetError());
    }
  }

  private void doEglMakeCurrent() throws DroidguassoException {
    if (!egl.eglMakeCurrent(display, surface, surface, context)) {
      throw new DroidguassoException("eglMakeCurrent", egl.eglGetError());
    }
  }

  /**
   * Close the EGL context.
   *
   * <p>The close method can be called whether or not the EGL context has been initialized. This
   * allows us to call it safely when there may be a problem during construction.
   */
  public void close() {
    // Each handle is set to null after it is released, so calling close again, or after a partial
    // construction, skips the finished steps.
    if (surface != null) {
      egl.eglDestroySurface(display, surface);
      surface = null;
      // The surface and context are unbound from the current thread before the context is
      // destroyed below.
      egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
    }
    if (context != null) {
      egl.eglDestroyContext(display, context);
      context = null;
    }
    // A config needs no release call, so it is only dropped.
    config = null;
    if (display != null) {
      // The display is terminated last, because the destroy calls above still need it.
      egl.eglTerminate(display);
      display = null;
    }
  }

  /**
   * Get the height of the EGL output buffer.
   *
   * @return The height of the EGL output buffer.
   */
  public int getHeight() {
    return height;
  }

  /**
   * Get the width of the EGL output buffer.
   *
   * @return The width of the EGL output buffer.
   */
  public int getWidth() {
    return width;
  }
}
