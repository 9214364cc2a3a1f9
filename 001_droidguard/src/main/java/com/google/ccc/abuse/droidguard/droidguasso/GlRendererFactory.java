/*
 * The renderer is built on an existing configurator, so a configurator must be made before this is
 * called.
 */
package com.google.ccc.abuse.droidguard.droidguasso;

/** Makes a GlRenderer on the context of the given EglConfigurator; the caller closes it. */
public interface GlRendererFactory {
  GlRenderer make(EglConfigurator eglConfigurator) throws DroidguassoException;
}
