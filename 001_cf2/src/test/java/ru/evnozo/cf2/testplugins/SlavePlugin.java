/*
 * Test plugin that records its lifecycle and activation calls in MasterPlugin.EVENTS and offers
 * one slave panel, only for MasterPlugin's master panel. PluginsTest expects its activate and
 * deactivate events when the right tab is switched.
 */
package ru.evnozo.cf2.testplugins;

import javax.swing.JPanel;

import ru.evnozo.cf2.IApplicationContext;
import ru.evnozo.cf2.model.panel.PanelDescriptor;
import ru.evnozo.cf2.pi.IActivateEventsListener;
import ru.evnozo.cf2.pi.ICompose;
import ru.evnozo.cf2.pi.IPlugin;
import ru.evnozo.cf2.pi.ISlavePanelPlugin;
import ru.evnozo.cf2.pi.PluginVersion;

/**
 * Плагин теста: подчинённая панель для главной панели MasterPlugin, слушает её активацию.
 */
public class SlavePlugin implements IPlugin, ICompose, ISlavePanelPlugin, IActivateEventsListener {

    public SlavePlugin() {
        // Uses a literal name, unlike MasterPlugin, but the resulting text is the same.
        MasterPlugin.EVENTS.add("new SlavePlugin");
    }

    @Override
    public String getDescription() {
        return "SlavePlugin";
    }

    @Override
    public void setApplicationContext(IApplicationContext cp) {
        MasterPlugin.EVENTS.add("context SlavePlugin");
    }

    @Override
    public PluginVersion getVersion() {
        return new PluginVersion(1, 0);
    }

    @Override
    public void doCompose() {
        MasterPlugin.EVENTS.add("compose SlavePlugin");
    }

    @Override
    public PanelDescriptor getPanelForMaster(Class<?> master) {
        // Any other master gets null from this plugin.
        if (master != MasterPlugin.class) {
            return null;
        }
        PanelDescriptor panel = new PanelDescriptor();
        panel.name = "Подчинённая панель";
        panel.panel = new JPanel();
        return panel;
    }

    @Override
    public void postInstall() {
        MasterPlugin.EVENTS.add("postInstall SlavePlugin");
    }

    @Override
    public void postRemove() {
    }

    /**
     * Recorded when the slave panel is activated; PluginsTest expects a deactivate then activate
     * pair when the tab is left and selected again.
     */
    @Override
    public void onActivate() {
        MasterPlugin.EVENTS.add("activate SlavePlugin");
    }

    @Override
    public void onDeactivate() {
        MasterPlugin.EVENTS.add("deactivate SlavePlugin");
    }
}
