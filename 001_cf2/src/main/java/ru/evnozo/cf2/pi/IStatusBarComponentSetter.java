package ru.evnozo.cf2.pi;

import javax.swing.JComponent;

/**
 * Supplies one Swing component through getStatusBarComponent, with no further contract.
 */
public interface IStatusBarComponentSetter
{
  JComponent getStatusBarComponent();
}
