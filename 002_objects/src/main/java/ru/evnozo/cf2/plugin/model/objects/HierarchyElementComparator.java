/*
 * Orders hierarchy elements by their quoted class-name path, compared as strings; elements with
 * identical paths compare equal, and a sorted set treats them as duplicates.
 */
package ru.evnozo.cf2.plugin.model.objects;

import java.util.Comparator;

public class HierarchyElementComparator implements Comparator<HierarchyElement> {

	@Override
	public int compare(HierarchyElement o1, HierarchyElement o2) {
		String o1Path = DBUtils.fullHierarchyElementPath(o1);
		String o2Path = DBUtils.fullHierarchyElementPath(o2);
		return o1Path.compareTo(o2Path);
	}
	
}
