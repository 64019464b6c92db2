/*
 * Abstract LinkEntry adding a Parameter; param stays null unless supplied, and link is left for
 * subclasses to set.
 */
package ru.evnozo.cf2.plugin.model.objects.transfer.ent;

import ru.evnozo.cf2.plugin.model.objects.DBObject;
import ru.evnozo.cf2.plugin.model.objects.Parameter;

public abstract class PLinkEntry extends LinkEntry {
	
	public Parameter param = null;

	public PLinkEntry(DBObject owner) {
		super(owner);
	}

	public PLinkEntry(DBObject owner, Parameter param) {
		super(owner);
		this.param = param;
	}

}
