/*
 * Start-up window in which the user picks one plugin list file from a map of files to
 * descriptions. showForm builds the form, shows it and scrolls to the selected row. init sorts the
 * files, restores the last choice from user preferences by file name or else selects the first
 * row, and the selection listener shows the chosen file's description. OK saves the choice, marks
 * the form as selected, disposes it and hands the file to the application. Closing without a
 * choice makes the application exit; the selected flag lets the close listener tell the two cases
 * apart.
 */
package ru.evnozo.cf2.swing;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.HeadlessException;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.prefs.Preferences;

import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.g4.io3.ui.swing.components.basic.BasicLabel;
import ru.g4.io3.ui.swing.components.basic.BasicList;
import ru.g4.io3.ui.swing.components.basic.BasicTextArea;
import ru.g4.io3.ui.swing.components.buttons.CancelButton;
import ru.g4.io3.ui.swing.components.buttons.OKButton;
import ru.g4.io3.ui.swing.forms.MainFormPattern;
import ru.g4.io3.ui.swing.listeners.DoubleClickOnComponentListener;
import ru.g4.io3.ui.swing.listeners.EnterKeyOnComponentListener;
import ru.g4.io3.ui.swing.optional.DefaultInsets;
import ru.g4.io3.ui.swing.optional.FormFocusTraversalPolicy;
import ru.g4.utils.resources.IResourceBundleWrapper;
import ru.evnozo.cf2.Application;
import ru.evnozo.cf2.ResourcesStorage;

public class PluginListForm extends MainFormPattern {
  
      private static final long serialVersionUID = 1012869250383334729L;
      /**
       * Key under the package's user preferences node; the stored value is a bare file name, not a
       * path.
       */
      private static final String LAST_SELECTED_PLUGIN_LIST_PREF_KEY = "LastSelectedPluginList";
      private Logger log = LoggerFactory.getLogger(getClass().getName());
      private Application application;
      private BasicList pluginList;
      /**
       * Plugin list files mapped to their descriptions; the keys fill the list and the values fill
       * the description area.
       */
      private Map<File, String> files;
      private BasicTextArea descriptionArea;
      /**
       * Set by OK before dispose, so the close handlers do not exit the application.
       */
      private boolean selected = false;

      /**
       * Only stores the arguments; every component is built by init when showForm runs.
       */
      public PluginListForm(Application application, Map<File, String> files) throws HeadlessException {
          this.files = files;
          this.application = application;
      }

      public void showForm() {
          init();
          setVisible(true);
          // Scrolls once the window is shown, so a restored row far down the list comes into view.
          int selectedRow = pluginList.getSelectedIndex();
          if (selectedRow >= 0) {
              pluginList.scrollRectToVisible(pluginList.getCellBounds(selectedRow, selectedRow));
          }

      }

      private void init() {
          IResourceBundleWrapper resourceBundleWrapper = ResourcesStorage.getBundle(this.getClass());
          // The keys are copied so they can be sorted; File ordering compares path names, so the
          // list appears in path order.
          List<File> fileNames = new ArrayList<>();
          for (File file : files.keySet()) {
              fileNames.add(file);
          }

          Collections.sort(fileNames);
          descriptionArea = new BasicTextArea();
          descriptionArea.setEditable(false);
          JScrollPane scrollPane = new JScrollPane(descriptionArea);
          // Preferred and minimum size pin the description box at 50px high; 10 is only a nominal
          // width, which the fill stretches.
          Dimension size = new Dimension(10, 50);
          scrollPane.setPreferredSize(size);
          scrollPane.setMinimumSize(size);
          scrollPane.setMaximumSize(size);
          pluginList = new BasicList();
          pluginList.setListData(fileNames.toArray());
          // Single selection, so OK always acts on one file.
          pluginList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
          // The listener is added before any selection is made, and after descriptionArea exists,
          // so the restored or first-row selection below already fills in the description.
          pluginList.addListSelectionListener(new PluginListSelectionListener());
          pluginList.setCellRenderer(new PluginListRenderer());
          String lastSelectedPliginList = loadPluginListNameFromPreferences();
          if (lastSelectedPliginList != null) {
              // Matches by name only. If files in different folders share the saved name, the
              // first in sorted order wins; a name no longer present falls through to row 0.
              File file = findFileByName(fileNames, lastSelectedPliginList);
              if (file != null) {
                  pluginList.setSelectedValue(file, true);
              }
          }

          if (pluginList.getSelectedValue() == null) {
              pluginList.selectRowByNumber(0);
          }

          OKButton okButton = new OKButton();
          CancelButton cancelButton = new CancelButton();
          // Makes the OK button the same size as Cancel's preferred size.
          okButton.setButtonSize(cancelButton.getPreferredSize());
          okButton.addActionListener(new OKButtonListener());
          Container contentPane = getContentPane();
          contentPane.setLayout(new GridBagLayout());
          GridBagConstraints c = new GridBagConstraints();
          c.insets = DefaultInsets.INPUT_INSETS;
          // fill BOTH and gridwidth REMAINDER: each labelled row spans the full
          // width; only the plugin list gets vertical weight.
          c.fill = GridBagConstraints.BOTH;
          c.weightx = 1.0D;
          c.gridwidth = GridBagConstraints.REMAINDER;
          contentPane.add(new BasicLabel(resourceBundleWrapper.getString("PluginListForm_PluginList")), c);
          // Only the list row gets weighty 1.0, so it takes all the spare height when the window
          // grows.
          c.weighty = 1.0D;
          contentPane.add(new JScrollPane(pluginList), c);
          c.weighty = 0.0D;
          contentPane.add(new BasicLabel(resourceBundleWrapper.getString("PliginListForm_Content")), c);
          contentPane.add(scrollPane, c);
          c.gridwidth = 1;
          c.fill = GridBagConstraints.NONE;
          // SOUTHEAST places the buttons in the bottom-right corner.
          c.anchor = GridBagConstraints.SOUTHEAST;
          contentPane.add(okButton, c);
          // OK keeps weightx 1.0, so its cell takes the spare width; Cancel sits in column 1 with
          // weightx 0 at its natural size.
          c.gridx = 1;
          c.weightx = 0.0D;
          contentPane.add(cancelButton, c);
          this.setSize(400, 300);
          Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
          // Centers the 400x300 window: on a 1920x1080 screen it lands at (760, 390).
          this.setLocation((screenSize.width - this.getWidth()) / 2, (screenSize.height - this.getHeight()) / 2);
          setTitle(resourceBundleWrapper.getString("PluginListForm_Title"));
          // Enter and double-click on the list are given the OK button, as keyboard and mouse
          // shortcuts for confirming.
          pluginList.addKeyListener(new EnterKeyOnComponentListener(okButton));
          pluginList.addMouseListener(new DoubleClickOnComponentListener(okButton));
          List<Component> components = new ArrayList<>();
          components.add(pluginList);
          components.add(okButton);
          components.add(cancelButton);
          // Tab order runs list, OK, Cancel; the read-only description area is left out.
          setFocusTraversalPolicy(new FormFocusTraversalPolicy(components));
          ImageIcon readIcon = readIcon("frameIcon.png");
          if (readIcon != null) {
              setIconImage(readIcon.getImage());
          }

          addWindowListener(new DialogCloseListener());
          // Closing is left to DialogCloseListener.
          setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
      }

      private String loadPluginListNameFromPreferences() {
          // The node is keyed by this class's package, so the value is per user and lasts across
          // runs.
          Preferences pref = Preferences.userNodeForPackage(this.getClass());
          return pref.get(LAST_SELECTED_PLUGIN_LIST_PREF_KEY, null);
      }

      private void savePluginListNameIntoPreferences(String pluginListName) {
          Preferences pref = Preferences.userNodeForPackage(this.getClass());
          pref.put(LAST_SELECTED_PLUGIN_LIST_PREF_KEY, pluginListName);
      }

      /**
       * Compares getName, the last path element, with the stored name; returns null when nothing
       * matches.
       */
      private File findFileByName(List<File> files, String fileName) {
          for (File file : files) {
              if (fileName.equals(file.getName())) {
                  return file;
              }
          }
          return null;
      }

      /**
       * In-memory icon load: a missing resource or a read error is logged and gives null, which
       * leaves the default icon.
       */
      private ImageIcon readIcon(String iconName) {
          try {
              ByteArrayOutputStream out = new ByteArrayOutputStream();
              InputStream in = this.getClass().getResourceAsStream(iconName);

              try {
                  byte[] buffer = new byte[2048];

                  int length;
                  while((length = in.read(buffer)) != -1) {
                      out.write(buffer, 0, length);
                  }
              } finally {
                  in.close();
              }

              ImageIcon icon = new ImageIcon(out.toByteArray());
              out.close();
              return icon;
          } catch (Throwable ex) {
              this.log.warn(ex.toString());
              return null;
          }
      }

      /**
       * Shows only the file's name instead of its full path; the list still holds File objects, so
       * selection and lookups use the File.
       */
      private class PluginListRenderer extends DefaultListCellRenderer {
          private static final long serialVersionUID = -8144518364996979923L;

          private PluginListRenderer() {
          }

          public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
              if (value instanceof File) {
                  value = ((File)value).getName();
              }

              return super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
          }
      }

      /**
       * windowClosing handles the title-bar close, which does nothing by itself under
       * DO_NOTHING_ON_CLOSE; windowClosed fires after dispose. Both exit the application unless OK
       * has set selected first.
       */
      private class DialogCloseListener extends WindowAdapter {
          private DialogCloseListener() {
          }

          public void windowClosed(WindowEvent e) {
              if (!PluginListForm.this.selected) {
                  PluginListForm.this.application.exit();
              }

          }

          public void windowClosing(WindowEvent e) {
              if (!PluginListForm.this.selected) {
                  PluginListForm.this.application.exit();
              }

          }
      }

      private class OKButtonListener implements ActionListener {
          private OKButtonListener() {
          }

          /**
           * Clicks are ignored while nothing is selected. The order matters: selected is set
           * before dispose so the closed event does not exit, and the application gets the file
           * only after dispose.
           */
          public void actionPerformed(ActionEvent e) {
              if (PluginListForm.this.pluginList.getSelectedValue() != null) {
                  File selectedFile = (File)PluginListForm.this.pluginList.getSelectedValue();
                  PluginListForm.this.savePluginListNameIntoPreferences(selectedFile.getName());
                  PluginListForm.this.selected = true;
                  PluginListForm.this.dispose();
                  PluginListForm.this.application.setPliginListFileName(selectedFile);
              }

          }
      }

      private class PluginListSelectionListener implements ListSelectionListener {
          private PluginListSelectionListener() {
          }

          /**
           * With no selection the map lookup gives null, which is passed on to the text area; a
           * file with no description entry does the same.
           */
          public void valueChanged(ListSelectionEvent e) {
              File selectedFile = (File)PluginListForm.this.pluginList.getSelectedValue();
              PluginListForm.this.descriptionArea.setText(PluginListForm.this.files.get(selectedFile));
          }
      }
}
