/*
 * Lets the user pick a single .jar backup file for a database restore and returns it from
 * showForm, or null if the OK path never completes. init builds the layout; the browse listener
 * stores the chosen file in backupFile and enables OK. The OK listener copies backupFile into
 * backupFileToReturn and disposes the dialog. When the database is not empty, it first requires a
 * Yes confirmation and a typed-back random code. showForm reads backupFileToReturn after
 * setVisible(true) returns.
 */
package ru.evnozo.cf2.plugin.model.objects;

import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JPanel;

import ru.g4.io3.ui.swing.components.basic.BasicLabel;
import ru.g4.io3.ui.swing.components.basic.BasicTextField;
import ru.g4.io3.ui.swing.components.basic.BasicTextIconButton;
import ru.g4.io3.ui.swing.components.buttons.ButtonFactory;
import ru.g4.io3.ui.swing.components.buttons.CancelButton;
import ru.g4.io3.ui.swing.components.buttons.OKButton;
import ru.g4.io3.ui.swing.forms.ConfirmDialog;
import ru.g4.io3.ui.swing.forms.InputDialog;
import ru.g4.io3.ui.swing.forms.options.ConfirmDialogButtonsOptions;
import ru.g4.io3.ui.swing.forms.options.ConfirmDialogOptions;
import ru.g4.io3.ui.swing.optional.CommonFileFilter;
import ru.g4.io3.ui.swing.optional.DefaultDirStorage;
import ru.g4.io3.ui.swing.optional.DefaultInsets;
import ru.g4.utils.resources.IResourceBundleWrapper;
import ru.evnozo.cf2.ResourcesStorage;
import ru.evnozo.cf2.swing.CF2Dialog;

public class RestoreOptionsDialog extends CF2Dialog {

	private static final long serialVersionUID = 8753947788250787419L;

	/**
	 * Strings are looked up in the bundle that ResourcesStorage gives for this class.
	 */
	private IResourceBundleWrapper resourceBundle = ResourcesStorage.getBundle(getClass());

	/**
	 * Last file chosen through the browse dialog; OK hands it on only after any confirmations
	 * pass.
	 */
	private File backupFile;

	private BasicTextField backupFileNameField;

	private OKButton okButton;

	/**
	 * Stays null unless the OK listener reaches its end, so a null result from showForm means no
	 * restore was accepted.
	 */
	private File backupFileToReturn;

	/**
	 * When false, both the red warning label and the two-step confirmation on OK are added.
	 */
	private final boolean dbIsEmpty;

	public RestoreOptionsDialog(JFrame parent, boolean dbIsEmpty) {
		super(parent, true);
		this.dbIsEmpty = dbIsEmpty;
	}

	/**
	 * Components are created inside init on each call rather than in the constructor.
	 */
	public File showForm() {
		init();
		setVisible(true);
		return backupFileToReturn;
	}

	private void init() {
		backupFileNameField = new BasicTextField(15);

		BasicTextIconButton browseButton = ButtonFactory.createBrowseButton();

		browseButton.addActionListener(new BrowseButtonListener());

		CancelButton cancelButton = new CancelButton();

		okButton = new OKButton();
		okButton.addActionListener(new OkButtonListener());
		// OK starts disabled and only the browse listener enables it, so the OK listener always
		// has a non-null backupFile to format.
		okButton.setEnabled(false);

		// Gives OK the same size as Cancel so the two buttons line up.
		okButton.setButtonSize(cancelButton.getPreferredSize());

		JPanel btnPnl = new JPanel();
		btnPnl.setLayout(new BoxLayout(btnPnl, BoxLayout.X_AXIS));

		btnPnl.add(Box.createHorizontalGlue());
		btnPnl.add(okButton);
		btnPnl.add(Box.createHorizontalStrut(10));
		btnPnl.add(cancelButton);

		Container contentContainer = getContentPane();
		contentContainer.setLayout(new GridBagLayout());

		GridBagConstraints constraints = new GridBagConstraints();

		constraints.insets = DefaultInsets.INPUT_INSETS;
		constraints.anchor = GridBagConstraints.NORTH;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.gridx = 0;
		constraints.gridy = 0;
		constraints.weightx = 1.0d;

		constraints.gridwidth = 2;

		// For an empty database nothing is placed in row 0, and the prompt at row 1 becomes the
		// top row.
		if (!dbIsEmpty) {
			contentContainer.add(new BasicLabel("<HTML><span style='color:red; font-weight:bold'>"
					+ resourceBundle.getString("RestoreOptionsDialog_Attention")
					+ "</span><br><span style='font-weight:bold'>"
					+ resourceBundle.getString("RestoreOptionsDialog_RestoreWarning") + "</span></HTML>"), constraints);
		}
		constraints.gridy = 1;
		contentContainer.add(new BasicLabel(resourceBundle.getString("RestoreOptionsDialog_ChooseReserveCopyFile")),
				constraints);
		// weighty is set here and kept for every later row.
		constraints.weighty = 1.0d;

		constraints.gridwidth = 1;
		constraints.gridy = 2;
		contentContainer.add(backupFileNameField, constraints);

		// The browse button sits beside the text field in column 1; weightx 0 leaves the extra
		// width to the field.
		constraints.gridx = 1;
		constraints.weightx = 0.0d;
		constraints.insets = DefaultInsets.BUTTON_INSETS;
		contentContainer.add(browseButton, constraints);

		constraints.gridy = 3;
		// The button panel spans from column 0 to the end of row 3 and is pushed to the
		// bottom-right corner.
		constraints.gridwidth = GridBagConstraints.REMAINDER;
		constraints.gridx = 0;
		constraints.anchor = GridBagConstraints.SOUTHEAST;

		contentContainer.add(btnPnl, constraints);

		setSize(500, 145);
		setLocationRelativeTo(null);
		setTitle(resourceBundle.getString("BackupMaker_DBRestore"));
	}

	/**
	 * Shows a single-selection chooser filtered to .jar files. On approval it fills the path
	 * field, saves the directory for next time and enables OK.
	 */
	private class BrowseButtonListener implements ActionListener {

		private File selectedFile;
		private boolean cancelled;

		@Override
		public void actionPerformed(ActionEvent e) {
			File defaultDir = DefaultDirStorage.getDefaultDir(RestoreOptionsDialog.this);

			JFileChooser fileChooser = new JFileChooser(defaultDir);
			fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
			fileChooser.setMultiSelectionEnabled(false);

			CommonFileFilter fileFilter = new CommonFileFilter(resourceBundle.getString("BackupOptionsDialog_JarFiles")
					+ " (*.jar)");
			fileFilter.addExtension("jar");

			fileChooser.setFileFilter(fileFilter);

			// Reset on each click so a file picked earlier doesn't end the loop before the chooser
			// is shown.
			cancelled = false;
			selectedFile = null;

			// Keep showing the chooser until a file is picked or the user cancels
			while (!cancelled && selectedFile == null) {
				showFileChooser(fileChooser);
			}

			// On cancel, the earlier selection, path text and OK state are left as they were.
			if (!cancelled) {
				backupFile = selectedFile;

				backupFileNameField.setText(backupFile.getAbsolutePath());

				// Caret at 0 keeps the start of a long path visible in the 15-column field.
				backupFileNameField.setCaretPosition(0);

				DefaultDirStorage.saveDefaultDir(RestoreOptionsDialog.this, selectedFile);
				okButton.setEnabled(true);
			}
		}

		/**
		 * Any result other than APPROVE_OPTION counts as a cancel. An approval with a null file
		 * leaves selectedFile null, so the caller's loop shows the chooser again.
		 */
		private void showFileChooser(JFileChooser fileChooser) {
			int fileChooseResult = fileChooser.showOpenDialog(RestoreOptionsDialog.this);

			if (fileChooseResult == JFileChooser.APPROVE_OPTION) {
				File file = fileChooser.getSelectedFile();
				if (file != null) {
					selectedFile = file;
				}
			} else {
				cancelled = true;
			}
		}
	}

	private class OkButtonListener implements ActionListener {

		@Override
		public void actionPerformed(ActionEvent e) {
			if (!dbIsEmpty) {
				// The dialog defaults to NO_OPTION.
				ConfirmDialogOptions result = ConfirmDialog.showDialog(RestoreOptionsDialog.this,
						resourceBundle.getString("BackupMaker_DBRestore"),
						"<HTML><span style='font-size : 18pt;'>"
								+ resourceBundle.getString("RestoreOptionsDialog_Attention") + " "
								+ resourceBundle.getString("RestoreOptionsDialog_RestoreConfirm") + "</span></html>",
						ConfirmDialogButtonsOptions.YES_NO_BUTTONS, ConfirmDialogOptions.NO_OPTION);

				// Anything but Yes returns without disposing, so the dialog stays open.
				if (!result.equals(ConfirmDialogOptions.YES_OPTION)) {
					return;
				}
				// The user has to type back this code to confirm overwriting a non-empty database
				String random = String.valueOf(Math.round(Math.random() * 10000d));

				// The code is Math.round(random*10000), from 0 to 10000. For example, 0.42317
				// gives 4231.7, which rounds to 4232. The backup path and this code are formatted
				// into the prompt.
				String input = InputDialog.showDialog(RestoreOptionsDialog.this,
						resourceBundle.getString("BackupMaker_DBRestore"),
						resourceBundle.getStringFormat("RestoreOptionsDialog_RestoreFinallyConfirm", new Object[] {
								backupFile.getAbsolutePath(), random }));

				// Exact string match only; a null or mismatched input leaves the dialog open with
				// nothing returned.
				if (!random.equals(input)) {
					return;
				}
			}

			// The result is assigned before dispose so that showForm returns this file.
			backupFileToReturn = backupFile;
			RestoreOptionsDialog.this.dispose();
		}
	}
}
