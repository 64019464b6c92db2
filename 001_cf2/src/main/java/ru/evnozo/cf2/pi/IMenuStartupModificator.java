/*
 * Supplies a list of MainMenuNode trees, in a form that MainMenuNode.join can merge.
 */
package ru.evnozo.cf2.pi;

import java.util.List;

import ru.evnozo.cf2.model.menu.MainMenuNode;

public interface IMenuStartupModificator
{
  List<MainMenuNode> getMenuItems();
}
