/*
 * A property value on a link, with one back-reference field per link kind. getLink returns the
 * first non-null of the O2O, O2P and P2P fields. The property descriptor is looked up lazily from
 * the owning link's descriptor by propertyId and kept in a field.
 */
package ru.evnozo.cf2.plugin.model.objects.link;

import ru.evnozo.cf2.ECF2Error;
import ru.evnozo.cf2.plugin.model.objects.prop.AbstractProperty;
import ru.evnozo.cf2.plugin.model.objects.prop.CF2PropertyDescriptor;

public class LinkProperty extends AbstractProperty {

	private static final long serialVersionUID=5841728603078654382L;

	private O2OLink o2oLink;
	private O2PLink o2pLink;
	private P2PLink p2pLink;
	private CF2PropertyDescriptor descriptor;

	@Override
	public CF2PropertyDescriptor getPropertyDescriptor() {
		Link link=getLink();
		// Returns null without storing anything while the link or id is unset, so a later call can
		// still resolve; once found, the descriptor is kept even if the link or id changes, and an
		// id absent from the map leaves the field null.
		if(descriptor==null) {
			if(link==null) {
				return null;
			}else {
				if(propertyId==null) {
					return null;
				}else {
					try {
						LinkDescriptor dsk= link.getDescriptor();
						descriptor=dsk.getProperties().get(propertyId);
					} catch (Throwable e) {
							throw new ECF2Error(e);
					}
				}
			}
		}
		return descriptor;
	}


	public O2OLink getO2oLink() {
		return o2oLink;
	}

	public void setO2oLink(O2OLink link) {
		this.o2oLink=link;
	}

	public O2PLink getO2pLink() {
		return o2pLink;
	}

	public void setO2pLink(O2PLink link) {
		this.o2pLink=link;
	}

	public P2PLink getP2pLink() {
		return p2pLink;
	}

	public void setP2pLink(P2PLink link) {
		this.p2pLink=link;
	}

	public Link getLink() {
		Link link=null;
		if (o2oLink!=null) {
			link=o2oLink;
		} else if (o2pLink!=null) {
			link=o2pLink;
		} else if (p2pLink!=null) {
			link=p2pLink;
		}
		return link;
	}

}
