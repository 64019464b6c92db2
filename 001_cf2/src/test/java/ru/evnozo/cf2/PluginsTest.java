/*
 * Runs the program with the two test plugins and checks their lifecycle through
 * MasterPlugin.EVENTS. It covers creation, context, composition, activation and installation
 * order, the master and slave panel tabs, and the activation events on tab switches. It also
 * checks the menus the plugins add, and that the Exit item notifies exit listeners and requests
 * exit code 0.
 */
package ru.evnozo.cf2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ru.evnozo.cf2.ProgramRunner.*;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JMenu;
import javax.swing.JMenuBar;

import org.junit.jupiter.api.Test;

import ru.evnozo.cf2.swing.CF2MainForm;
import ru.evnozo.cf2.testplugins.MasterPlugin;

class PluginsTest {

    @Test
    void pluginsAreLoadedComposedInstalledAndActivatedAndExitTellsThem() throws Exception {
        EXITS.clear();
        lists("cf2plugin.list|Тестовые плагины|ru.evnozo.cf2.testplugins.SlavePlugin|ru.evnozo.cf2.testplugins.MasterPlugin");
        CF2MainForm form = startMainForm();
        // The status bar label comes from MasterPlugin, so its presence shows plugin setup has got
        // that far.
        await(() -> texts(form.getContentPane()).contains("Статус теста"));

        // The new, context and compose events follow list order, with SlavePlugin first.
        // MasterPlugin's empty postInstall and its lack of an activation listener leave no events
        // of its own after compose.
        assertEquals(List.of("new SlavePlugin", "new MasterPlugin", "context SlavePlugin", "context MasterPlugin",
                "compose SlavePlugin", "compose MasterPlugin", "activate SlavePlugin", "postInstall SlavePlugin"),
                MasterPlugin.EVENTS);
        assertEquals("Главная панель", form.getLeftTabs().getTitleAt(0));
        assertEquals("Подчинённая панель", form.getRightTabs().getTitleAt(0));
        MasterPlugin.EVENTS.clear();
        // Selecting another tab and then switching back must deactivate and then reactivate the
        // slave panel's listener.
        onEdt(() -> form.getRightTabs().setSelectedIndex(1));
        onEdt(() -> form.getRightTabs().setSelectedIndex(0));
        assertEquals(List.of("deactivate SlavePlugin", "activate SlavePlugin"), MasterPlugin.EVENTS);

        JMenuBar bar = form.getMainMenu();
        List<String> menus = new ArrayList<>();
        for (int i = 0; i < bar.getMenuCount(); i++) {
            if (bar.getMenu(i) != null) {
                menus.add(bar.getMenu(i).getText());
            }
        }
        assertEquals(List.of(bundle("Application_Control"), bundle("Application_Options"), bundle("Application_Action"),
                bundle("Application_Help")), menus);
        JMenu control = bar.getMenu(0);
        assertEquals("Тестовая команда", control.getItem(0).getText());
        assertEquals(bundle("Application_Exit"), control.getItem(1).getText());

        // The intercepted exit throws SecurityException; if the program does not catch it,
        // invokeAndWait delivers it wrapped in InvocationTargetException.
        try {
            onEdt(() -> control.getItem(1).doClick());
        } catch (InvocationTargetException ex) {
            assertTrue(ex.getCause() instanceof SecurityException);
        }
        assertTrue(MasterPlugin.EVENTS.contains("beforeExit"));
        assertEquals(List.of(0), EXITS);
    }
}
