/*
 * Builds a SceneRenderer over a given EGL configurator, using the wrapper and scenes list supplied
 * at construction; each createRenderer call compiles a fresh set of shader programs.
 */
package com.google.ccc.abuse.droidguard.droidguasso;

/**
 * The default implementation of the SceneRendererFactory interface.
 */
final class DefaultSceneRendererFactory implements SceneRendererFactory {
  private Droidguasso droidguasso;
  private GlWrapper gl;

  DefaultSceneRendererFactory(final Droidguasso droidguasso, final GlWrapper gl) {
    this.droidguasso = droidguasso;
    this.gl = gl;
  }

  @Override
  public final SceneRenderer createRenderer(final EglConfigurator configurator) throws GlException {
    return new SceneRenderer(configurator, gl, droidguasso.scenes);
  }
}
