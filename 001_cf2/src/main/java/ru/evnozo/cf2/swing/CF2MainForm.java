/*
 * Main application window: a left/right split of bottom-tabbed panes above a status bar, with a
 * menu bar filled from a menu tree. Callers run initMainForm first, which lays out the window and
 * creates the menu bar. buildMenu needs that bar; it fills it and picks the one run-at-startup
 * item. showForm makes the window visible, and startMenu fires that item's action.
 * addStatusBarComponent appends to the status bar and relies on the strut layout set up in
 * initForm.
 */
package ru.evnozo.cf2.swing;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.text.MessageFormat;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.border.BevelBorder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.g4.io3.ui.swing.components.basic.BasicLabel;
import ru.g4.io3.ui.swing.forms.BasicMainForm;
import ru.evnozo.cf2.ECF2Error;
import ru.evnozo.cf2.ResourcesStorage;
import ru.evnozo.cf2.model.menu.MainMenuElement;
import ru.evnozo.cf2.model.menu.MainMenuItem;
import ru.evnozo.cf2.model.menu.MainMenuNode;
import ru.evnozo.cf2.model.menu.MenuBuilder;

public class CF2MainForm extends BasicMainForm {
  
      private static final long serialVersionUID = 3721704904472931759L;
      private Logger log = LoggerFactory.getLogger(getClass().getName());
      private JPanel leftPanel = new JPanel();
      private JPanel rightPanel = new JPanel();
      private JTabbedPane leftTabs = new JTabbedPane(JTabbedPane.BOTTOM);
      private JTabbedPane rightTabs = new JTabbedPane(JTabbedPane.BOTTOM);
      private JMenuBar mainMenu;
      /**
       * The menu item flagged runAtStart, found by buildMenu; null until then, or when no item is
       * flagged.
       */
      private MainMenuItem startMenuItem;

      public JTabbedPane getLeftTabs() {
          return leftTabs;
      }

      public JTabbedPane getRightTabs() {
          return rightTabs;
      }

      public JMenuBar getMainMenu() {
          return mainMenu;
      }

      public void startMenu() {
          if (startMenuItem != null) {
              // Fires the item's action directly, with this form as the source and a null command
              // string.
              startMenuItem.action.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null));
          }
      }

      public void initMainForm() {
          // Layout comes first, then the menu bar; buildMenu needs mainMenu, which exists only
          // after this call.
          initForm();
          predShowForm();
      }

      public void showForm() {
          setVisible(true);
          postShowForm();
      }

      protected void predShowForm() {
          mainMenu = new JMenuBar();
          // Pins the bar height at 22px; the width of 10 is only a floor, since the frame
          // stretches the bar across.
          mainMenu.setPreferredSize(new Dimension(10, 22));
          mainMenu.setMinimumSize(new Dimension(10, 22));
          setJMenuBar(mainMenu);
      }

      @Override
      protected void initForm() {
          super.initForm();
          // After removeAll the bar holds exactly a 10px strut and a
          // 17px vertical strut, and addStatusBarComponent depends on the vertical strut staying
          // last.
          statusBar.setLayout(new BoxLayout(statusBar, BoxLayout.X_AXIS));
          statusBar.setBorder(new BevelBorder(BevelBorder.LOWERED));
          statusBar.removeAll();
          statusBar.add(Box.createHorizontalStrut(10));
          statusBar.add(Box.createVerticalStrut(17));

          JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
          split.add("left", leftPanel);
          split.add("right", rightPanel);
          split.setOneTouchExpandable(true);
          // The left side starts 300px wide; the one-touch arrows let the user collapse either
          // side.
          split.setDividerLocation(300);

          leftPanel.setLayout(new BorderLayout());
          rightPanel.setLayout(new BorderLayout());

          mainPanel.setLayout(new BorderLayout());
          mainPanel.add("Center", split);

          // SCROLL_TAB_LAYOUT keeps left tabs on one scrolling row.
          leftTabs.setTabLayoutPolicy(JTabbedPane.SCROLL_TAB_LAYOUT);
          leftPanel.add("Center", leftTabs);
          rightPanel.add("Center", rightTabs);

          setTitle(ResourcesStorage.getBundle(getClass()).getString("CF2MainForm_Title"));
          // A missing or unreadable icon gives null here, which leaves the default frame icon in
          // place.
          ImageIcon icon = readIcon("frameIcon.png");
          if (icon != null) {
              setIconImage(icon.getImage());
          }

          // Closing the main form ends the JVM.
          setDefaultCloseOperation(EXIT_ON_CLOSE);
      }

      public void buildMenu(MainMenuNode menu) {
          MenuBuilder.buildMainMenu(menu, mainMenu);
          // Glue pushes the label that follows to the right end of the bar, after the built menus.
          mainMenu.add(Box.createGlue());
          mainMenu.add(new BasicLabel(ResourcesStorage.getBundle(getClass()).getString("CF2MainForm_MenuLabel")));
          findRunAtStartupItems(menu);
      }

      /**
       * Depth-first walk; an element that is neither an item nor a node is ignored. A second
       * flagged item throws ECF2Error naming both, so at most one item can run at startup.
       * startMenuItem is not cleared here, so an item found by an earlier buildMenu call counts
       * too.
       */
      private void findRunAtStartupItems(MainMenuElement element) {
          if (element instanceof MainMenuItem) {
              MainMenuItem item = (MainMenuItem)element;
              if (item.runAtStart) {
                  if (startMenuItem != null) throw new ECF2Error(MessageFormat.format(ResourcesStorage.getBundle(getClass()).getString("CF2MainForm_StartMenuItemError"), startMenuItem.name, item.name));
                  startMenuItem = item;
              }
          } else if (element instanceof MainMenuNode) {
              for (MainMenuElement el : ((MainMenuNode)element).subElements) {
                  findRunAtStartupItems(el);
              }
          }
      }

      public void addStatusBarComponent(JComponent component) {
          // insert before the trailing vertical strut, followed by a separator
          int componentCount = statusBar.getComponentCount();
          // From [h10, v17] with a count of 2: the component goes in at 1, then strut, "|" and
          // strut go in at 2, 3 and 4, giving [h10, comp, h10, |, h10, v17], so the vertical strut
          // stays last.
          statusBar.add(component, componentCount - 1);
          statusBar.add(Box.createHorizontalStrut(10), componentCount);
          statusBar.add(new BasicLabel("|"), componentCount + 1);
          statusBar.add(Box.createHorizontalStrut(10), componentCount + 2);
          statusBar.revalidate();
          statusBar.repaint();
      }

      /**
       * Copies the resource next to this class into memory in 2 KB chunks and builds the icon from
       * the bytes. A missing resource gives a null stream, whose read throws; every Throwable is
       * logged as a warning and null is returned.
       */
      private ImageIcon readIcon(String iconName) {
          try {
              ByteArrayOutputStream out = new ByteArrayOutputStream();
              InputStream in = getClass().getResourceAsStream(iconName);
              try {
                  byte[] buffer = new byte[2048];

                  int length;
                  while ((length = in.read(buffer)) != -1) {
                      out.write(buffer, 0, length);
                  }
              } finally {
                  in.close();
              }

              ImageIcon icon = new ImageIcon(out.toByteArray());
              out.close();
              return icon;
          } catch (Throwable ex) {
              log.warn(ex.toString());
              return null;
          }
      }
}
