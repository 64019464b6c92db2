package ru.evnozo.cf2;

import java.util.Set;

import javax.swing.JFrame;

import ru.evnozo.cf2.pi.IPanelPlugin;
import ru.evnozo.cf2.pi.IPlugin;
import ru.evnozo.cf2.pi.ISlavePanelPlugin;

/**
 * Contract plugins receive through setApplicationContext; gives access to the main frame, the
 * other plugins and the panel selection.
 */
public interface IApplicationContext
{

  /**
   * Returns a set of current plugins
   */
  public Set<IPlugin> getPlugins();

  /**
   * Returns main form
   */
  public JFrame getMainForm();

  /**
   * Search a plugin by class
   */
  public IPlugin findPlugin(Class<? extends Object> pluginClass);

  /**
   * Search a plugins by class
   */
  public Set<IPlugin> findPlugins(Class<? extends Object> pluginClass);

  /**
   * Panel selection takes a class, so a caller can switch panels without holding the plugin
   * instance.
   */
  public void selectMasterPanel(Class panelClass);
  public void selectSlavePanel(Class<? extends Object> panelClass);

  public boolean isMasterPanelActive(IPanelPlugin plugin);
  public boolean isSlavePanelActive(ISlavePanelPlugin plugin);

  public String getProjectName();

  /**
   * Both overloads register a bundle under a package key, which then covers that package and its
   * subpackages.
   */
  public void registerResourceBundleForPackage(Class pkg, String name);
  public void registerResourceBundleForPackage(String pkg, String name);

}
