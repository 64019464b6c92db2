/*
 * Packs a parameter together with its property groups and unpacks them in the same order. doPack
 * first lets the parameter container pack the parameter. It then loads the parameter and each
 * entry of its getClassPropertyGroups again from the session and packs each into a
 * ParameterPropertyGroupContainer kept in groups. doUnPack inserts the parameter first and, only
 * when that gives a result object, unpacks every stored group against the new parameter, merging
 * their errors into the parameter's result. equals, hashCode and toString extend the parent's
 * versions with the group list.
 */
package ru.evnozo.cf2.plugin.model.objects.transfer.cont;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.HibernateException;
import org.hibernate.Session;

import ru.g4.utils.log.LoggingUtils;
import ru.evnozo.cf2.plugin.model.objects.DBObject;
import ru.evnozo.cf2.plugin.model.objects.DBUtils;
import ru.evnozo.cf2.plugin.model.objects.Parameter;
import ru.evnozo.cf2.plugin.model.objects.prop.ClassParameterPropertyGroup;
import ru.evnozo.cf2.plugin.model.objects.prop.ObjectParameterPropertyGroup;
import ru.evnozo.cf2.plugin.model.objects.prop.PropertyGroup;
import ru.evnozo.cf2.plugin.model.objects.transfer.ETransferException;
import ru.evnozo.cf2.plugin.model.objects.transfer.ITransferProcessProvider;
import ru.evnozo.cf2.plugin.model.objects.transfer.TransferResult;

/**
 * Контейнер параметра вместе с его группами свойств
 * ({@link ParameterPropertyGroupContainer}).
 * 
 * @see ParameterContainer
 * @see ParameterPropertyGroupContainer
 */
public class ParameterWithGroupsContainer extends ParameterContainer {

	private static final long serialVersionUID = 5968399285533743264L;
	
	/**
	 * Order follows the parameter's group collection at pack time, and equals compares the lists
	 * in that order.
	 */
	private List<ParameterPropertyGroupContainer> groups = new ArrayList<ParameterPropertyGroupContainer>();

	public List<ParameterPropertyGroupContainer> getGroups() {
		return groups;
	}

	public void setGroups(List<ParameterPropertyGroupContainer> groups) {
		this.groups = groups;
	}
	
	@Override
	protected void copyFields(DBObjectContainer readyContainer) {
		super.copyFields(readyContainer);
		ParameterWithGroupsContainer container = (ParameterWithGroupsContainer) readyContainer;
		// A new list is made, but the group containers in it are the same objects as in the source
		// container.
		setGroups(new ArrayList<ParameterPropertyGroupContainer>(container.getGroups()));
	}
	
	@SuppressWarnings({ "unchecked", "rawtypes"})
	@Override
	protected void doPack(Object obj, ITransferProcessProvider provider) throws ETransferException {
		provider.getWorkStatistic().markMethodStart(getClass().getSimpleName() + ".doPack");
		if (obj instanceof DBObject)
			log.trace("doPack for {}", DBUtils.getObjectName((DBObject)obj));
		super.doPack(obj, provider);
		
		Session session = provider.getSession();
		PropertyGroup pg;
		ParameterPropertyGroupContainer container;
		// Cleared so that packing the same container again does not add to groups from an earlier
		// pack.
		groups.clear();
		try {
			// параметр загружается заново из БД
			Parameter param = provider.getSession().load(Parameter.class, ((DBObject)obj).getId());
			
			// Iterates the groups of the parameter loaded again by id, so obj itself only supplies
			// the id here.
			for (Object group: param.getClassPropertyGroups()) {
				pg = (PropertyGroup) group;
				
				// This catch turns a Hibernate failure on one group into ETransferException; the
				// ETransferException for an unexpected group type is not caught by either catch
				// and leaves the method directly.
				try {
					// надо информацию о внутренних группах свойств взять из БД
					// то есть, явно "перезагрузить" группу
					if (pg instanceof ObjectParameterPropertyGroup)
						pg = session.load(ObjectParameterPropertyGroup.class, pg.getId());
					else if (pg instanceof ClassParameterPropertyGroup)
						pg = session.load(ClassParameterPropertyGroup.class, pg.getId());
					else
						throw new ETransferException("У параметра не может быть группы свойств типа " + pg.getClass());
				} catch (HibernateException e) {
					log.warn("Ошибка Hibernate\n {}", LoggingUtils.dumpThrowable(e));
					throw new ETransferException("Ошибка при загрузке объекта и БД", e);
				}
				
				container = new ParameterPropertyGroupContainer();
				// pack receives the bare PropertyGroup, so PropertyGroupContainer.doPack finds no
				// owner and copies values straight from the group's properties.
				container.pack(pg, provider);
				groups.add(container);
			}
		} catch (HibernateException e) {
			log.warn("Ошибка Hibernate\n {}", LoggingUtils.dumpThrowable(e));
			throw new ETransferException("Ошибка при загрузке объекта и БД", e);
		}
		
		log.trace("doPack PWPG для {} end", ((Parameter)obj).getName());
		provider.getWorkStatistic().markMethodStop(getClass().getSimpleName() + ".doPack");
	}
	
	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public TransferResult doUnPack(Object parent, ITransferProcessProvider provider) {
		provider.getWorkStatistic().markMethodStart(getClass().getSimpleName() + ".doUnPack");
		TransferResult paramResult = super.doUnPack(parent, provider);
		
		// группы распаковываются, только если параметр вставился
		if (paramResult != null && paramResult.getResult() != null) {
			// Reached only when the parameter was inserted; a null result or null result object
			// skips every group.
			Parameter param = (Parameter) paramResult.getResult();
			ParameterPropertyGroupContainer pg;
			
			for (Object group: groups) {
				pg = (ParameterPropertyGroupContainer) group;
				// The original parent is passed as the owner and the new parameter as the second
				// argument; errors from each group are appended and the loop goes on, so one
				// failing group does not stop the rest.
				TransferResult gResult = provider.unpackPropertyGroup((DBObject) parent, param, pg); 
				paramResult.appendError(gResult.getErrors());
			}
		}
		
		provider.getWorkStatistic().markMethodStop(getClass().getSimpleName() + ".doUnPack");
		return paramResult;
	}
	
	@Override
	public boolean equals(Object object) {
		// The instanceof test comes before the cast, so another container type gives false instead
		// of an exception.
		return super.equals(object) && object instanceof ParameterWithGroupsContainer
				&& groups.equals(((ParameterWithGroupsContainer) object).getGroups());
	}
	
	@Override
	public int hashCode() {
		// XOR with the list's hash keeps hashCode in step with equals, which also compares groups.
		return super.hashCode() ^ groups.hashCode();
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(super.toString() + " WITH GROUPS [");
		// Each group's own toString is appended followed by a space.
		for (Object group: groups)
			sb.append(group + " ");
		return sb.toString();
	}

}
