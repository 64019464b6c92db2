/*
 * Asks for a backup file path and, on OK, writes the backup on a background thread through
 * BackupMaker. The path comes either from a save file chooser or from text typed into the field,
 * and both set backupFile, which the background task reads. The chooser adds .jar when no
 * extension is given and asks before reusing an existing file. The OK button starts disabled and
 * is enabled once a file is chosen or the field holds text. When the backup ends, a non-modal
 * message reports success or the error, and the session is closed.
 */
package ru.evnozo.cf2.plugin.model.objects;

import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.text.MessageFormat;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.g4.io3.ui.resources.ResourceBundleHandler;
import ru.g4.io3.ui.swing.components.basic.BasicLabel;
import ru.g4.io3.ui.swing.components.basic.BasicTextField;
import ru.g4.io3.ui.swing.components.basic.BasicTextIconButton;
import ru.g4.io3.ui.swing.components.buttons.ButtonFactory;
import ru.g4.io3.ui.swing.components.buttons.CancelButton;
import ru.g4.io3.ui.swing.components.buttons.OKButton;
import ru.g4.io3.ui.swing.forms.ConfirmDialog;
import ru.g4.io3.ui.swing.forms.NonModalMessageDialog;
import ru.g4.io3.ui.swing.forms.options.ConfirmDialogButtonsOptions;
import ru.g4.io3.ui.swing.forms.options.ConfirmDialogOptions;
import ru.g4.io3.ui.swing.forms.options.MessageDialogOptions;
import ru.g4.io3.ui.swing.optional.CommonFileFilter;
import ru.g4.io3.ui.swing.optional.DefaultDirStorage;
import ru.g4.io3.ui.swing.optional.DefaultInsets;
import ru.g4.utils.log.LoggingUtils;
import ru.g4.utils.resources.IResourceBundleWrapper;
import ru.evnozo.cf2.ResourcesStorage;
import ru.evnozo.cf2.swing.CF2Dialog;

public class BackupOptionsDialog extends CF2Dialog {

    private static final long serialVersionUID = -361614981784283284L;

    private Logger log = LoggerFactory.getLogger(getClass().getName());

    private IResourceBundleWrapper resourceBundle;

    /**
     * Supplies the session and database helper; a backup is attempted only if it reports a
     * connection when the task runs.
     */
    private IDBObjects dbConnector;
    /**
     * Set by the file chooser and by text typed into the field.
     */
    private File backupFile;

    /**
     * Kept as fields so the listeners can set the text and enable or disable OK.
     */
    private BasicTextField backupFileNameField;
    private OKButton okButton;

    /**
     * Builds no components here; init runs from showForm.
     */
    public BackupOptionsDialog(JFrame jFrame, IDBObjects dbConnector) {
        super(jFrame, true);
        resourceBundle = ResourcesStorage.getBundle(getClass());
        this.dbConnector = dbConnector;
    }

    /**
     * Отображает окно
     */
    public void showForm() {
        init();
        setVisible(true);
    }

    private void init() {
        // Область ввода имени файла
        backupFileNameField = new BasicTextField(15);
        backupFileNameField.getDocument().addDocumentListener(new FileFieldDocumentListener());
        BasicTextIconButton browseButton = ButtonFactory.createBrowseButton();
        browseButton.addActionListener(new BrowseButtonListener());

        // Кнопки подтверждения и отмены
        CancelButton cancelButton = new CancelButton();

        okButton = new OKButton();
        okButton.addActionListener(new OkButtonListener());
        // Stays disabled until a file is chosen or a name is typed, so an empty path cannot start
        // a backup.
        okButton.setEnabled(false);
        // Gives OK the cancel button's preferred size so the two buttons match.
        okButton.setButtonSize(cancelButton.getPreferredSize());

        JPanel buttonsPanel = new JPanel();
        buttonsPanel.setLayout(new BoxLayout(buttonsPanel, BoxLayout.X_AXIS));
        buttonsPanel.add(Box.createHorizontalGlue());
        buttonsPanel.add(okButton);
        buttonsPanel.add(Box.createHorizontalStrut(10));
        buttonsPanel.add(cancelButton);

        // Компоновка диалога
        Container contentPane = getContentPane();
        contentPane.setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.insets = DefaultInsets.INPUT_INSETS;
        c.anchor = GridBagConstraints.NORTH;
        c.fill = GridBagConstraints.HORIZONTAL;

        // Row 0 holds the label across both columns, row 1 the text field (which takes the extra
        // width) and the browse button, and row 2 the buttons panel in the bottom-right corner.
        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 1.0;
        c.gridwidth = 2;
        contentPane.add(new BasicLabel(resourceBundle.getString("BackupOptionsDialog_ChooseReserveCopyFile")), c);

        // weighty stays 1.0 for the later rows because the same constraints object is reused, so
        // rows 1 and 2 share any extra height.
        c.weighty = 1.0;
        c.gridwidth = 1;
        c.gridy = 1;
        contentPane.add(backupFileNameField, c);

        c.gridx = 1;
        c.weightx = 0.0;
        c.insets = DefaultInsets.BUTTON_INSETS;
        contentPane.add(browseButton, c);

        c.gridy = 2;
        // REMAINDER makes the buttons panel span to the end of its row.
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.gridx = 0;
        c.anchor = GridBagConstraints.SOUTHEAST;
        contentPane.add(buttonsPanel, c);

        setSize(400, 115);
        setLocationRelativeTo(getParent());
        setTitle(resourceBundle.getString("BackupOptionsDialog_Title"));
    }

    private class OkButtonListener implements ActionListener {

        @Override
        public void actionPerformed(ActionEvent e) {
            // Disposed first so the dialog closes before the backup starts; its fields remain
            // readable by the runnable.
            BackupOptionsDialog.this.dispose();

            // A new single-thread executor per click; its thread ends once the backup is done. The
            // backup runs off the event thread, so the UI stays responsive.
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.execute(new MakeBackupRunnable());
            executor.shutdown();
        }
    }

    private class MakeBackupRunnable implements Runnable {

        @Override
        public void run() {
            // When the connector is not connected, nothing is done and no message is shown.
            if (BackupOptionsDialog.this.dbConnector.isConnected()) {
                BackupMaker bm = null;
                try {
                    // backupFile is read here on the worker thread, as last set by the chooser or
                    // by the text field.
                    bm = new BackupMaker(
                            BackupOptionsDialog.this.dbConnector.getSession(),
                            BackupOptionsDialog.this.backupFile.getAbsolutePath(),
                            BackupOptionsDialog.this.dbConnector.getSpecificDB());
                    bm.makeBackup();
                    NonModalMessageDialog.showForm(BackupOptionsDialog.this,
                            MessageDialogOptions.INFO_MESSAGE,
                            resourceBundle.getString("BackupOptionsDialog_Title"),
                            null,
                            resourceBundle.getString("BackupOptionsDialog_ReserveCopyCreatedSuccessfully"));
                } catch (Throwable ex) {
                    String reserveCopyCreateError = resourceBundle.getString("BackupOptionsDialog_ReserveCopyCreateError");
                    // The full throwable dump is logged; the dialog below shows it as details and
                    // shows only ex's string form in the message.
                    log.error(reserveCopyCreateError + LoggingUtils.dumpThrowable(ex));
                    NonModalMessageDialog.showForm(BackupOptionsDialog.this,
                            MessageDialogOptions.ERROR_MESSAGE,
                            ResourceBundleHandler.getString("Message_Error"),
                            LoggingUtils.dumpThrowable(ex),
                            reserveCopyCreateError + ex);
                } finally {
                    // bm is null when the constructor threw, so close runs only when a BackupMaker
                    // was built.
                    if (bm != null) {
                        bm.close();
                    }
                }
            }
        }
    }

    private class BrowseButtonListener implements ActionListener {

        /**
         * These two fields carry the outcome of each chooser round from showFileChooser back to
         * the loop in actionPerformed.
         */
        private File selectedFile; // выбранный файл
        private boolean cancelled;

        @Override
        public void actionPerformed(ActionEvent e) {
            File defaultDir = DefaultDirStorage.getDefaultDir(BackupOptionsDialog.this);
            JFileChooser fileChooser = new JFileChooser(defaultDir);
            fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
            fileChooser.setMultiSelectionEnabled(false);

            CommonFileFilter fileFilter = new CommonFileFilter(resourceBundle.getString("BackupOptionsDialog_JarFiles")
                    + " (*.jar)");
            fileFilter.addExtension("jar");
            fileChooser.setFileFilter(fileFilter);

            // Reset on each click so a choice or cancel from an earlier click does not end the new
            // loop at once.
            cancelled = false;
            selectedFile = null;
            // The chooser is shown again until a file is accepted or the user cancels. Answering
            // No to the overwrite question, or a null selection, leads to another round.
            while (!cancelled && (selectedFile == null)) {
                showFileChooser(fileChooser);
            }

            if (!cancelled) {
                backupFile = selectedFile;
                backupFileNameField.setText(backupFile.getAbsolutePath());
                backupFileNameField.setCaretPosition(0);
                backupFileNameField.requestFocus();

                // Remembers the chosen file's location as the default for the next chooser opened
                // from this dialog.
                DefaultDirStorage.saveDefaultDir(BackupOptionsDialog.this, selectedFile);

                okButton.setEnabled(true);
            }
        }

        /**
         * Runs one round: any result other than approve cancels. Otherwise the chosen file either
         * becomes selectedFile, is rejected for another round, or cancels.
         */
        private void showFileChooser(JFileChooser fileChooser) {
            int fileChooseResult = fileChooser.showSaveDialog(BackupOptionsDialog.this);
            if (fileChooseResult != JFileChooser.APPROVE_OPTION) {
                cancelled = true;
                return;
            }

            File file = fileChooser.getSelectedFile();
            if (file != null) {
                // Если расширение не указано, то добавляем .jar
                if (CommonFileFilter.getFileExtension(file.getAbsolutePath()) == null) {
                    // Example: a file named base becomes base.jar, while base.bak is kept as it
                    // is.
                    file = new File(file.getAbsolutePath() + ".jar");
                }
                if (file.exists()) {
                    String fileSavingTitle = ResourceBundleHandler.getString("FileSaving_Title");
                    String fileAlreadyExists = MessageFormat.format(ResourceBundleHandler.getString("FileSaving_FileAlreadyExsits"),
                            file.getAbsolutePath());
                    // No is the default answer.
                    ConfirmDialogOptions result = ConfirmDialog.showDialog(BackupOptionsDialog.this,
                            fileSavingTitle,
                            fileAlreadyExists,
                            ConfirmDialogButtonsOptions.YES_NO_CANCEL_BUTTONS,
                            ConfirmDialogOptions.NO_OPTION);
                    // Yes accepts the file, No leaves selectedFile null so the loop asks again,
                    // and any other answer cancels.
                    if (ConfirmDialogOptions.YES_OPTION.equals(result)) {
                        selectedFile = file;
                    } else if (!ConfirmDialogOptions.NO_OPTION.equals(result)) {
                        cancelled = true;
                    }
                } else {
                    selectedFile = file;
                }
            }
        }
    }

    private class FileFieldDocumentListener implements DocumentListener {

        @Override
        public void changedUpdate(DocumentEvent e) {
            processFileNameChange();
        }

        @Override
        public void insertUpdate(DocumentEvent e) {
            processFileNameChange();
        }

        @Override
        public void removeUpdate(DocumentEvent e) {
            processFileNameChange();
        }

        /**
         * Runs on every insert, removal or attribute change, so backupFile follows the field,
         * including when the chooser sets the text.
         */
        private void processFileNameChange() {
            // Typed text sets backupFile too; it is not checked as a path.
            backupFile = new File(backupFileNameField.getText());
            // OK is enabled for any non-empty text, including text that is only spaces.
            okButton.setEnabled(!backupFileNameField.getText().equals(""));
        }
    }
}
