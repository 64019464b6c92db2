/*
 * Narrows LinkEntry so its typed constructor takes only an O2OLink, though the inherited link
 * field stays typed as Link.
 */
package ru.evnozo.cf2.plugin.model.objects.transfer.ent;

import ru.evnozo.cf2.plugin.model.objects.DBObject;
import ru.evnozo.cf2.plugin.model.objects.link.O2OLink;

public class O2OLinkEntry extends LinkEntry {

	public O2OLinkEntry(DBObject owner) {
		super(owner);
	}

	public O2OLinkEntry(DBObject owner, O2OLink link) {
		this(owner);
		this.link = link;
	}
}
