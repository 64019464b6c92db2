/*
 * Turns MainMenuNode trees into Swing menus, recursing through makeMenuNode for branches and
 * makeMenuItem for leaves. Neither builder sorts, so a caller that wants weight order must call
 * sort on the tree first.
 */
package ru.evnozo.cf2.model.menu;

import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import ru.g4.io3.ui.swing.components.basic.BasicMenu;
import ru.g4.io3.ui.swing.components.basic.BasicMenuItem;
import ru.evnozo.cf2.ResourcesStorage;

public class MenuBuilder {

    /**
     * These labels are fetched once, at class load, through the package lookup in
     * ResourcesStorage, so a bundle registered later is not seen here.
     */
    public static String MENU_CONTROL = ResourcesStorage.getBundle(MenuBuilder.class).getString("Application_Control");

    public static String MENU_OPTIONS = ResourcesStorage.getBundle(MenuBuilder.class).getString("Application_Options");

    public static String MENU_HELP = ResourcesStorage.getBundle(MenuBuilder.class).getString("Application_Help");

    public static String MENU_ACTIONS = ResourcesStorage.getBundle(MenuBuilder.class).getString("Application_Action");

    /**
     * Ascending weights put Control first, then Options, then Actions, and Help last once a tree
     * is sorted: 0 < 10 < 1000 < 10000.
     */
    public static final int MENU_CONTROL_WEIGHT = 0;
    public static final int MENU_OPTIONS_WEIGHT = 10;
    public static final int MENU_HELP_WEIGHT = 10000;
    public static final int MENU_ACTIONS_WEIGHT = 1000;

    /**
     * Every top-level child must be a node, because a menu bar takes menus. A bare item throws
     * Error.
     */
    public static void buildMainMenu(MainMenuNode emptyRootNode, JMenuBar menuBar) {
        for (MainMenuElement el : emptyRootNode.subElements) {
            if (!(el instanceof MainMenuNode)) throw new Error("! (el instanceof MainMenuNode)");
            menuBar.add(makeMenuNode((MainMenuNode) el));
        }
    }

    /**
     * Unlike the menu bar, a popup accepts leaves directly, and any child that is not a node is
     * cast to MainMenuItem.
     */
    public static void buildPopupMenu(MainMenuNode rootMenuNode, JPopupMenu popupMenu) {
        for (MainMenuElement mme : rootMenuNode.subElements) {
            if (mme instanceof MainMenuNode) {
                popupMenu.add(makeMenuNode((MainMenuNode) mme));
            } else {
                JMenuItem item = makeMenuItem((MainMenuItem) mme);
                popupMenu.add(item);
            }
        }
    }

    public static JMenu makeMenuNode(MainMenuNode node) {
        BasicMenu mnu = new BasicMenu(node.name);
        for (MainMenuElement el : node.subElements) {
            if (el instanceof MainMenuNode) {
                mnu.add(makeMenuNode((MainMenuNode) el));
            } else {
                mnu.add(makeMenuItem((MainMenuItem) el));
            }
        }

        return mnu;
    }

    /**
     * With an Action, the Action's own name, icon and accelerator win, and the item's fields fill
     * only those left null. A plain listener gets all its fields set directly.
     */
    public static JMenuItem makeMenuItem(MainMenuItem item) {
        BasicMenuItem itm = new BasicMenuItem();
        if (item.action instanceof Action) {
            Action action = (Action) item.action;
            itm.setAction(action);
            if (action.getValue(Action.NAME) == null) {
                itm.setText(item.name);
            }
            if (action.getValue(Action.SMALL_ICON) == null) {
                itm.setIcon(item.icon);
            }
            if (action.getValue(Action.ACCELERATOR_KEY) == null) {
                itm.setAccelerator(item.shotcut);
            }
        } else {
            itm.setText(item.name);
            itm.setIcon(item.icon);
            itm.setAccelerator(item.shotcut);
            itm.addActionListener(item.action);
        }

        return itm;
    }
}
