/*
 * Pairs an owning DBObject with a Link; link stays null when only the owner is passed to the
 * constructor.
 */
package ru.evnozo.cf2.plugin.model.objects.transfer.ent;

import ru.evnozo.cf2.plugin.model.objects.DBObject;
import ru.evnozo.cf2.plugin.model.objects.link.Link;

public class LinkEntry extends OwnerEntry {

	public Link link = null;

	public LinkEntry(DBObject owner) {
		super(owner);
	}

	public LinkEntry(DBObject owner, Link link) {
		this(owner);
		this.link = link;
	}

}
