/*
 * Associates an owning DBObject with a PropertyGroup, null unless given; its fields match
 * ObjectPropertyGroupEntry, so only the class type distinguishes them.
 */
package ru.evnozo.cf2.plugin.model.objects.transfer.ent;

import ru.evnozo.cf2.plugin.model.objects.DBObject;
import ru.evnozo.cf2.plugin.model.objects.prop.PropertyGroup;

public class ObjectParameterPropertyGroupEntry extends OwnerEntry {
	
	public PropertyGroup group = null;

	public ObjectParameterPropertyGroupEntry(DBObject owner) {
		super(owner);
	}

	public ObjectParameterPropertyGroupEntry(DBObject owner, PropertyGroup group) {
		super(owner);
		this.group = group;
	}

}
