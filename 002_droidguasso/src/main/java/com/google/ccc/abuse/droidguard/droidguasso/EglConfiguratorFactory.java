package com.google.ccc.abuse.droidguard.droidguasso;

/**
 * A factory for creating configurators.
 */
public interface EglConfiguratorFactory {
  /**
   * Each call sets up a new EGL display, context and surface; the caller owns the result and
   * releases it.
   */
  EglConfigurator createConfigurator() throws GlException;
}
