/*
 * Creates a SceneRenderer that draws on the given configurator's surface.
 */
package com.google.ccc.abuse.droidguard.droidguasso;

/**
 * A factory for SceneRenderers
 */
public interface SceneRendererFactory {
  SceneRenderer createRenderer(final EglConfigurator configurator) throws GlException;
}
