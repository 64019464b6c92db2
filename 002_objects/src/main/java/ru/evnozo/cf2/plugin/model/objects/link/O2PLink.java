/*
 * Link that also holds a target Parameter; getLinkDescriptor casts the cached descriptor to
 * O2PLinkDescriptor, so the descriptor class has to be that type or a subclass.
 */
package ru.evnozo.cf2.plugin.model.objects.link;

import ru.evnozo.cf2.plugin.model.objects.Parameter;

public class O2PLink extends Link {
	
	private static final long serialVersionUID=-8440431799997323413L;
	
	private Parameter toParameter;

	public Parameter getToParameter() {
		return toParameter;
	}

	public void setToParameter(Parameter toParameter) {
		this.toParameter=toParameter;
	}

	public O2PLinkDescriptor getLinkDescriptor() {
		return (O2PLinkDescriptor)LinkUtils.getDescriptorByClass(getDescriptorClass());
	}

}
