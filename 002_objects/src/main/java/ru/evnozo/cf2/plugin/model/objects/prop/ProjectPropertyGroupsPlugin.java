/*
 * Plugin that offers three property-group descriptor classes to the host, with a description read
 * once from a resource bundle and a fixed version of 1.0. It returns classes, not instances.
 * PropertyUtil.getDescriptorByClass later creates each one with newInstance and caches it, so
 * every listed class needs an accessible no-argument constructor.
 */
package ru.evnozo.cf2.plugin.model.objects.prop;

import java.util.ArrayList;
import java.util.List;

import ru.evnozo.cf2.IApplicationContext;
import ru.evnozo.cf2.ResourcesStorage;
import ru.evnozo.cf2.pi.IPlugin;
import ru.evnozo.cf2.pi.PluginVersion;
import ru.evnozo.cf2.plugin.model.objects.prop.predefined.ManualInputPropertyGroupDescriptor;
import ru.evnozo.cf2.plugin.model.objects.prop.predefined.PTKPropertyGroupDescriptor;
import ru.evnozo.cf2.plugin.model.objects.prop.predefined.TUParameter;

public class ProjectPropertyGroupsPlugin implements IPlugin, IPropertyGroupPlugin {
	/**
	 * Краткое описание всех типов групп свойств, реализуемых этим плагином.
	 */
	private static final String PLUGIN_DESCRIPTION = ResourcesStorage.getBundle(ProjectPropertyGroupsPlugin.class)
			.getString("ProjectPropertyGroupsPlugin_Desc");

	@Override
	public String getDescription() {
		return PLUGIN_DESCRIPTION;
	}

	@Override
	public void setApplicationContext(final IApplicationContext context) {
	}

	@Override
	public PluginVersion getVersion() {
		return new PluginVersion(1, 0);
	}

	@Override
	public List<Class<? extends PropertyGroupDescriptor>> getPropertyGroups() {
		// A new list is built on each call, so a caller may change it without affecting later
		// results.
		List<Class<? extends PropertyGroupDescriptor>> groups = new ArrayList<Class<? extends PropertyGroupDescriptor>>(
				1);
		groups.add(TUParameter.class);
		groups.add(ManualInputPropertyGroupDescriptor.class);
		groups.add(PTKPropertyGroupDescriptor.class);
		return groups;
	}
}
