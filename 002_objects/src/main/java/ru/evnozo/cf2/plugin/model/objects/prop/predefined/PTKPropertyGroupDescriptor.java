/*
 * Object-level property-group descriptor at version 1, whose name and description are fixed
 * Russian literals instead of resource-bundle lookups.
 */
package ru.evnozo.cf2.plugin.model.objects.prop.predefined;

import ru.evnozo.cf2.plugin.model.objects.prop.ObjectPropertyGroupDescriptor;

public class PTKPropertyGroupDescriptor extends ObjectPropertyGroupDescriptor {
	@Override
	public int getVersion() {
		return 1;
	}

	public String getName() {
		return "Общие: ПТК";
	}

	public String getDescription() {
		return "Группа свойств для маркировки объекта ПТК";
	}
}
