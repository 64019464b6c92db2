/*
 * Abstract base holding the owning DBObject that each entry class here passes up.
 */
package ru.evnozo.cf2.plugin.model.objects.transfer.ent;

import ru.evnozo.cf2.plugin.model.objects.DBObject;

public abstract class OwnerEntry {

	public DBObject owner = null;

	public OwnerEntry(DBObject owner) {
		this.owner = owner;
	}
	
}
