/*
 * Minimal plugin that registers only the TUParameter descriptor class, with an empty description
 * and version 1.0, and ignores the application context.
 */
package ru.evnozo.cf2.plugin.model.objects.prop.predefined;

import java.util.ArrayList;
import java.util.List;

import ru.evnozo.cf2.IApplicationContext;
import ru.evnozo.cf2.pi.IPlugin;
import ru.evnozo.cf2.pi.PluginVersion;
import ru.evnozo.cf2.plugin.model.objects.prop.IPropertyGroupPlugin;
import ru.evnozo.cf2.plugin.model.objects.prop.PropertyGroupDescriptor;

public class TuPlugin implements IPlugin, IPropertyGroupPlugin {
	/**
	 * Не используется.
	 */
	@Override
	public String getDescription() {
		return "";
	}

	/**
	 * Не используется.
	 */
	@Override
	public PluginVersion getVersion() {
		return new PluginVersion(1, 0);
	}

	/**
	 * Не используется.
	 */
	@Override
	public void setApplicationContext(final IApplicationContext context) {
	}

	@Override
	public List<Class<? extends PropertyGroupDescriptor>> getPropertyGroups() {
		// A fresh one-element list is built on each call, so callers may edit it safely.
		List<Class<? extends PropertyGroupDescriptor>> groups = new ArrayList<Class<? extends PropertyGroupDescriptor>>();
		// ProjectPropertyGroupsPlugin also lists this class, so loading both plugins reports it
		// twice.
		groups.add(TUParameter.class);
		return groups;
	}
}
