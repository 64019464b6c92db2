/*
 * Holds an owner, a Parameter and a P2PLink; the full constructor fills link and param after the
 * base stores the owner.
 */
package ru.evnozo.cf2.plugin.model.objects.transfer.ent;

import ru.evnozo.cf2.plugin.model.objects.DBObject;
import ru.evnozo.cf2.plugin.model.objects.Parameter;
import ru.evnozo.cf2.plugin.model.objects.link.P2PLink;

public class P2PLinkEntry extends PLinkEntry {

	public P2PLinkEntry(DBObject owner) {
		super(owner);
	}

	public P2PLinkEntry(DBObject owner, Parameter param, P2PLink link) {
		super(owner);
		this.link = link;
		this.owner = owner;
		this.param = param;
	}

}
