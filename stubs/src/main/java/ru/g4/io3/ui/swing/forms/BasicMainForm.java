// Замена библиотеки ru.g4 (stand-in): главное окно с центральной панелью, строкой состояния
// и настройкой уровня журнала.
package ru.g4.io3.ui.swing.forms;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.event.ActionListener;
import java.text.MessageFormat;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

import ru.g4.io3.ui.resources.ResourceBundleHandler;
import ru.g4.io3.ui.swing.components.buttons.CancelButton;
import ru.g4.io3.ui.swing.components.buttons.OKButton;

/**
 * Конструктор ничего не строит: подкласс сам вызывает initForm(), когда его поля готовы.
 */
public class BasicMainForm extends JFrame {

    private static final long serialVersionUID = 1L;

    private static final String[] LOG_LEVELS = {
        "SEVERE", "WARNING", "INFO", "CONFIG", "FINE", "FINER", "FINEST", "ALL", "OFF"
    };

    /** Центр окна. */
    protected JPanel mainPanel;
    /** Строка состояния внизу окна. */
    protected JPanel statusBar;

    public BasicMainForm() {
        super();
    }

    /**
     * Создаёт mainPanel (в центре) и statusBar (внизу) и задаёт начальный размер окна.
     */
    protected void initForm() {
        mainPanel = new JPanel();
        statusBar = new JPanel();
        Container contentPane = getContentPane();
        contentPane.removeAll();
        contentPane.setLayout(new BorderLayout());
        contentPane.add(mainPanel, BorderLayout.CENTER);
        contentPane.add(statusBar, BorderLayout.SOUTH);
        setSize(1024, 768);
        setLocationRelativeTo(null);
        setExtendedState(MAXIMIZED_BOTH);
    }

    /**
     * Вызывается подклассом после показа окна; здесь ничего не делает.
     */
    protected void postShowForm() {
    }

    /**
     * Открывает диалог выбора уровня корневого логгера java.util.logging.
     */
    public ActionListener getLogOptionsListener() {
        return e -> showLogOptionsDialog();
    }

    private void showLogOptionsDialog() {
        Logger root = Logger.getLogger("");
        Level current = root.getLevel();
        String currentName = current == null ? "-" : current.getName();

        JDialog dialog = new JDialog(this, ResourceBundleHandler.getString("LogOptions_Title"), true);
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

        JComboBox<String> levels = new JComboBox<>(LOG_LEVELS);
        // Уровень не из списка (или null) не меняет выбор: тогда остаётся INFO
        levels.setSelectedItem(Level.INFO.getName());
        levels.setSelectedItem(currentName);

        OKButton okButton = new OKButton();
        CancelButton cancelButton = new CancelButton();
        okButton.setButtonSize(cancelButton.getPreferredSize());
        okButton.addActionListener(e -> {
            Level level = Level.parse((String) levels.getSelectedItem());
            // Уровень ставится и логгеру, и его обработчикам, иначе обработчик отсечёт записи.
            root.setLevel(level);
            for (Handler handler : root.getHandlers()) {
                handler.setLevel(level);
            }
            dialog.dispose();
        });

        JPanel levelRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));
        levelRow.add(new JLabel(ResourceBundleHandler.getString("LogOptions_NewLevel")));
        levelRow.add(levels);

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 5, 0));
        buttons.add(okButton);
        buttons.add(cancelButton);

        JPanel content = new JPanel(new BorderLayout(0, 10));
        content.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        content.add(new JLabel(MessageFormat.format(ResourceBundleHandler.getString("LogOptions_CurrentLevel"), currentName)),
                BorderLayout.NORTH);
        content.add(levelRow, BorderLayout.CENTER);
        content.add(buttons, BorderLayout.SOUTH);

        dialog.setContentPane(content);
        dialog.getRootPane().setDefaultButton(okButton);
        dialog.pack();
        dialog.setResizable(false);
        dialog.setLocationRelativeTo(this);
        dialog.setVisible(true);
    }
}
