// Замена библиотеки ru.g4 (stand-in): модальное окно хода фоновой задачи.
package ru.g4.io3.ui.swing.forms;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.Future;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.Timer;

import ru.g4.io3.ui.resources.ResourceBundleHandler;
import ru.g4.io3.ui.swing.optional.ILaunchable;

/**
 * Опрашивает задачу и закрывается сам, когда future.isDone(). Кнопка "Отмена" есть, только если
 * задачу можно отменить.
 */
public class ProgressForm extends JDialog {

    private static final long serialVersionUID = 1L;
    private static final int SCALE = 1000;

    private final transient ILaunchable<?> task;
    private final Date startTime;
    private final transient Future<?> future;
    private final JLabel nameLabel = new JLabel(" ");
    private final JLabel statusLabel = new JLabel(" ");
    private final JLabel timeLabel = new JLabel(" ");
    private final JProgressBar progressBar = new JProgressBar(0, SCALE);
    private final JButton cancelButton = new JButton(ResourceBundleHandler.getString("Button_Cancel"));
    private Timer timer;

    public ProgressForm(JFrame owner, ILaunchable<?> task, Date startTime, Future<?> future) {
        super(owner, true);
        this.task = task;
        this.startTime = startTime == null ? new Date() : startTime;
        this.future = future;
    }

    /**
     * Блокирует вызывающего до завершения задачи.
     */
    public void showForm() {
        if (future.isDone()) {
            return;
        }
        build();
        timer = new Timer(200, e -> poll());
        poll();
        timer.start();
        setVisible(true);
    }

    private void build() {
        setTitle(ResourceBundleHandler.getString("ProgressForm_Title"));
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                if (cancelButton.isEnabled() && task.canCancel()) {
                    cancel();
                }
            }
        });
        cancelButton.addActionListener(e -> cancel());

        JPanel labels = new JPanel(new GridLayout(0, 1, 0, 4));
        labels.add(nameLabel);
        labels.add(statusLabel);
        labels.add(new JLabel(MessageFormat.format(ResourceBundleHandler.getString("ProgressForm_StartTime"),
                new SimpleDateFormat("HH:mm:ss").format(startTime))));
        labels.add(timeLabel);

        JPanel content = new JPanel(new BorderLayout(0, 8));
        content.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        content.add(labels, BorderLayout.NORTH);
        content.add(progressBar, BorderLayout.CENTER);
        if (task.canCancel()) {
            JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
            buttons.add(cancelButton);
            content.add(buttons, BorderLayout.SOUTH);
        }
        setContentPane(content);
        pack();
        setSize(Math.max(getWidth(), 420), getHeight());
        setLocationRelativeTo(getOwner());
    }

    private void cancel() {
        cancelButton.setEnabled(false);
        task.cancel();
    }

    private void poll() {
        if (future.isDone()) {
            // До показа окна не закрываем: иначе setVisible(true) откроет его уже навсегда
            if (isVisible()) {
                timer.stop();
                dispose();
            }
            return;
        }
        String name = task.getProcessName();
        nameLabel.setText(name == null || name.isEmpty() ? " " : name);
        String status = task.getStatus();
        statusLabel.setText(status == null || status.isEmpty() ? " " : status);
        long total = task.getTotalObjectsCount();
        long done = task.getProgress();
        if (total <= 0) {
            // -1 (или 0): объём работы неизвестен
            progressBar.setIndeterminate(true);
            progressBar.setStringPainted(false);
        } else {
            progressBar.setIndeterminate(false);
            progressBar.setValue((int) Math.max(0, Math.min(SCALE, done * SCALE / total)));
            progressBar.setString(done + " / " + total);
            progressBar.setStringPainted(true);
        }
        long seconds = Math.max(0, (System.currentTimeMillis() - startTime.getTime()) / 1000);
        timeLabel.setText(MessageFormat.format(ResourceBundleHandler.getString("ProgressForm_Elapsed"),
                String.format("%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60)));
    }
}
