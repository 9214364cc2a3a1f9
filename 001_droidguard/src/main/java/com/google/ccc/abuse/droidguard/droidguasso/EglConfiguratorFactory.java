/*
 * The factory has one method, and every render asks it for a new configurator.
 */
package com.google.ccc.abuse.droidguard.droidguasso;

/** Makes a new EglConfigurator for each render; the caller closes it. */
public interface EglConfiguratorFactory {
  EglConfigurator make() throws DroidguassoException;
}
