/*
 * Packs a chain of COClass entities, from the topmost ancestor down to a chosen class, into
 * containers, and later unpacks that chain under a target class while reusing same-named classes
 * that already exist. doPack reads three copy flags and hands a COClassPacker to doPackParents,
 * which walks up through getParent onto a stack and then pops it so that each class is processed
 * after its parent. The packer fills the shared collections hierarchy, objectPGs, params,
 * paramPGs, hidenParams, objectLinks and paramLinks. doUnPack replays hierarchy in order, finding
 * or creating each class under the previous one. Only for classes it actually created does it then
 * add groups, parameters, parameter groups, hidden parameters, class links and parameter links, in
 * that order.
 */
package ru.evnozo.cf2.plugin.model.objects.transfer.cont;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import org.hibernate.HibernateException;
import org.hibernate.Session;

import ru.g4.utils.log.LoggingUtils;
import ru.evnozo.cf2.plugin.model.objects.COClass;
import ru.evnozo.cf2.plugin.model.objects.CObject;
import ru.evnozo.cf2.plugin.model.objects.DBObject;
import ru.evnozo.cf2.plugin.model.objects.DBUtils;
import ru.evnozo.cf2.plugin.model.objects.HierarchyElement;
import ru.evnozo.cf2.plugin.model.objects.ObjectWithChilds;
import ru.evnozo.cf2.plugin.model.objects.Parameter;
import ru.evnozo.cf2.plugin.model.objects.link.O2OLink;
import ru.evnozo.cf2.plugin.model.objects.link.O2PLink;
import ru.evnozo.cf2.plugin.model.objects.link.P2PLink;
import ru.evnozo.cf2.plugin.model.objects.prop.ClassPropertyGroup;
import ru.evnozo.cf2.plugin.model.objects.prop.PropertyGroup;
import ru.evnozo.cf2.plugin.model.objects.transfer.ETransferException;
import ru.evnozo.cf2.plugin.model.objects.transfer.ITransferProcessProvider;
import ru.evnozo.cf2.plugin.model.objects.transfer.TransferResult;
import ru.evnozo.cf2.plugin.model.objects.transfer.ent.O2OLinkEntry;
import ru.evnozo.cf2.plugin.model.objects.transfer.ent.O2PLinkEntry;
import ru.evnozo.cf2.plugin.model.objects.transfer.ent.OwnerEntry;
import ru.evnozo.cf2.plugin.model.objects.transfer.ent.P2PLinkEntry;
import ru.evnozo.cf2.plugin.model.objects.transfer.ent.PLinkEntry;
import ru.evnozo.cf2.plugin.model.objects.transfer.ent.Pair;
import ru.evnozo.cf2.plugin.model.objects.transfer.ent.ParameterEntry;

/**
 * Конейнер дерева классов.
 * Класс контейнера сохраняет основные параметры классов: 
 * их названия, типы, состав групп свойств и параметров. <br>
 * Класс контейнера распаковывает дерево классов в указанное место; 
 * если там уже есть класс с тем же именем, он используется повторно.
 * 
 */
public class CF2ClassesTreeContainer extends CF2TransferContainer {
	
	/**
	 * Serialization identity of the container, which carries all the collections below.
	 */
	private static final long serialVersionUID = 1881783809973322556L;
	/**
	 * Коллекция дочерних элементов.<br>
	 * Представляет собой коллекцию пар дочерний элемент - родительский элемент. 
	 */
	private List<Pair<COClassContainer, COClassContainer>> hierarchy = new ArrayList<Pair<COClassContainer, COClassContainer>>();
	/**
	 * Коллекция групп свойств для создаваемых классов.<br>
	 * Представляет собой коллекцию, в которой каждому классу сопоставлен набор групп свойств, 
	 * который должен быть добавлен этому классу.
	 */
	private Map<COClassContainer, List<PropertyGroupContainer>> objectPGs = new HashMap<COClassContainer, List<PropertyGroupContainer>>();
	/**
	 * Коллекция создаваемых/распаковываемых параметров для создаваемых классов.<br>
	 * Представляет собой коллекцию, в которой каждому классу сопоставлен набор параметров, 
	 * который должен быть добавлен этому классу.
	 */
	private Map<COClassContainer, List<ParameterContainer>> params = new HashMap<COClassContainer, List<ParameterContainer>>();
	/**
	 * Коллекция групп свойств для свойств создаваемых классов.<br> 
	 * Представляет собой коллекцию, в которой паре (создаваемый класс, создаваемый параметр) 
	 * сопоставлен набор групп свойств, который должен быть добавлен. 
	 */
	private Map<Pair<COClassContainer, ParameterContainer>, List<PropertyGroupContainer>> paramPGs = new HashMap<Pair<COClassContainer, ParameterContainer>, List<PropertyGroupContainer>>();
	/**
	 * Коллекция связей для свойств создаваемых классов. <br>
	 * Представляет собой коллекцию, в которой паре (создаваемый класс, создаваемый параметр)
	 * сопоставлен список связей, для создаваемых параметров.
	 */
	private Map<Pair<COClassContainer, ParameterContainer>, List<LinkContainer>> paramLinks = new HashMap<Pair<COClassContainer, ParameterContainer>, List<LinkContainer>>();
	/**
	 * Коллекция перечней скрываемых параметров для создаваемых классов.<br>
	 * Представляет собой коллекцию, в которой создаваемому классу сопоставлен перечень параметров, 
	 * которые в последущем нужно скрыть для этого класса методом 
	 * {@link ITransferProcessProvider#hideParameter(ParameterContainer, ru.evnozo.cf2.plugin.model.objects.DBObject)}.
	 */
	private Map<COClassContainer, Set<ParameterContainer>> hidenParams = new HashMap<COClassContainer, Set<ParameterContainer>>();
	/**
	 * Коллекция соответствий создаваемых классов и их связей.
	 */
	private Map<COClassContainer, List<LinkContainer>> objectLinks = new HashMap<COClassContainer, List<LinkContainer>>();

	/**
	 * Throws ETransferException for null or non-COClass input, and the statistics stop mark is
	 * then not reached. Any COClass, wherever it sits in the tree, is packed together with all of
	 * its ancestors.
	 */
	@Override
	protected void doPack(Object obj, ITransferProcessProvider provider) throws ETransferException {
		log.trace("doPack for {} {}", DBUtils.getObjectType((DBObject)obj), DBUtils.getObjectName((DBObject)obj));
		provider.getWorkStatistic().markMethodStart(getClass().getSimpleName() + ".doPack");
		if(obj == null) {
			throw new ETransferException("Объект для упаковки == null");
		}
		if(obj instanceof COClass) {
			// Each flag is true unless the property is exactly Boolean.FALSE, so a missing
			// property (null) or any other value enables copying.
			boolean copyParams = !Boolean.FALSE.equals(provider.getTransferProperty("copyParameters"));
			boolean copyGroups = !Boolean.FALSE.equals(provider.getTransferProperty("copyPropertyGroups"));
			boolean copyLinks = !Boolean.FALSE.equals(provider.getTransferProperty("copyLinks"));
			// The constructor takes the flags in the order groups, params, links, which differs
			// from the order in which they are read above.
			CF2TreeContainer.IPackProcess packer = new COClassPacker(copyGroups,copyParams,copyLinks);
			doPackParents((COClass) obj, packer, provider);
		} else {
			throw new ETransferException("Объект имеет неподходящий тип " + obj.getClass().getName());
		}
		provider.getWorkStatistic().markMethodStop(getClass().getSimpleName() + ".doPack");
	}

	/**
	 * A null root unpacks the chain at top level, because findEqualInsideParent then looks for
	 * classes without a parent. A non-COClass root is reported as an error in the result rather
	 * than thrown.
	 */
	@Override
	protected TransferResult doUnPack(Object root, ITransferProcessProvider provider) {
		log.trace("Распаковываем иерархию классов {}",this);
		if(root!=null) {
			if(!(root instanceof COClass)) {
				TransferResult result = new TransferResult();
				result.appendError("Не могу распаковать класс (COClass) в объект " + root);
				return result;
			}
		}
		boolean pasteParams = !Boolean.FALSE.equals(provider.getTransferProperty("pasteParameters"));
		boolean pasteGroups = !Boolean.FALSE.equals(provider.getTransferProperty("pastePropertyGroups"));
		boolean pasteLinks = !Boolean.FALSE.equals(provider.getTransferProperty("pasteLinks"));
		// An empty hierarchy means nothing was packed, so an empty result is returned and nothing
		// is created.
		if(hierarchy.isEmpty()) {
			return new TransferResult();
		}
		// Containers whose classes are newly created in this call; every later step skips classes
		// that were found and reused, so existing classes keep their groups, parameters and links.
		Set<COClassContainer> createdClasses = new HashSet<COClassContainer>();
		COClass parent = (COClass) root;
		//распаковка иерархии классов
		Pair<COClassContainer, COClassContainer> target = hierarchy.get(0);
		// The first pair is the topmost ancestor, because the packer appends pairs in top-down
		// order.
		COClass existsObject = findEqualInsideParent(target.car, (COClass) root, provider);
		TransferResult result;
		if(existsObject==null) {
			log.trace("распаковываем {}",target.car.getMnemonicName() );
			result = target.car.unPack(root, provider);
			createdClasses.add(target.car);
		} else {
			parent = existsObject;
			result = new TransferResult(existsObject);
		}
		// If the root class could neither be found nor created, its errors are returned and
		// nothing below it is attempted.
		if(result.getResult()==null) {
			log.info("Не удалось распаковать корневой элемент."+getMnemonicName());
			return result;
		}
		// From here on, parent is the root-level class, whether it was reused or created.
		parent = (COClass)result.getResult();
		// Only car of each pair is used; its parent is whatever class was resolved in the previous
		// step. Example: packing C with ancestors A and B gives the order [A, B, C]; unpacking
		// under R finds or creates A under R, then B under A, then C under B.
		for(int i=1; i<hierarchy.size(); i++) {
			target = hierarchy.get(i);
			existsObject = findEqualInsideParent(target.car, parent, provider);
			if(existsObject==null) {
				log.trace("распаковываем {}", target.car.getMnemonicName() );
				TransferResult unPack = target.car.unPack(parent, provider);
				createdClasses.add(target.car);
				// Child errors are merged into the first result, so the returned result still
				// holds the root-level class.
				result.appendError(unPack.getErrors());
				parent = (COClass) unPack.getResult();
			} else {
				parent = existsObject;
			}
		}
		//распаковываем группы свойств для классов, если нужно и если имеется
		if(objectPGs!=null && pasteGroups) {
			log.trace("распаковываем группы свойств классов");
			for(Map.Entry<COClassContainer, List<PropertyGroupContainer>> entry: objectPGs.entrySet()) {
				if(createdClasses.contains(entry.getKey())) {
					DBObject owner = provider.findEqual(entry.getKey());
					for(PropertyGroupContainer pgc: entry.getValue()) {
						result.appendError(pgc.unPack(owner, provider).getErrors());
					}
				}
			}
		}
		//распаковываем параметры классов, если нужно
		if(params!=null && pasteParams) {
			for(Map.Entry<COClassContainer, List<ParameterContainer>> entry: params.entrySet()) {
				if(createdClasses.contains(entry.getKey())) { 
					DBObject owner = provider.findEqual(entry.getKey());
					for(ParameterContainer pc: entry.getValue()) {
						result.appendError(pc.unPack(owner, provider).getErrors());
					}
				}
			}
		}
		//распаковываем свойства параметров классов, если нужно и если имеется
		if(paramPGs!=null && pasteGroups && pasteParams) {
			log.trace("распаковываем группы свойств параметров классов");
			for(Map.Entry<Pair<COClassContainer, ParameterContainer>, List<PropertyGroupContainer>> paramGroupsEntry: paramPGs.entrySet()) {
				if(createdClasses.contains(paramGroupsEntry.getKey().car)) {
					DBObject owner = provider.findEqual(paramGroupsEntry.getKey().car);
					Parameter param = provider.getEqualParameter(paramGroupsEntry.getKey().cdr, owner);
					ParameterEntry entry = new ParameterEntry(owner, param);
					for(PropertyGroupContainer pgc: paramGroupsEntry.getValue()) {
						result.appendError(pgc.unPack(entry, provider).getErrors());
					}
				}
			}
		}
		
		//скрываем параметры классов
		if(hidenParams!=null) {
			for(Map.Entry<COClassContainer, Set<ParameterContainer>> entry: hidenParams.entrySet()) {
				if(createdClasses.contains(entry.getKey())) {
					DBObject owner = provider.findEqual(entry.getKey());
					for(ParameterContainer p: entry.getValue()) {
						provider.hideParameter(p, owner);
					}
				}
			}
		}
		//распаковываем связи классов, если нужно и если имеется
		if(objectLinks!=null && pasteLinks) {
			for(Map.Entry<COClassContainer, List<LinkContainer>> objectLinksEntry: objectLinks.entrySet()) {
				if(createdClasses.contains(objectLinksEntry.getKey())) {
					DBObject owner = provider.findEqual(objectLinksEntry.getKey());
					O2OLinkEntry oEntry = new O2OLinkEntry(owner);
					O2PLinkEntry pEntry = new O2PLinkEntry(owner);
					for(LinkContainer pc: objectLinksEntry.getValue()) {
						OwnerEntry entry = (pc instanceof O2PLinkContainer) ? pEntry : oEntry;
						result.appendError(pc.unPack(entry, provider).getErrors());
					}
				}
			}
		}


		//распаковываем связи параметров классов, если нужно и если имеется
		if(paramLinks!=null && pasteLinks && pasteParams) {
			for(Map.Entry<Pair<COClassContainer, ParameterContainer>, List<LinkContainer>> paramLinksEntry: paramLinks.entrySet()) {
				if(createdClasses.contains(paramLinksEntry.getKey().car)) {
					DBObject owner = provider.findEqual(paramLinksEntry.getKey().car);
					Parameter param = provider.getEqualParameter(paramLinksEntry.getKey().cdr, owner);
					P2PLinkEntry p2pentry = new P2PLinkEntry(owner, param, null);
					O2PLinkEntry o2pentry = new O2PLinkEntry(owner, param, null);
					for(LinkContainer link: paramLinksEntry.getValue()) {
						PLinkEntry entry = (link instanceof P2PLinkContainer) ? p2pentry : o2pentry;
						result.appendError(link.unPack(entry, provider).getErrors());
					}
				}
			}
		}		
		return result;
	}

	/**
	 * Попытка найти внутри родительского класса похожий класс с названием из контейнера.
	 */
	private COClass findEqualInsideParent(COClassContainer equalObj, COClass parent, ITransferProcessProvider provider) {
		if(equalObj==null) {
			return null;
		}
		//проверка на неоднократное распаковывание одного и того же класса
		COClass ready = (COClass) provider.unPackedMap(equalObj);
		if(ready!=null) {
			return ready;
		}
		
		Session session = provider.getSession();
		List<?> list =  null;
		try {
			// Without a parent, only top-level classes with the same name match.
			if(parent==null) {
				list = session.createQuery("FROM COClass c WHERE c.name=:className and c.parent is null").setParameter("className", equalObj.getName()).list();
			} else {
				list = session.createQuery("FROM COClass c WHERE c.name=:className and c.parent.id=:parentId").setParameter("className", equalObj.getName()).setParameter("parentId", parent.getId()).list();
			}
		} catch (HibernateException e) {
			// A Hibernate error is only logged; list stays null, so the method returns null and
			// the caller creates a new class.
			log.warn("Ошибка Hibernate:\n{}", LoggingUtils.dumpThrowable(e));
		}
		// If several classes under the parent share the name, the first row of the query is used.
		return (COClass) ((list!=null && !list.isEmpty()) ? list.get(0)  : null);
	}

	/**
	 * Packs obj and every ancestor, top-down, through packer. The entity class used for
	 * session.load is chosen by the first matching check in the order CObject, COClass,
	 * HierarchyElement; any other type throws before anything is packed.
	 */
	protected void doPackParents(ObjectWithChilds<?> obj, 
			CF2TreeContainer.IPackProcess packer, ITransferProcessProvider provider) 
					throws ETransferException {
		log.trace("doPackParents start obj={}", DBUtils.getObjectName(obj));
		Class<?> elemClass;
		if (obj instanceof CObject) {
			elemClass = CObject.class;
		} else if (obj instanceof COClass) {
			elemClass = COClass.class;
		} else if (obj instanceof HierarchyElement) {
			elemClass = HierarchyElement.class;
		} else {
			throw new ETransferException("Объект для упаковки имеет неподходящий тип: " + obj.getClass().getName());
		}
		try {
			// Reloads obj through the current session so that its parent chain can be navigated
			// from a session-bound instance.
			obj = (ObjectWithChilds<?>) provider.getSession().load(elemClass, obj.getId());			
		} catch (HibernateException e) {
			log.warn("Ошибка Hibernate:\n{}", LoggingUtils.dumpThrowable(e));
			throw new ETransferException("Ошибка при загрузке из БД.", e);
		}

		Stack<ObjectWithChilds<?>> stack = new Stack<ObjectWithChilds<?>>();
		ObjectWithChilds<?> target = obj;
		// Pushes obj and then each ancestor, so the topmost ancestor ends up on top of the stack.
		// Cancellation stops the walk early and leaves only the lower part of the chain.
		while (target != null) {
			if(provider.isCanceled()) {
				break;
			}	
			stack.add(target);
			target = target.getParent();
		}
		DBObjectContainer parent;
		// Popping processes the topmost ancestor first, so packedMap(target.getParent()) can
		// return the container produced for the parent in an earlier iteration.
		while (!stack.isEmpty() && !provider.isCanceled()) {
			target = stack.pop();
			try {
				target = (ObjectWithChilds<?>) provider.getSession().load(elemClass, target.getId());
			} catch (HibernateException e) {
				log.warn("Ошибка Hibernate:\n{}", LoggingUtils.dumpThrowable(e));
				throw new ETransferException("Ошибка при загрузке из БД.", e);
			}
			// The container returned by process is not kept here; the packer records it itself in
			// hierarchy.
			parent = provider.packedMap(target.getParent());
			log.trace("packer.process start для {}", DBUtils.getObjectName(target));
			packer.process(target, parent, provider);
			log.trace("packer.process stop  для {}", DBUtils.getObjectName(target));
			target = target.getParent();
		}
		log.trace("doPackTree stop {}", DBUtils.getObjectName(obj));
	}

	/**
	 * Собирает связи объекта (исходящие и входящие O2O-связи, а также O2P-связи) 
	 * в список контейнеров для этих связей {@link LinkContainer}.
	 */
	private List<LinkContainer> packObjectLinkList(DBObject owner, ITransferProcessProvider provider) {
		// Collects not-yet-packed links of owner. Links whose packing fails are logged and left
		// out, so the list may be shorter than the number of links.
		List<LinkContainer> result = new ArrayList<LinkContainer>();
		Set<O2OLink> ownerLinks = new HashSet<O2OLink>();
		// Only CObject and COClass owners contribute O2O links; for other owners the list holds
		// only O2P links.
		if(owner instanceof CObject) {
			// The outgoing and incoming link sets are merged into a set of its own, so the
			// entity's persistent collections stay unchanged.
			ownerLinks.addAll(((CObject)owner).getLinksFrom());
			ownerLinks.addAll(((CObject)owner).getLinksTo());
		} else if (owner instanceof COClass) {
			ownerLinks.addAll(((COClass)owner).getLinksFrom());
			ownerLinks.addAll(((COClass)owner).getLinksTo());
		}
		
		for(O2OLink link: ownerLinks) {
			// A link already in packedMap is skipped, so a link shared by two classes of the chain
			// is packed once, by whichever class is processed first.
			if(provider.packedMap(link)!=null) {
				continue;
			}
			O2OLinkContainer linkContainer = new O2OLinkContainer();
			try {
				linkContainer.pack(new O2OLinkEntry(owner, link), provider);
				result.add(linkContainer);
			} catch (ETransferException e) {
				log.warn("Не удалось скопировать связь {}:\n{}",link.getDescriptorClassH(), LoggingUtils.dumpThrowable(e));
			}
		}
		// O2P links are packed with a null parameter in their entry, which marks them as links of
		// the class rather than of one of its parameters.
		for(O2PLink link: provider.allO2PLinks(owner, true)) {
			if(provider.packedMap(link)!=null) {
				continue;
			}
			O2PLinkContainer linkContainer = new O2PLinkContainer();
			try {
				linkContainer.pack(new O2PLinkEntry(owner, null, link), provider);
				result.add(linkContainer);
			} catch (ETransferException e) {
				log.warn("Не удалось скопировать связь {}:\n{}", link.getDescriptorClassH(), LoggingUtils.dumpThrowable(e));
			}
		}
		return result;
	}

	/**
	 * Получение списка контейнеров параметров на базе переданного списка создаваемых параметров.
	 * <br>Если упакованный параметр входит в набор скрываемых, его контейнер добавляется 
	 * в willHide, а сам параметр удаляется из набора скрываемых.
	 * По окончании для оставшихся скрываемых параметров создаются контейнеры 
	 * {@link ParameterContainer}, которые добавляются только в willHide и не попадают 
	 * в возвращаемое значение.
	 */
	private Map<Parameter, ParameterContainer> packParameterList(Set<Parameter> list, 
			Set<ParameterContainer> willHide, Set<Parameter> hiden, ITransferProcessProvider provider) {
		// Returns packed parameters keyed by the source Parameter; willHide collects containers of
		// the parameters to be hidden.
		Map<Parameter, ParameterContainer> result = new HashMap<Parameter, ParameterContainer>();
		for(Parameter param: list) {
			ParameterContainer parameter = new ParameterContainer();
			try {
				parameter.pack(param, provider);
				result.put(param, parameter);
				// Removing the parameter from hiden means the second loop only sees hidden
				// parameters that are not in list. Example: list {p1, p2} and hiden {p2, p3} give
				// the result {p1, p2}, willHide {c(p2), c(p3)}, and hiden {p3}.
				if(hiden.contains(param)) {
					willHide.add(parameter);
					hiden.remove(param);
				}
			} catch(ETransferException e) {
				log.warn("Не удалось упаковать параметр {}:\n{}", param.getName(), LoggingUtils.dumpThrowable(e));
			}
		}
		for(Parameter hideExt: hiden) {
			ParameterContainer cont = new ParameterContainer();
			try {
				cont.pack(hideExt, provider);
				willHide.add(cont);
			} catch(ETransferException e) {
				log.warn("Не удалось упаковать параметр {}:\n{}", hideExt.getName(), LoggingUtils.dumpThrowable(e));
			}
		}
		return result;
	}

	/**
	 * Добавляет контейнер связи в список связей для пары (класс, параметр).
	 */
	private void addParameterLink(COClassContainer owner, ParameterContainer param, LinkContainer linkContainer) {
		// The list for a (class, parameter) key is created on first use and then appended to.
		Pair<COClassContainer, ParameterContainer> key = new Pair<COClassContainer, ParameterContainer>(owner, param);
		List<LinkContainer> list = paramLinks.get(key);
		if(list==null) {
			list = new ArrayList<LinkContainer>();
			paramLinks.put(key, list);
		}
		list.add(linkContainer);
	}

	/**
	 * Упаковка связей для параметров классов.
	 */
	private void packParameterLinks(COClass owner, Map<Parameter, ParameterContainer> params, 
			Set<O2PLink> o2pLinks, Set<P2PLink> p2pLinks, ITransferProcessProvider provider) {
		// O2P links are filed under the container of link.getToParameter(), the parameter end of
		// the link.
		for(O2PLink link: o2pLinks) {
			if(provider.packedMap(link)!=null) {
				continue;
			}
			O2PLinkContainer linkContainer = new O2PLinkContainer();
			try {
				linkContainer.pack(new O2PLinkEntry(owner, null, link), provider);
				ParameterContainer param = params.get(link.getToParameter());
				// packedMap(owner) yields the COClassContainer packed for owner earlier in
				// COClassPacker.process.
				COClassContainer cowner = (COClassContainer) provider.packedMap(owner);
				addParameterLink(cowner, param, linkContainer);
			} catch(ETransferException e) {
				log.warn("Не удалось скопировать связь {}:\n{}", link.getDescriptorClassH(), LoggingUtils.dumpThrowable(e));
			}
		}
		for(P2PLink link: p2pLinks) {
			if(provider.packedMap(link)!=null) {
				continue;
			}
			P2PLinkContainer linkContainer = new P2PLinkContainer();
			// Picks this class's end of the link. Example: a link from class A parameter x to
			// class B parameter y, packed for B, uses y, because B does not equal the from class.
			Parameter parameter = owner.equals(link.getFromClass())?link.getFromParameter() : link.getToParameter();
			ParameterContainer param = params.get(parameter);
			try {
				linkContainer.pack(new P2PLinkEntry(owner, parameter, link), provider);
				COClassContainer cowner = (COClassContainer) provider.packedMap(owner);
				addParameterLink(cowner, param, linkContainer);
			} catch(ETransferException e) {
				log.warn("Не удалось скопировать связь {}:\n{}", link.getDescriptorClassH(), LoggingUtils.dumpThrowable(e));
			}
		}
	}

	/**
	 * Упаковщик классов дерева объектов
	 */
	protected class COClassPacker implements CF2TreeContainer.IPackProcess {

		/**
		 * Copy flags, fixed for the whole doPack run and applied to every class in the chain.
		 */
		boolean copyGroups;
		boolean copyParams;
		boolean copyLinks;

		public COClassPacker(boolean copyGroups, boolean copyParams, boolean copyLinks) {
			this.copyGroups = copyGroups;
			this.copyLinks = copyLinks;
			this.copyParams = copyParams;
		}

		/**
		 * Packs one class into a COClassContainer, records its groups, links, parameters and
		 * hidden parameters in the shared collections, and appends the (container, parent) pair to
		 * hierarchy. Returns the new container.
		 */
		@Override
		public DBObjectContainer process(ObjectWithChilds<?> src, DBObjectContainer parent,	ITransferProcessProvider provider) throws ETransferException {
			log.trace("COClassPacker.process for {}",DBUtils.getObjectName(src));
			COClass target = null;
			try {
				// Reloads src as COClass; a Hibernate failure aborts the whole pack with
				// ETransferException.
				target = provider.getSession().load(COClass.class, src.getId());
			} catch (HibernateException e) {
				log.warn("Ошибка Hibernate:\n{}", LoggingUtils.dumpThrowable(e));
				throw new ETransferException("Ошибка БД при загрузке Класса.", e);
			}
			COClassContainer container = new COClassContainer();
			container.pack(target, provider);
			// A group that fails to pack is logged and skipped; the class still gets its list,
			// which may be empty.
			if(copyGroups) {
				List<PropertyGroupContainer> groups = new ArrayList<PropertyGroupContainer>();
				for(ClassPropertyGroup group: target.getClassPropertyGroups()) {
					ObjectPropertyGroupContainer pgContainer = new ObjectPropertyGroupContainer();
					try {
						pgContainer.pack(group, provider);
						groups.add(pgContainer);
					} catch (ETransferException e) {
						log.warn("Не удалось скопировать ГС {}:\n{}", 
								group.getGroupDescriptorClassH(), LoggingUtils.dumpThrowable(e));
					}
				}
				objectPGs.put(container, groups);
				//Упаковка связей класса.
				if(copyLinks) {
					objectLinks.put(container, packObjectLinkList(target, provider));
				}
			}

			if(copyParams) {
				Set<ParameterContainer> willHide = new HashSet<ParameterContainer>();
				// A copy is passed because packParameterList removes entries from the set, and the
				// class's own collection must not change.
				Set<Parameter> hiddenParameters = new HashSet<Parameter>(target.getHiddenParameters());
				Map<Parameter, ParameterContainer> paramList = packParameterList(target.getParameters(), willHide, hiddenParameters, provider);
				// Every packed parameter gets a paramPGs entry, even when its group list is empty.
				if(copyGroups) {
					for(Map.Entry<Parameter, ParameterContainer> entry: paramList.entrySet()) {
						List<PropertyGroupContainer> list = new ArrayList<PropertyGroupContainer>();
						for(PropertyGroup pg: entry.getKey().getClassPropertyGroups()) {
							ParameterPropertyGroupContainer ppgc = new ParameterPropertyGroupContainer();
							try {
								ppgc.pack(pg, provider);
								list.add(ppgc);
							} catch (ETransferException e) {
								log.warn("Не удалось скопировать ГС {}:\n{}", 
										pg.getGroupDescriptorClassH(), LoggingUtils.dumpThrowable(e));
							}
						}
						paramPGs.put(new Pair<COClassContainer, ParameterContainer>(container, entry.getValue()), list);
					}
				}
				// The hidden parameters are stored for the class whether or not groups are copied
				// or any parameter was packed.
				hidenParams.put(container,willHide);
				// Parameters that failed to pack are missing from paramList and so are not
				// unpacked.
				params.put(container, new ArrayList<ParameterContainer>(paramList.values()));
				// Parameter links need copyGroups as well as copyLinks, matching the nesting used
				// for class links above.
				if(copyGroups && copyLinks) {
					//Упаковка связей параметров класса.
					Set<O2PLink> o2pLinks = provider.allO2PLinks(target, false);
					Set<P2PLink> p2pLinks = provider.allP2PLinks(target);
					packParameterLinks(target, paramList, o2pLinks, p2pLinks, provider);
				}
			}
			// Appended only after the parent's pair, which keeps hierarchy in top-down order for
			// doUnPack; parent is cast to COClassContainer here.
			hierarchy.add(new Pair<COClassContainer, COClassContainer>(container,(COClassContainer)parent));
			return container;
		}

	}

}
