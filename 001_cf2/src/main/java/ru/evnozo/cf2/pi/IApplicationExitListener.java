/*
 * Single hook, beforeExit, for implementers to run before the application exits.
 */
package ru.evnozo.cf2.pi;

public interface IApplicationExitListener
{
  void beforeExit();
}
