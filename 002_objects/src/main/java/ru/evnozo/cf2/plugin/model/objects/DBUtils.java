/*
 * Static helpers for the persistent model: guard checks that throw EDBLogicError, readable paths
 * and labels, and reloading entities through a Hibernate Session. The path builders walk parent
 * links up to the root, collecting nodes front-first so the text reads from root to leaf, and
 * getObjectPath picks one of them by type. The placement checks match an object's hierarchy
 * element class against the elements allowed at top level or under a given parent, and return the
 * element that matches. Type labels are read once from the resource bundle when the class loads.
 */
package ru.evnozo.cf2.plugin.model.objects;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.hibernate.Session;

import ru.g4.utils.resources.IResourceBundleWrapper;
import ru.evnozo.cf2.ResourcesStorage;
import ru.evnozo.cf2.plugin.model.objects.link.Link;
import ru.evnozo.cf2.plugin.model.objects.link.LinkProperty;
import ru.evnozo.cf2.plugin.model.objects.link.O2OLink;
import ru.evnozo.cf2.plugin.model.objects.link.O2PLink;
import ru.evnozo.cf2.plugin.model.objects.link.P2PLink;
import ru.evnozo.cf2.plugin.model.objects.prop.AbstractProperty;
import ru.evnozo.cf2.plugin.model.objects.prop.CF2Property;
import ru.evnozo.cf2.plugin.model.objects.prop.ClassParameterPropertyGroup;
import ru.evnozo.cf2.plugin.model.objects.prop.ClassPropertyGroup;
import ru.evnozo.cf2.plugin.model.objects.prop.HiddenPropertyGroup;
import ru.evnozo.cf2.plugin.model.objects.prop.ObjectParameterPropertyGroup;
import ru.evnozo.cf2.plugin.model.objects.prop.ObjectPropertyGroup;
import ru.evnozo.cf2.plugin.model.objects.prop.PropertyGroup;
import ru.evnozo.cf2.plugin.model.objects.prop.PropertyOverride;

public class DBUtils {
	
	/**
	 * Bundle tied to this class; every message and label below is read from it.
	 */
	private static final IResourceBundleWrapper RESOURCE_BUNDLE = ResourcesStorage.getBundle(DBUtils.class);
	
	/**
	 * Localized type labels that getObjectType returns, resolved once during class initialization.
	 */
	private static final String TYPES_STR_COCLASS = RESOURCE_BUNDLE.getString("DBUtils_TypeNames_Type");
	private static final String TYPES_STR_COBJECT = RESOURCE_BUNDLE.getString("DBUtils_TypeNames_Object");
	private static final String TYPES_STR_PARAMETER = RESOURCE_BUNDLE.getString("DBUtils_TypeNames_Parameter");
	private static final String TYPES_STR_PROPERTY_GROUP = RESOURCE_BUNDLE.getString("DBUtils_TypeNames_PropertyGroup");
	private static final String TYPES_STR_PROPERTY = RESOURCE_BUNDLE.getString("DBUtils_TypeNames_Property");
	private static final String TYPES_STR_LINK = RESOURCE_BUNDLE.getString("DBUtils_TypeNames_Link");
	private static final String TYPES_STR_HIDDEN_PROPERTY_GROUP = RESOURCE_BUNDLE.getString("DBUtils_TypeNames_HiddenPropertyGroup");
	private static final String TYPES_STR_HIERARCHY_ELEMENT = RESOURCE_BUNDLE.getString("DBUtils_TypeNames_Hierarchy");
	private static final String TYPES_STR_PROPERTY_OVERRIDE = RESOURCE_BUNDLE.getString("DBUtils_TypeNames_PropertyOverride");
	
	/**
	 * No instances; every member is static.
	 */
	private DBUtils() {}
	
	/**
	 * Throws rather than returning a flag, so callers can run it as a guard before any work; the
	 * message joins the generic cannot-perform text and the no-connection text with a space.
	 */
	public static void checkConnection(IDBObjects dbConnector) {
		if (!dbConnector.isConnected()) throw new EDBLogicError(RESOURCE_BUNDLE.getString("DBUtils_CantPerformOperation") + " " + RESOURCE_BUNDLE.getString("DB_NoDBConnectionError"));
	}
	
	
	/**
	 * Returns the class followed by each ancestor up to the root, nearest first; a root class
	 * gives a one-element list and null gives an empty one.
	 */
	public static List<COClass> getClassList(COClass cl) {
		List<COClass> lst = new ArrayList<COClass>();
		while (cl != null) {
			lst.add(cl);
			cl = cl.getParent();
		}
		return lst;
	}

	/**
	 * Rejects a move under newParent when the moving element is newParent itself or one of its
	 * ancestors: the move would close a parent cycle.
	 */
	public static void checkNotMovedUnderItself(ObjectWithChilds<?> newParent, Long movingId) {
		for (ObjectWithChilds<?> ancestor = newParent; ancestor != null; ancestor = ancestor.getParent()) {
			// Ids are compared with equals because identity of boxed Long values only holds for
			// small cached numbers.
			if (ancestor.getId().equals(movingId)) throw new EDBLogicError(RESOURCE_BUNDLE.getString("Processors_CantMoveObjectIntoItself"));
		}
	}
	

	
	
	/**
	 * An object may sit at top level only if some parentless hierarchy element has the object's
	 * own element class; the first such element is returned, otherwise EDBLogicError names the
	 * class.
	 */
	public static HierarchyElement checkObjectCanBeAtTopLevel(CObject obj, Session ses) {
		// With no order by, the query does not define which match comes first when several
		// top-level elements share the class.
		List elements = ses.createQuery("from HierarchyElement as he where he.parent is null and he.elementClass.id = :id").setParameter("id", obj.getHierarchyElement().getElementClass().getId()).list();
		if (!elements.isEmpty()) {
			return (HierarchyElement) elements.get(0);
		} else {
			String errMsg = MessageFormat.format(RESOURCE_BUNDLE.getString("DBUtils_CantMoveObjectToTopLevel"), obj.getHierarchyElement().getElementClass().getName());
			throw new EDBLogicError(errMsg);
		}
	}
	
	/**
	 * The first child of the parent with the same element class id as the object's is the slot the
	 * object takes there; with no match, EDBLogicError names both classes.
	 */
	public static HierarchyElement checkObjectCanBeNestedIn(CObject obj, HierarchyElement parent) {
		HierarchyElement objectHierarchyElement = obj.getHierarchyElement(); 
		Long objectElementClassId = objectHierarchyElement.getElementClass().getId();
		for (HierarchyElement hierarchyElement : parent.getChilds()) {
			if (hierarchyElement.getElementClass().getId().equals(objectElementClassId)) {
				return hierarchyElement;
			}
		}
		String errMsg = RESOURCE_BUNDLE.getStringFormat("DBUtils_CantMoveObjectToAnotherObject", new Object[] {obj.getHierarchyElement().getElementClass().getName(), parent.getElementClass().getName()});
		throw new EDBLogicError(errMsg);
		
	}
	
	/**
	 * Names only: objects with blank names are left out of the path.
	 */
	public static String fullObjectNamePath(CObject obj) {
		return fullObjectPath(obj, false);
	}
	
	/**
	 * Objects with blank names appear as their element class name in square brackets.
	 */
	public static String fullObjectPath(CObject obj) {
		return fullObjectPath(obj, true);
	}
	
	/**
	 * Example: root 'A', an unnamed object of class X, then leaf 'C' gives 'A' > [X] > 'C' with
	 * processEmptyNames and 'A' > 'C' without it.
	 */
	private static String fullObjectPath(CObject obj, boolean processEmptyNames) {
		StringBuffer sb = new StringBuffer();
		List<CObject> parents = new ArrayList<CObject>();
		CObject to = obj;
		while (to != null) {
			// Inserting at index 0 reverses the upward walk, so the list runs from the root to
			// obj.
			parents.add(0, to);
			to = to.getParent();
		}
		for (int i = 0; i < parents.size(); i++) {
			String name = parents.get(i).getName();
			if (name != null && name.trim().length() > 0) {
				// The separator goes before a name only when something precedes it, so a skipped
				// blank name leaves no dangling " > ".
				if (sb.length() > 0) sb.append(" > ");
				sb.append("'");
				sb.append(name);
				sb.append("'");
			} else
				if (processEmptyNames) {
					if (sb.length() > 0) sb.append(" > ");
					sb.append("[").append(parents.get(i).getHierarchyElement().getElementClass().getName()).append("]");
				}
		}
		return sb.toString();
	}
	
	/**
	 * Unlike the object path, every level is printed and the separator goes after each name but
	 * the last; root Base with child Sub gives 'Base' > 'Sub'.
	 */
	public static String fullClassPath(COClass type) {
		StringBuffer sb = new StringBuffer();
		List<COClass> parents = new ArrayList<COClass>();
		COClass to = type;
		while (to != null) {
			parents.add(0, to);
			to = to.getParent();
		}
		for (int i = 0; i < parents.size(); i++) {
			sb.append("'");
			sb.append(parents.get(i).getName());
			sb.append("'");
			if (i != parents.size() - 1) sb.append(" > ");
		}
		return sb.toString();
	}
	
	/**
	 * Follows the hierarchy element's own parent chain, not the parent chain of its class, and
	 * prints each element's class name, so elements whose chains use the same classes give equal
	 * strings.
	 */
	public static String fullHierarchyElementPath(HierarchyElement he) {
		StringBuffer sb = new StringBuffer();
		List<COClass> parents = new ArrayList<COClass>();
		HierarchyElement to = he;
		while (to != null) {
			parents.add(0, to.getElementClass());
			to = to.getParent();
		}
		for (int i = 0; i < parents.size(); i++) {
			sb.append("'");
			sb.append(parents.get(i).getName());
			sb.append("'");
			if (i != parents.size() - 1) sb.append(" > ");
		}
		return sb.toString();
	}
	
	@Deprecated
	public static String dbStr(String str) {
		return str;
	}
	
	/**
	 * Types other than these three get an empty string.
	 */
	public static String getObjectPath(DBObject object) {
		if (object instanceof COClass) {
			return DBUtils.fullClassPath((COClass) object);
		} else if (object instanceof CObject) {
			return DBUtils.fullObjectPath((CObject) object);
		} else if (object instanceof HierarchyElement) {
			return DBUtils.fullHierarchyElementPath((HierarchyElement) object);
		} else {
			return "";
		}
	}
	
	/**
	 * Reloads by id through the session, using the entity class of the first matching instanceof;
	 * Session.get returns null when no row has that id. Objects of any other type come back
	 * unchanged and are not reloaded.
	 */
	public static DBObject refreshObjectInSession(Session session, DBObject object) {
		Class objectClass = null;
		if (object instanceof CObject) {
			objectClass = CObject.class;
		} else if (object instanceof COClass) {
			objectClass = COClass.class;
		} else if (object instanceof HierarchyElement) {
			objectClass = HierarchyElement.class;
		} else if (object instanceof Parameter) {
			objectClass = Parameter.class;
		} else if (object instanceof ClassPropertyGroup) {
			objectClass = ClassPropertyGroup.class;
		} else if (object instanceof ClassParameterPropertyGroup) {
			objectClass = ClassParameterPropertyGroup.class;
		} else if (object instanceof ObjectPropertyGroup) {
			objectClass = ObjectPropertyGroup.class;
		} else if (object instanceof ObjectParameterPropertyGroup) {
			objectClass = ObjectParameterPropertyGroup.class;
		} else if (object instanceof HiddenPropertyGroup) {
			objectClass = HiddenPropertyGroup.class;
		} else if (object instanceof CF2Property) {
			objectClass = CF2Property.class;
		} else if (object instanceof PropertyOverride) {
			objectClass = PropertyOverride.class;
		} else if (object instanceof O2OLink) {
			objectClass = O2OLink.class;
		} else if (object instanceof O2PLink) {
			objectClass = O2PLink.class;
		} else if (object instanceof P2PLink) {
			objectClass = P2PLink.class;
		} else if (object instanceof LinkProperty) {
			objectClass = LinkProperty.class;
		}
		if (objectClass != null) 
			return (DBObject)session.get(objectClass, object.getId());
		else 
			return object;
	}
	
	/**
	 * The first matching instanceof wins, so for a type that extends another listed type the
	 * earlier check decides its label; unmatched objects give an empty string.
	 */
	public static String getObjectType(DBObject object) {
		if (object instanceof COClass) {
			return TYPES_STR_COCLASS;
		} else if (object instanceof HierarchyElement) {
			return TYPES_STR_HIERARCHY_ELEMENT;
		} else if (object instanceof CObject) {
			return TYPES_STR_COBJECT;
		} else if (object instanceof Parameter) {
			return TYPES_STR_PARAMETER;
		} else if (object instanceof PropertyGroup) {
			return TYPES_STR_PROPERTY_GROUP;
		} else if (object instanceof Link) {
			return TYPES_STR_LINK;
		} else if (object instanceof AbstractProperty) {
			return TYPES_STR_PROPERTY;
		} else if (object instanceof HiddenPropertyGroup) {
			return TYPES_STR_HIDDEN_PROPERTY_GROUP;
		} else if (object instanceof PropertyOverride) {
			return TYPES_STR_PROPERTY_OVERRIDE;
		} else {
			return "";
		}
	}
	
	/**
	 * Uses the same type order as getObjectType: most kinds take their name from their descriptor,
	 * a hierarchy element from its element class, and an override from its property's descriptor.
	 */
	public static String getObjectName(DBObject object) {
		if (object instanceof COClass) {
			return ((COClass) object).getName();
		} else if (object instanceof HierarchyElement) {
			return ((HierarchyElement) object).getElementClass().getName();
		} else if (object instanceof CObject) {
			return ((CObject) object).getName();
		} else if (object instanceof Parameter) {
			return ((Parameter) object).getName();
		} else if (object instanceof PropertyGroup) {
			return ((PropertyGroup) object).getDescriptor().getName();
		} else if (object instanceof Link) {
			return ((Link) object).getDescriptor().getName();
		} else if (object instanceof AbstractProperty) {
			return ((AbstractProperty) object).getPropertyDescriptor().getName();
		} else if (object instanceof HiddenPropertyGroup) {
			return ((HiddenPropertyGroup) object).getPropertyGroup().getDescriptor().getName();
		} else if (object instanceof PropertyOverride) {
			return ((PropertyOverride) object).getProperty().getPropertyDescriptor().getName();
		} else {
			return "";
		}
	}
	
	
	/**
	 * Walks up from the runtime class and returns the first class whose name has no '$', such as
	 * the enclosing type of a nested class, printing each class it examines to standard output.
	 */
	public static Class getCF2ObjectClass(DBObject object) {
		System.out.println("-----------------------------------------");
		Class objectClass = object.getClass();
		do {
			System.out.println("object=" + objectClass.getName());
			if (objectClass.getName().indexOf("$") < 0) return objectClass;			
			objectClass = objectClass.getSuperclass();
		} while (objectClass != null);
			
		
		
		
		return object.getClass();
	}
	
	

}
