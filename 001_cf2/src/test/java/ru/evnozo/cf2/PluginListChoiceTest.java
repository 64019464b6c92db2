/*
 * Starts the program against different sets of plugin list files in ../etc. With two lists, a
 * choice form shows them with their descriptions and opens the main form for the chosen one. With
 * no list, or with an unknown plugin class, an error window appears, and closing it ends the
 * program with exit code 0.
 */
package ru.evnozo.cf2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ru.evnozo.cf2.ProgramRunner.*;

import java.awt.Window;
import java.io.File;

import javax.swing.JList;
import javax.swing.JTextArea;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import ru.evnozo.cf2.swing.CF2MainForm;
import ru.evnozo.cf2.swing.PluginListForm;
import ru.g4.io3.ui.swing.components.buttons.OKButton;

class PluginListChoiceTest {

    /**
     * Disposes every window so that the next test's window lookups cannot find one left over from
     * this test.
     */
    @AfterEach
    void closeWindows() throws Exception {
        onEdt(() -> {
            for (Window w : Window.getWindows()) {
                w.dispose();
            }
        });
    }

    @Test
    void twoListsAreOfferedWithTheirDescriptionsAndTheChosenOneStarts() throws Exception {
        lists("aplugin.list|Список А", "bplugin.list|Список Б");
        startInBackground(new Application());
        PluginListForm form = window(PluginListForm.class);
        JList<?> list = find(form.getContentPane(), JList.class).get(0);
        JTextArea description = find(form.getContentPane(), JTextArea.class).get(0);
        assertEquals(2, list.getModel().getSize());

        // The list holds File entries, so the test selects by a File equal to new File(ETC, name).
        onEdt(() -> list.setSelectedValue(new File(ETC, "bplugin.list"), false));
        // The description line that lists writes is shown here without its leading semicolon,
        // followed by a newline.
        assertEquals("Список Б\n", description.getText());
        onEdt(() -> find(form.getContentPane(), OKButton.class).get(0).doClick());

        CF2MainForm main = window(CF2MainForm.class);
        await(() -> texts(main.getContentPane()).contains("bplugin.list"));
    }

    @Test
    void noListEndsInTheErrorForm() throws Exception {
        // EXITS is static, so exit codes recorded by earlier tests are cleared first.
        EXITS.clear();
        lists();
        startInBackground(new Application());
        Window error = windowWithText(bundle("Application_FileNull"));
        assertTrue(texts(error).contains(bundle("Application_Can'tRunApplication")));
        onEdt(error::dispose);
        await(() -> EXITS.contains(0));
    }

    @Test
    void unknownPluginClassEndsInTheErrorForm() throws Exception {
        EXITS.clear();
        lists("cf2plugin.list|Ошибочный список|ru.evnozo.cf2.NoSuchPlugin");
        startInBackground(new Application());
        Window error = windowWithText("ru.evnozo.cf2.NoSuchPlugin");
        onEdt(error::dispose);
        await(() -> EXITS.contains(0));
    }
}
