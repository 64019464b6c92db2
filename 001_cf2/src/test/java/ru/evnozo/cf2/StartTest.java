/*
 * With a single plugin list and no plugins, the program opens the main form directly. The test
 * checks its title, the three built-in menus, the list name in the status bar, and that the stdout
 * log was started in ../logs.
 */
package ru.evnozo.cf2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ru.evnozo.cf2.ProgramRunner.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JMenuBar;

import org.junit.jupiter.api.Test;

import ru.evnozo.cf2.swing.CF2MainForm;

class StartTest {

    @Test
    void oneListOpensTheMainFormDirectly() throws Exception {
        lists("cf2plugin.list|Пустой список");
        CF2MainForm form = startMainForm();

        assertEquals(bundle("CF2MainForm_Title"), form.getTitle());
        JMenuBar bar = form.getMainMenu();
        List<String> menus = new ArrayList<>();
        for (int i = 0; i < bar.getMenuCount(); i++) {
            if (bar.getMenu(i) != null) {
                menus.add(bar.getMenu(i).getText());
            }
        }
        assertEquals(List.of(bundle("Application_Control"), bundle("Application_Options"), bundle("Application_Help")), menus);
        // The bundle text has a {0} slot for the list file name.
        String statusBarText = bundle("Application_PluginList").replace("{0}", "cf2plugin.list");
        assertTrue(texts(form.getContentPane()).contains(statusBarText), texts(form.getContentPane()));
        // The path is relative to the working folder bin/, as set up for ProgramRunner.
        String stdout = Files.readString(new File("../logs/std.out.log").toPath());
        assertTrue(stdout.contains("--- Start stdout---"));
    }
}
