package ru.evnozo.cf2.pi;

import java.util.List;

import ru.evnozo.cf2.model.menu.MainMenuElement;

/**
 * Плагин позволяет подставлять элементы к контекстному меню
 */
public interface IContextMenuSetterPlugin
{
  /**
   * Entries returned here are added to the context menu shown for the given object.
   */
  List<MainMenuElement> getContextMenuForObject(Object o);
}
