/*
 * Test plugin that records its lifecycle calls in a shared event list. It supplies a master panel,
 * a slave panel for any master, a Control menu item and an Actions menu item, a status bar label
 * and an exit listener; PluginsTest checks the recorded order and the resulting UI.
 */
package ru.evnozo.cf2.testplugins;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import ru.evnozo.cf2.IApplicationContext;
import ru.evnozo.cf2.model.menu.MainMenuItem;
import ru.evnozo.cf2.model.menu.MainMenuNode;
import ru.evnozo.cf2.model.menu.MenuBuilder;
import ru.evnozo.cf2.model.panel.PanelDescriptor;
import ru.evnozo.cf2.pi.IApplicationExitListener;
import ru.evnozo.cf2.pi.ICompose;
import ru.evnozo.cf2.pi.IMenuStartupModificator;
import ru.evnozo.cf2.pi.IPanelPlugin;
import ru.evnozo.cf2.pi.IPlugin;
import ru.evnozo.cf2.pi.ISlavePanelPlugin;
import ru.evnozo.cf2.pi.IStatusBarComponentSetter;
import ru.evnozo.cf2.pi.PluginVersion;

/**
 * Плагин теста: главная панель, вторая подчинённая панель без слушателя активации, пункты меню,
 * компонент строки состояния, слушатель выхода.
 */
public class MasterPlugin implements IPlugin, ICompose, IMenuStartupModificator, IPanelPlugin,
        ISlavePanelPlugin, IStatusBarComponentSetter, IApplicationExitListener {
    /**
     * Static and thread-safe because both test plugins write to it from program threads while the
     * test thread reads and clears it.
     */
    public static final List<String> EVENTS = new CopyOnWriteArrayList<>();

    public MasterPlugin() {
        // getSimpleName gives "MasterPlugin" here, matching the strings PluginsTest expects.
        EVENTS.add("new " + getClass().getSimpleName());
    }

    @Override
    public String getDescription() {
        return getClass().getSimpleName();
    }

    @Override
    public void setApplicationContext(IApplicationContext cp) {
        EVENTS.add("context " + getClass().getSimpleName());
    }

    @Override
    public PluginVersion getVersion() {
        return new PluginVersion(1, 0);
    }

    @Override
    public void doCompose() {
        EVENTS.add("compose " + getClass().getSimpleName());
    }

    @Override
    public List<MainMenuNode> getMenuItems() {
        // Uses MenuBuilder's Control key and weight, so PluginsTest finds the item in the first
        // menu, before Exit.
        MainMenuNode control = new MainMenuNode(MenuBuilder.MENU_CONTROL, MenuBuilder.MENU_CONTROL_WEIGHT);
        MainMenuItem item = new MainMenuItem();
        item.name = "Тестовая команда";
        item.weight = 5;
        item.action = e -> EVENTS.add("command");
        control.subElements.add(item);
        // The Actions node adds a menu the plain program lacks, which makes four menus in
        // PluginsTest.
        MainMenuNode actions = new MainMenuNode(MenuBuilder.MENU_ACTIONS, MenuBuilder.MENU_ACTIONS_WEIGHT);
        MainMenuItem action = new MainMenuItem();
        action.name = "Тестовое действие";
        action.action = e -> EVENTS.add("action");
        actions.subElements.add(action);
        return List.of(control, actions);
    }

    @Override
    public PanelDescriptor getPanel() {
        PanelDescriptor panel = new PanelDescriptor();
        panel.name = "Главная панель";
        // panelClass identifies this master panel; SlavePlugin offers its panel only when it is
        // given MasterPlugin.class.
        panel.panelClass = MasterPlugin.class;
        panel.panel = new JPanel();
        return panel;
    }

    @Override
    public PanelDescriptor getPanelForMaster(Class<?> master) {
        PanelDescriptor panel = new PanelDescriptor();
        panel.name = "Вторая подчинённая панель";
        panel.weight = 1;
        panel.panel = new JPanel();
        return panel;
    }

    /**
     * Left empty, so no postInstall event is recorded for this plugin.
     */
    @Override
    public void postInstall() {
    }

    @Override
    public void postRemove() {
    }

    @Override
    public JComponent getStatusBarComponent() {
        return new JLabel("Статус теста");
    }

    @Override
    public void beforeExit() {
        EVENTS.add("beforeExit");
    }
}
