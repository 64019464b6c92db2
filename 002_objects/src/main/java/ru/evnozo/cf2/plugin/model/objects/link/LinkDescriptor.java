/*
 * Describes one link type: name, description, end classes, cardinality at each end, whether
 * duplicates are allowed, and property descriptors keyed by property id. Subclasses register
 * properties through addProperty, which rejects a repeated id. Links obtain a descriptor through
 * LinkUtils by class, so one instance serves every link of that type.
 */
package ru.evnozo.cf2.plugin.model.objects.link;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import ru.evnozo.cf2.ECF2Error;
import ru.evnozo.cf2.ResourcesStorage;
import ru.evnozo.cf2.plugin.model.objects.prop.CF2PropertyDescriptor;

public abstract class LinkDescriptor {
	private String name;
	private String description;
	private Class fromObject;
	private Class toObject;

	/**
	 * Both ends default to LC_0_N, and duplicates are off unless a subclass or caller turns them
	 * on.
	 */
	private LinkCardinality fromObjectLinkCardinality=LinkCardinality.LC_0_N;
	private LinkCardinality toObjectLinkCardinality=LinkCardinality.LC_0_N;
	private boolean canBeDuplicate=false;
	private Map<Integer, CF2PropertyDescriptor> properties=new HashMap<>();

	public LinkCardinality getFromObjectLinkCardinality() {
		return fromObjectLinkCardinality;
	}

	public void setFromObjectLinkCardinality(LinkCardinality fromObjectLinkCardinality) {
		this.fromObjectLinkCardinality=fromObjectLinkCardinality;
	}

	public LinkCardinality getToObjectLinkCardinality() {
		return toObjectLinkCardinality;
	}

	public void setToObjectLinkCardinality(LinkCardinality toObjectLinkCardinality) {
		this.toObjectLinkCardinality=toObjectLinkCardinality;
	}

	public Class getFromObject() {
		return fromObject;
	}

	public void setFromObject(Class fromObject) {
		this.fromObject=fromObject;
	}
	public Class getToObject() {
		return toObject;
	}
	public void setToObject(Class toObject) {
		this.toObject=toObject;
	}

	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name=name;
	}

	public String getDescription() {
		return this.description;
	}

	public void setDescription(String description) {
		this.description=description;
	}

	/**
	 * Можно ли создавать связи этого типа между одними и теми же объектами
	 */
	public boolean canBeDuplicate() {
		return canBeDuplicate;
	}

	public void setCanBeDuplicate(boolean canBeDuplicate) {
		this.canBeDuplicate=canBeDuplicate;
	}

	public Map<Integer, CF2PropertyDescriptor> getProperties() {
		// Returns a read-only, synchronized view over the live map, so properties added later are
		// visible through it and writes through it throw UnsupportedOperationException.
		return Collections.synchronizedMap(Collections.unmodifiableMap(properties));
	}
	protected void addProperty(CF2PropertyDescriptor property) {
		// Example: registering two descriptors with id 3 throws ECF2Error on the second, naming
		// the subclass and the id.
		if(properties.get(property.getPropertyId())!=null) {
			throw new ECF2Error(
					MessageFormat.format(ResourcesStorage.getBundle(LinkDescriptor.class)
					.getString("LinkDescriptor_DuplicatePropertyId"), this.getClass().getName(),property.getPropertyId()));
		}
		properties.put(property.getPropertyId(), property);
	}

}
