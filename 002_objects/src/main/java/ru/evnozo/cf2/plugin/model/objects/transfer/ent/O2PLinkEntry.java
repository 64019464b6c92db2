/*
 * Holds an owner, a Parameter and an O2PLink; the full constructor lets the base store the owner,
 * then sets link and param itself.
 */
package ru.evnozo.cf2.plugin.model.objects.transfer.ent;

import ru.evnozo.cf2.plugin.model.objects.DBObject;
import ru.evnozo.cf2.plugin.model.objects.Parameter;
import ru.evnozo.cf2.plugin.model.objects.link.O2PLink;

public class O2PLinkEntry extends PLinkEntry {

	public O2PLinkEntry(DBObject owner) {
		super(owner);
	}

	public O2PLinkEntry(DBObject owner, Parameter param, O2PLink link) {
		super(owner);
		this.link = link;
		this.param = param;
	}

}
