/*
 * Associates an owning DBObject with a PropertyGroup, left null by the one-argument constructor;
 * same shape as ObjectParameterPropertyGroupEntry.
 */
package ru.evnozo.cf2.plugin.model.objects.transfer.ent;

import ru.evnozo.cf2.plugin.model.objects.DBObject;
import ru.evnozo.cf2.plugin.model.objects.prop.PropertyGroup;

public class ObjectPropertyGroupEntry extends OwnerEntry {
	
	public PropertyGroup group = null;

	public ObjectPropertyGroupEntry(DBObject owner) {
		super(owner);
	}

	public ObjectPropertyGroupEntry(DBObject owner, PropertyGroup group) {
		super(owner);
		this.group = group;
	}

}
