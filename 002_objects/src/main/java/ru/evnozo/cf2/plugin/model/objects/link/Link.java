/*
 * Base entity for a link between two ends, each either a concrete object or a class, typed by a
 * descriptor class. The descriptor class can be set as a Class or as its name through the H
 * accessors, which check the class by reflection. The typed property getters scan the property set
 * by id and check the property's descriptor type before returning the value. The descriptor
 * instance comes from the shared LinkUtils cache.
 */
package ru.evnozo.cf2.plugin.model.objects.link;

import java.text.MessageFormat;
import java.util.Set;

import ru.g4.utils.log.LoggingUtils;
import ru.evnozo.cf2.ResourcesStorage;
import ru.evnozo.cf2.plugin.model.objects.COClass;
import ru.evnozo.cf2.plugin.model.objects.CObject;
import ru.evnozo.cf2.plugin.model.objects.DBObject;
import ru.evnozo.cf2.plugin.model.objects.EDBLogicError;
import ru.evnozo.cf2.plugin.model.objects.prop.CF2BooleanPropertyDescriptor;
import ru.evnozo.cf2.plugin.model.objects.prop.CF2FloatPropertyDescriptor;
import ru.evnozo.cf2.plugin.model.objects.prop.CF2IntegerPropertyDescriptor;
import ru.evnozo.cf2.plugin.model.objects.prop.CF2StringPropertyDescriptor;

public abstract class Link extends DBObject {
	private CObject fromObject;
	private COClass fromClass;
	private CObject toObject;
	private COClass toClass;
	private Class<? extends LinkDescriptor> descriptorClass;
	private Set<LinkProperty> properties;

	public Class<? extends LinkDescriptor> getDescriptorClass() {
		return descriptorClass;
	}

	public void setDescriptorClass(Class<? extends LinkDescriptor> descriptorClass) {
		this.descriptorClass=descriptorClass;
	}

	/**
	 * String form of the descriptor class, read back through setDescriptorClassH.
	 */
	public String getDescriptorClassH() {
		return descriptorClass.getName();
	}
	public void setDescriptorClassH(String descriptorClass) {
		try {
			// A class that loads but is not a LinkDescriptor is rejected; a class that cannot be
			// found gives a message with the given name and the dumped stack trace appended.
			Class cls=Class.forName(descriptorClass);
			if(LinkDescriptor.class.isAssignableFrom(cls))
				this.descriptorClass=cls;
			else 
				throw new EDBLogicError(MessageFormat.format(ResourcesStorage.getBundle(getClass()).getString("Link_InvalidDescriptorClassError"), cls.getName(),LinkDescriptor.class.getName()));
		} catch (ClassNotFoundException e) {
			throw new EDBLogicError(MessageFormat.format(ResourcesStorage.getBundle(getClass()).getString("Link_DescClassNotFoundError")+System.lineSeparator()+LoggingUtils.dumpThrowable(e), descriptorClass));
		}
	}

	public CObject getFromObject() {
		return fromObject;
	}

	public void setFromObject(CObject fromObject) {
		this.fromObject=fromObject;
	}

	public COClass getFromClass() {
		return fromClass;
	}

	public void setFromClass(COClass fromClass) {
		this.fromClass=fromClass;
	}

	public COClass getToClass() {
		return toClass;
	}

	public void setToClass(COClass toClass) {
		this.toClass=toClass;
	}

	public CObject getToObject() {
		return toObject;
	}

	public void setToObject(CObject toObject) {
		this.toObject=toObject;
	}

	/**
	 * An object end takes priority over a class end; with neither set the result is null. getTo
	 * follows the same rule.
	 */
	public DBObject getFrom() {
		return fromObject!=null ? fromObject : fromClass;
	}

	public DBObject getTo() {
		return toObject!=null ? toObject : toClass;
	}

	public Set<LinkProperty> getProperties() {
		return properties;
	}

	public void setProperties(Set<LinkProperty> properties) {
		this.properties=properties;
	}
	
	/**
	 * Linear scan that returns the first property whose id matches, or null when none does.
	 */
	public LinkProperty getLinkPropertyById(int propertyId) {
		for (LinkProperty prop : getProperties()) {
			if(prop.getPropertyId()==propertyId) {
				return prop;
			}
		}
		return null;
	}
	
	/**
	 * The four typed getters share this rule: the first property with the id decides, a mismatched
	 * descriptor type throws ClassCastException, and a missing id throws Error naming the id and
	 * the descriptor class.
	 */
	public String getStringProperty(int id) {
		for (LinkProperty prop : properties) {
			if(prop.getPropertyId()==id) {
				if(CF2StringPropertyDescriptor.class.isAssignableFrom(prop.getPropertyDescriptor().getClass())) {
					return prop.getStringValue();
				}else {
					throw new ClassCastException();
				}
			}
		}
		throw new Error(MessageFormat.format(ResourcesStorage.getBundle(getClass()).getString("Link_PropertyIdNotFound"), id, getDescriptorClassH()));
	}
	public Long getIntegerProperty(int id) {
		for (LinkProperty prop : properties) {
			if(prop.getPropertyId()==id) {
				if(CF2IntegerPropertyDescriptor.class.isAssignableFrom(prop.getPropertyDescriptor().getClass())) {
					return prop.getIntegerValue();
				}else {
					throw new ClassCastException();
				}
			}
		}
		throw new Error(MessageFormat.format(ResourcesStorage.getBundle(getClass()).getString("Link_PropertyIdNotFound"), id, getDescriptorClassH()));
	}
	public Boolean getBooleanProperty(int id) {
		for (LinkProperty prop : properties) {
			if(prop.getPropertyId()==id) {
				if(CF2BooleanPropertyDescriptor.class.isAssignableFrom(prop.getPropertyDescriptor().getClass())) {
					return prop.getBooleanValue();
				}else {
					throw new ClassCastException();
				}
			}
		}
		throw new Error(MessageFormat.format(ResourcesStorage.getBundle(getClass()).getString("Link_PropertyIdNotFound"), id, getDescriptorClassH()));
	}
	public Double getFloatProperty(int id) {
		for (LinkProperty prop : properties) {
			if(prop.getPropertyId()==id) {
				if(CF2FloatPropertyDescriptor.class.isAssignableFrom(prop.getPropertyDescriptor().getClass())) {
					return prop.getFloatValue();
				}else {
					throw new ClassCastException();
				}
			}
		}
		throw new Error(MessageFormat.format(ResourcesStorage.getBundle(getClass()).getString("Link_PropertyIdNotFound"), id, getDescriptorClassH()));
	}

	/**
	 * Every link with the same descriptor class gets the same cached instance.
	 */
	public LinkDescriptor getDescriptor() {
		return LinkUtils.getDescriptorByClass(getDescriptorClass());
	}

	/**
	 * A link is a template when either end is a class; a link with only object ends is not.
	 */
	public boolean isLinkTemplate() {
		return fromClass!=null || toClass!=null;
	}

}
