/*
 * Link subclass whose getLinkDescriptor returns the cached descriptor cast to O2OLinkDescriptor;
 * another descriptor type throws ClassCastException.
 */
package ru.evnozo.cf2.plugin.model.objects.link;

public class O2OLink extends Link {

	private static final long serialVersionUID=-6471101180399225475L;
	
	public O2OLinkDescriptor getLinkDescriptor() {
		return (O2OLinkDescriptor) LinkUtils.getDescriptorByClass(getDescriptorClass());
	}

	

}
