package ru.evnozo.cf2.pi;

import ru.evnozo.cf2.model.panel.PanelDescriptor;

public interface ISlavePanelPlugin
{
  /**
   * Returns the panel to show for the given master panel class.
   */
  public PanelDescriptor getPanelForMaster(Class<?> master);
  public void postInstall();   //вызывается после добавления в список установленных плагинов

  public void postRemove();    //вызывается после удаления из списка установленных плагинов
}
