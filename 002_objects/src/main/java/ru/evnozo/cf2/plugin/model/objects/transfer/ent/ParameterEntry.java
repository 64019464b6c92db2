/*
 * Associates an owning DBObject with a Parameter; parameter stays null when only the owner is
 * given.
 */
package ru.evnozo.cf2.plugin.model.objects.transfer.ent;

import ru.evnozo.cf2.plugin.model.objects.DBObject;
import ru.evnozo.cf2.plugin.model.objects.Parameter;

public class ParameterEntry extends OwnerEntry {

	public Parameter parameter = null;

	public ParameterEntry(DBObject owner) {
		super(owner);
	}

	public ParameterEntry(DBObject owner, Parameter parameter) {
		super(owner);
		this.parameter = parameter;
	}
}
