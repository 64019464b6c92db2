/*
 * Base for plugin panels that track whether they are active. Activation sets the flag and then
 * calls the subclass's apply; deactivation only clears it. The logger is named after the concrete
 * subclass.
 */
package ru.evnozo.cf2.swing;

import javax.swing.JPanel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.evnozo.cf2.pi.IActivateEventsListener;

public abstract class BasePluginPanel extends JPanel implements IActivateEventsListener {
  
    protected Logger log;
    protected boolean isActive;

    public BasePluginPanel() {
        log = LoggerFactory.getLogger(getClass().getName());
        isActive = false;
    }

    protected abstract void apply();

    @Override
    public void onActivate() {
        isActive = true;
        apply();
    }

    @Override
    public void onDeactivate() {
        isActive = false;
    }
}
