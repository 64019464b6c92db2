/*
 * Leaf menu entry that adds an icon, a shortcut and a listener. runAtStart starts as false.
 */
package ru.evnozo.cf2.model.menu;

import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.KeyStroke;

public class MainMenuItem extends MainMenuElement
{

  public Icon icon;
  public KeyStroke shotcut;
  public ActionListener action;
  public boolean runAtStart = false;
}
