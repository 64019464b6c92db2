/*
 * Tree node that binds a class to a position: DBUtils lets an object sit at top level or under a
 * parent only where a hierarchy element of the object's class exists there.
 */
package ru.evnozo.cf2.plugin.model.objects;

import java.util.Set;

import ru.evnozo.cf2.plugin.model.objects.prop.HierarchyElementPropertyGroup;

public class HierarchyElement extends ObjectWithChilds<HierarchyElement> {

	private static final long serialVersionUID = 6861698222110662456L;

	/**
	 * Class whose objects may occupy this position; the path and name helpers read its name.
	 */
	private COClass elementClass;

	private Set<HierarchyElementPropertyGroup> hierarchyPropertyGroups;

	public COClass getElementClass() {
		return elementClass;
	}

	public void setElementClass(COClass elementClass) {
		this.elementClass = elementClass;
	}

	public Set<HierarchyElementPropertyGroup> getHierarchyPropertyGroups() {
		return hierarchyPropertyGroups;
	}

	public void setHierarchyPropertyGroups(
			Set<HierarchyElementPropertyGroup> hierarchyPropertyGroups) {
		this.hierarchyPropertyGroups = hierarchyPropertyGroups;
	}

}
