/*
 * Creates an offscreen EGL pbuffer surface of a fixed size and makes an OpenGL ES 2 context
 * current on it, all inside the constructor. If any step fails, whatever was already created is
 * released and the exception is rethrown, so a constructed object has made its context current.
 * release() tears the objects down in reverse order and nulls each field, so calling it a second
 * time does nothing.
 */
package com.google.ccc.abuse.droidguard.droidguasso;

import android.opengl.EGL14;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * Sets up an offscreen EGL pbuffer surface of the given size with an OpenGL ES 2 context.
 */
public final class EglConfigurator {
  private final EGL10 egl;
  private final int width;
  private final int height;

  private EGLDisplay display;
  private EGLConfig config;
  private EGLContext context;
  private EGLSurface surface;

  /**
   * Requests an 8-bit RGBA config that can back a pbuffer and render OpenGL ES 2; EGL needs the
   * closing EGL_NONE as the list terminator.
   */
  private static final int[] configAttribs = new int[] {
    EGL10.EGL_RED_SIZE, 8,
    EGL10.EGL_GREEN_SIZE, 8,
    EGL10.EGL_BLUE_SIZE, 8,
    EGL10.EGL_ALPHA_SIZE, 8,
    EGL10.EGL_SURFACE_TYPE, EGL10.EGL_PBUFFER_BIT,
    EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
    EGL10.EGL_NONE
  };

  /**
   * Asks for an OpenGL ES 2 context, matching the renderable type requested in configAttribs.
   */
  private static final int[] contextAttribs = new int[] {
    EGL14.EGL_CONTEXT_CLIENT_VERSION,
    2,
    EGL10.EGL_NONE
  };

  public EglConfigurator(final EGL10 egl, final int width, final int height)
      throws GlException {
    GlException currentGlException = null;
    // Checked before any EGL call, so nothing needs releasing on this path; the pbuffer and
    // SceneProgram's pixel buffer are both sized from these values.
    if (width <= 0 || height <= 0) {
      throw new GlException("EglConfigurator: dimensions are not positive.");
    }
    this.egl = egl;
    this.width = width;
    this.height = height;
    try {
      display = this.egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
      if (EGL10.EGL_NO_DISPLAY.equals(display)) {
        throw new GlException("eglGetDisplay", this.egl.eglGetError());
      }
      int[] versions = new int[2];
      if (!this.egl.eglInitialize(display, versions)) {
        throw new GlException("eglInitialize", this.egl.eglGetError());
      }
      EGLConfig[] configs = new EGLConfig[1];
      int[] numConfigs = new int[1];
      // Only one config is requested; a call that succeeds but matches none leaves numConfigs[0]
      // at 0, which is treated as a failure too.
      if (!this.egl.eglChooseConfig(display, configAttribs, configs, 1, numConfigs)) {
        throw new GlException("eglChooseConfig", this.egl.eglGetError());
      } else if (numConfigs[0] == 0) {
        throw new GlException("eglChooseConfig", this.egl.eglGetError());
      }
      config = configs[0];
      context = this.egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT, contextAttribs);
      if (EGL10.EGL_NO_CONTEXT.equals(context)) {
        throw new GlException("eglCreateContext", this.egl.eglGetError());
      }
      int[] surfaceAttribs = new int[] {
        EGL10.EGL_WIDTH, this.width,
        EGL10.EGL_HEIGHT, this.height,
        EGL10.EGL_NONE
      };
      surface = this.egl.eglCreatePbufferSurface(display, config, surfaceAttribs);
      if (EGL10.EGL_NO_SURFACE.equals(surface)) {
        throw new GlException("eglCreatePbufferSurface", this.egl.eglGetError());
      }
      if (!this.egl.eglMakeCurrent(display, surface, surface, context)) {
        throw new GlException("eglMakeCurrent", this.egl.eglGetError());
      }
    } catch (GlException e) {
      // The exception is held and rethrown in finally after release(), so partly built EGL objects
      // are freed before the caller sees the failure.
      currentGlException = e;
    } finally {
      if (currentGlException != null) {
        release();
        throw currentGlException;
      }
    }
  }

  public final int getWidth() {
   return width;
  }

  public final int getHeight() {
   return height;
  }

  public final void release() {
    // The surface is destroyed and the display unbound from any surface and context before the
    // context itself is destroyed.
    if (surface != null) {
      egl.eglDestroySurface(display, surface);
      surface = null;
      egl.eglMakeCurrent(display,
          EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
    }
    if (context != null) {
      egl.eglDestroyContext(display, context);
      context = null;
    }
    config = null;
    if (display != null) {
      egl.eglTerminate(display);
      display = null;
    }
  }
}
