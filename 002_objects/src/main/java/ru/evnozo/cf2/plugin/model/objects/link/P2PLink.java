/*
 * Link holding a source and a target Parameter; unlike the other two kinds, getLinkDescriptor goes
 * through Link.getDescriptor, which reaches the same LinkUtils cache, then casts the result to
 * P2PLinkDescriptor.
 */
package ru.evnozo.cf2.plugin.model.objects.link;

import ru.evnozo.cf2.plugin.model.objects.Parameter;

public class P2PLink extends Link {

	private static final long serialVersionUID=-3336340323706224751L;
	private Parameter fromParameter;
	private Parameter toParameter;

	public Parameter getFromParameter() {
		return fromParameter;
	}

	public void setFromParameter(Parameter fromParameter) {
		this.fromParameter=fromParameter;
	}

	public Parameter getToParameter() {
		return toParameter;
	}

	public void setToParameter(Parameter toParameter) {
		this.toParameter=toParameter;
	}
	
	public P2PLinkDescriptor getLinkDescriptor() {
		return (P2PLinkDescriptor)getDescriptor();
	}

}
