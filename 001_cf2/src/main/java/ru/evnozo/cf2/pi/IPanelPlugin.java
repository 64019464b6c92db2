/*
 * Plugin contract that describes one panel through the PanelDescriptor it returns.
 */
package ru.evnozo.cf2.pi;

import ru.evnozo.cf2.model.panel.PanelDescriptor;

public interface IPanelPlugin
{
    public PanelDescriptor getPanel();
}
