/*
 * Checks that the log level chosen in the options dialog takes effect at once. A handler on the
 * root logger captures messages, and a debug message is logged before and after FINE is picked and
 * confirmed; only the later message must be captured.
 */
package ru.evnozo.cf2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ru.evnozo.cf2.ProgramRunner.*;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

import ru.evnozo.cf2.swing.CF2MainForm;
import ru.g4.io3.ui.swing.components.buttons.OKButton;

class LogOptionsTest {

    @Test
    void newLogLevelTakesEffectAtOnce() throws Exception {
        lists("cf2plugin.list|Пустой список");
        CF2MainForm form = startMainForm();
        List<String> messages = new CopyOnWriteArrayList<>();
        Logger root = Logger.getLogger("");
        // Keeps each record that passes the handler's own level and filter; the list is
        // thread-safe because records may come from any thread.
        Handler capture = new Handler() {
            @Override
            public void publish(LogRecord record) {
                if (isLoggable(record)) {
                    messages.add(record.getMessage());
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        root.addHandler(capture);
        org.slf4j.Logger log = LoggerFactory.getLogger("cf2.Application");
        log.debug("до смены уровня");

        JMenuItem logOptions = form.getMainMenu().getMenu(1).getItem(0);
        assertEquals(bundle("Applocation_LogOptions"), logOptions.getText());
        // Uses invokeLater rather than onEdt so the test thread goes on to wait for the dialog
        // instead of waiting for the click to finish.
        SwingUtilities.invokeLater(logOptions::doClick);
        JDialog dialog = window(JDialog.class);
        onEdt(() -> find(dialog.getContentPane(), JComboBox.class).get(0).setSelectedItem("FINE"));
        onEdt(() -> find(dialog.getContentPane(), OKButton.class).get(0).doClick());

        // OK has already been handled on the EDT by this point, so the root level must be FINE.
        assertEquals(Level.FINE, root.getLevel());
        log.debug("после смены уровня");
        assertTrue(messages.contains("после смены уровня"), messages.toString());
        assertTrue(!messages.contains("до смены уровня"));
    }
}
