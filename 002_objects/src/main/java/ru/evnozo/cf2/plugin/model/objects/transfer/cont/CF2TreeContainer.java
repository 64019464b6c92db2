/*
 * Packs a tree of CObject, COClass or HierarchyElement entities into containers and later
 * recreates it under a given root. doPack picks one of three IPackProcess implementations from the
 * root's type, and doPackTree walks the source tree breadth-first, calling that packer once per
 * node. Each packer appends a (container, parent container) pair to hierarchy and fills shared
 * maps of property groups, parameters, hidden parameters and links, all keyed by the node's
 * container. doUnPack replays this data in dependency order: class trees, nodes, property groups,
 * parameters, parameter groups, hidden parameters and finally links, resolving every owner through
 * provider.findEqual. doUnPackOptional follows the same steps but keeps nodes that already exist
 * instead of creating them again.
 */
package ru.evnozo.cf2.plugin.model.objects.transfer.cont;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Queue;
import java.util.Set;

import org.hibernate.HibernateException;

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
import ru.evnozo.cf2.plugin.model.objects.prop.HierarchyElementPropertyGroup;
import ru.evnozo.cf2.plugin.model.objects.prop.PropertyGroup;
import ru.evnozo.cf2.plugin.model.objects.transfer.ETransferException;
import ru.evnozo.cf2.plugin.model.objects.transfer.ITransferProcessProvider;
import ru.evnozo.cf2.plugin.model.objects.transfer.TransferResult;
import ru.evnozo.cf2.plugin.model.objects.transfer.ent.O2OLinkEntry;
import ru.evnozo.cf2.plugin.model.objects.transfer.ent.O2PLinkEntry;
import ru.evnozo.cf2.plugin.model.objects.transfer.ent.ObjectParameterPropertyGroupEntry;
import ru.evnozo.cf2.plugin.model.objects.transfer.ent.ObjectPropertyGroupEntry;
import ru.evnozo.cf2.plugin.model.objects.transfer.ent.OwnerEntry;
import ru.evnozo.cf2.plugin.model.objects.transfer.ent.P2PLinkEntry;
import ru.evnozo.cf2.plugin.model.objects.transfer.ent.PLinkEntry;
import ru.evnozo.cf2.plugin.model.objects.transfer.ent.Pair;
import ru.evnozo.cf2.plugin.model.objects.transfer.ent.ParameterEntry;

/**
 * Container for a whole subtree. The maps below are keyed by the container of the owning node, so
 * unpacking can find the recreated owner by passing that key to provider.findEqual.
 */
public class CF2TreeContainer extends CF2TransferContainer {

    private static final long serialVersionUID = 1L;

    /**
     * Pairs of (node container, parent container) in the order the nodes were packed, which is
     * breadth-first. The first pair is the root, whose parent is null. doUnPack relies on this
     * order to create each parent before its children.
     */
    private List<Pair<DBObjectContainer, DBObjectContainer>> hierarchy = new ArrayList<>();
    /**
     * Class trees packed for the element classes of CObject nodes. Only CObjectPacker adds to this
     * list, and doUnPack recreates these trees before any node.
     */
    private List<CF2ClassesTreeContainer> classesHierarchy = new ArrayList<>();

    /**
     * Property groups of each node, filled only when group copying is on. This map is also created
     * at declaration, while the maps below stay null until doPack runs, which is why doUnPack
     * checks them for null.
     */
    private Map<DBObjectContainer, List<PropertyGroupContainer>> objectPGs = new HashMap<DBObjectContainer, List<PropertyGroupContainer>>();
    /**
     * Object-to-object and object-to-parameter links owned by the node itself rather than by one
     * of its parameters.
     */
    private Map<DBObjectContainer, List<LinkContainer>> objectLinks = null;
    /**
     * Packed parameters per node. Only COClassPacker puts entries here.
     */
    private Map<DBObjectContainer, List<ParameterContainer>> params = null;
    /**
     * Property groups of one parameter of one node, keyed by the pair (node container, parameter
     * container).
     */
    private Map<Pair<DBObjectContainer, ParameterContainer>, List<PropertyGroupContainer>> paramPGs = null;
    /**
     * Links attached to one parameter of one node, added through addParameterLink.
     */
    private Map<Pair<DBObjectContainer, ParameterContainer>, List<LinkContainer>> paramLinks = null;
    /**
     * Parameters to hide on each recreated node, including hidden ones that were not among the
     * node's own packed parameters.
     */
    private Map<DBObjectContainer, Set<ParameterContainer>> hidenParams = null;

    @Override
    protected void doPack(Object obj, ITransferProcessProvider provider) throws ETransferException {
        provider.getWorkStatistic().markMethodStart(getClass().getSimpleName() + ".doPack");
        if (obj instanceof DBObject) {
            log.trace("doPack for {}", DBUtils.getObjectName((DBObject) obj));
        }
        // Every map is reset before the null check, so packing this container again discards
        // anything from an earlier pack, even when the call then fails.
        params = new HashMap<>();
        paramPGs = new HashMap<>();
        paramLinks = new HashMap<>();
        hidenParams = new HashMap<>();
        objectPGs = new HashMap<>();
        objectLinks = new HashMap<>();
        if (obj == null) {
            throw new ETransferException("Объект для упаковки == null");
        }
        if (obj instanceof CObject) {
            // A transfer property turns a step off only when it is exactly Boolean.FALSE. For
            // example, getTransferProperty("copyLinks") returning null gives copyLinks = true, and
            // so does any non-Boolean value.
            boolean copyParams = !Boolean.FALSE.equals(provider.getTransferProperty("copyParameters"));
            boolean copyGroups = !Boolean.FALSE.equals(provider.getTransferProperty("copyPropertyGroups"));
            boolean copyLinks = !Boolean.FALSE.equals(provider.getTransferProperty("copyLinks"));
            IPackProcess packer = new CObjectPacker(copyGroups, copyParams, copyLinks);
            doPackTree((CObject)obj, packer, provider);
        } else if (obj instanceof COClass) {
            boolean copyParams = !Boolean.FALSE.equals(provider.getTransferProperty("copyParameters"));
            boolean copyGroups = !Boolean.FALSE.equals(provider.getTransferProperty("copyPropertyGroups"));
            boolean copyLinks = !Boolean.FALSE.equals(provider.getTransferProperty("copyLinks"));
            IPackProcess packer = new COClassPacker(copyGroups, copyParams, copyLinks);
            doPackTree((COClass)obj, packer, provider);
        } else if (obj instanceof HierarchyElement) {
            // HierarchyElement trees carry only property groups, so the parameter and link flags
            // are never read for them.
            boolean copyGroups = !Boolean.FALSE.equals(provider.getTransferProperty("copyPropertyGroups"));
            IPackProcess packer = new HierarchyElementPacker(copyGroups);
            doPackTree((HierarchyElement)obj, packer, provider);
        } else {
            throw new ETransferException("Объект имеет неподходящий тип "+obj.getClass().getName());
        }
        provider.getWorkStatistic().markMethodStop(getClass().getSimpleName() + ".doPack");
    }

    /**
     * Appends a link to the list kept for the (owner, parameter) key and creates that list on
     * first use, so several links on one parameter add up rather than replace each other.
     */
    private void addParameterLink(DBObjectContainer owner, ParameterContainer param, LinkContainer linkContainer) {
        Pair<DBObjectContainer, ParameterContainer> key = new Pair<DBObjectContainer, ParameterContainer>(owner, param);
        List<LinkContainer> list = paramLinks.get(key);
        if (list == null) {
            list = new ArrayList<>();
            paramLinks.put(key, list);
        }
        list.add(linkContainer);
    }

    /**
     * Packs the links owned by a node into a new list, which the packers then store in
     * objectLinks.
     */
    private List<LinkContainer> packObjectLinkList(DBObject owner, ITransferProcessProvider provider) {
        Set<O2OLink> ownerLinks = new HashSet<O2OLink>();
        if (owner instanceof CObject) {
            // The outgoing and incoming links are gathered in a set of its own, so the entity's
            // persistent collections stay unchanged.
            ownerLinks.addAll(((CObject)owner).getLinksFrom());
            ownerLinks.addAll(((CObject)owner).getLinksTo());
        } else if (owner instanceof COClass) {
            ownerLinks.addAll(((COClass)owner).getLinksFrom());
            ownerLinks.addAll(((COClass)owner).getLinksTo());
        }
        List<LinkContainer> result = new ArrayList<>();
        // Because the links are collected in a set, a link present in both the outgoing and the
        // incoming collection is visited only once.
        for (O2OLink link:ownerLinks) {
            // A link for which provider.packedMap already returns a container is skipped, so a
            // link already reached earlier in the same transfer is not packed again.
            if (provider.packedMap(link) == null) {
                O2OLinkContainer linkContainer = new O2OLinkContainer();
                try {
                    linkContainer.pack(new O2OLinkEntry(owner, link), provider);
                    result.add(linkContainer);
                } catch (ETransferException e) {
                    // A link that fails to pack is logged and left out, and packing of the node
                    // continues.
                    log.warn("Не удалось скопировать связь {}:\n{}", link.getDescriptorClassH(), LoggingUtils.dumpThrowable(e));
                }
            }
        }
        // Object-to-parameter links come from the provider rather than the entity. The entry is
        // built with a null parameter because, in this list, the link belongs to the node itself.
        for (O2PLink link:provider.allO2PLinks(owner, true)) {
            if (provider.packedMap(link) == null) {
                O2PLinkContainer linkContainer = new O2PLinkContainer();
                try {
                    linkContainer.pack(new O2PLinkEntry(owner, null, link), provider);
                    result.add(linkContainer);
                } catch (ETransferException e) {
                    log.warn("Не удалось скопировать связь {}:\n{}", link.getDescriptorClassH(), LoggingUtils.dumpThrowable(e));
                }
            }
        }
        return result;
    }

    /**
     * Packs each parameter into a new container and returns a map from source parameter to
     * container; a parameter that fails to pack is logged and left out of the map. The hiden set
     * is changed in place: members packed in the first loop move from it into willHide, so the
     * second loop sees only hidden parameters that are not in list. Callers pass a new HashSet
     * built from the entity's hidden set, so the entity's own set is not touched.
     */
    private Map<Parameter, ParameterContainer> packParameterList(Set<Parameter> list, Set<ParameterContainer> willHide, Set<Parameter> hiden, ITransferProcessProvider provider) {
        Map<Parameter, ParameterContainer> result = new HashMap<>();
        for (Parameter param:list) {
            ParameterContainer parameter = new ParameterContainer();
            try {
                parameter.pack(param, provider);
                result.put(param, parameter);
                // A hidden parameter that throws while packing is not removed from hiden, so the
                // second loop tries to pack it once more.
                if (hiden.contains(param)) {
                    willHide.add(parameter);
                    hiden.remove(param);
                }
            } catch (ETransferException e) {
                log.warn("Не удалось упаковать параметр {}:\n{}", param.getName(), LoggingUtils.dumpThrowable(e));
            }
        }
        // Hidden parameters that are not among the given parameters go only into willHide and not
        // into the returned map. They are hidden on the target, but this container never recreates
        // them.
        for (Parameter hideExt:hiden) {
            ParameterContainer cont = new ParameterContainer();
            try {
                cont.pack(hideExt, provider);
                willHide.add(cont);
            } catch (ETransferException e) {
                log.warn("Не удалось упаковать параметр {}:\n{}", hideExt.getName(), LoggingUtils.dumpThrowable(e));
            }
        }
        return result;
    }

    /**
     * Adds each of a node's parameter links to paramLinks under the (node container, parameter
     * container) key. The node container comes from provider.packedMap(owner), so the owner must
     * have been packed before this call, as both packers do. Links already known to packedMap are
     * skipped, and a link that fails to pack is logged and skipped.
     */
    private void packParameterLinks(DBObject owner, Map<Parameter, ParameterContainer> params, Set<O2PLink> o2pLinks, Set<P2PLink> p2pLinks,  ITransferProcessProvider provider) {
        for (O2PLink link:o2pLinks) {
            if (provider.packedMap(link) == null) {
                O2PLinkContainer linkContainer = new O2PLinkContainer();
                try {
                    linkContainer.pack(new O2PLinkEntry(owner, null, link), provider);
                    // An object-to-parameter link is filed under its target parameter.
                    ParameterContainer param = params.get(link.getToParameter());
                    addParameterLink(provider.packedMap(owner), param, linkContainer);
                } catch (ETransferException e) {
                    log.warn("Не удалось скопировать связь {}:\n{}", link.getDescriptorClassH(), LoggingUtils.dumpThrowable(e));
                }
            }
        }
        for (P2PLink link:p2pLinks) {
            if (provider.packedMap(link) == null) {
                P2PLinkContainer linkContainer = new P2PLinkContainer();
                // Picks the parameter on this owner's end of the link. If the owner is neither the
                // link's source class nor its source object, it is the target end and the target
                // parameter is used; otherwise the source parameter is used. For example, for a
                // link from parameter X of object A to parameter Y of object B, packed for B, the
                // link is filed under Y.
                Parameter parameter = !owner.equals(link.getFromClass()) && !owner.equals(link.getFromObject()) ? link.getToParameter() : link.getFromParameter();
                ParameterContainer param = params.get(parameter);
                // A link whose owner-side parameter was not packed for this node is dropped
                // without a log entry.
                if (param != null) {
                    try {
                        linkContainer.pack(new P2PLinkEntry(owner, parameter, link), provider);
                        addParameterLink(provider.packedMap(owner), param, linkContainer);
                    } catch (ETransferException e) {
                        log.warn("Не удалось скопировать связь {}:\n{}", link.getDescriptorClassH(), LoggingUtils.dumpThrowable(e));
                    }
                }
            }
        }
    }

    /**
     * Walks the tree rooted at obj breadth-first with a queue and calls packer.process once per
     * node. The root gets a null parent container, and every later node gets the container
     * recorded for its parent. When the provider reports cancellation, the walk stops between
     * nodes and leaves the rest unpacked without an error. A Hibernate failure while loading any
     * node aborts the whole walk with ETransferException.
     */
    protected void doPackTree(ObjectWithChilds<?> obj, IPackProcess packer, ITransferProcessProvider provider) throws ETransferException {
    	log.trace("doPackTree start obj = {}", DBUtils.getObjectName(obj));
        Queue<ObjectWithChilds<?>> queue = new LinkedList<>();
        Class elemClass;
        // The entity class chosen from the root is also used to load every descendant, so all
        // nodes in one tree are loaded as that same class.
        if (obj instanceof CObject) {
            elemClass = CObject.class;
        } else if (obj instanceof COClass) {
            elemClass = COClass.class;
        } else if (obj instanceof HierarchyElement) {
            elemClass = HierarchyElement.class;
        } else {
            throw new ETransferException("Объект для упаковки имеет неподходящий тип: "+obj.getClass().getName());
        }
        try {
            // The root is reloaded by id in the provider's session, so the walk works on an
            // instance from that session rather than the object passed in.
            obj = (ObjectWithChilds<?>) provider.getSession().load(elemClass, obj.getId());
        } catch (HibernateException e) {
            log.warn("Ошибка Hibernate:\n{}", LoggingUtils.dumpThrowable(e));
            throw new ETransferException("Ошибка при загрузке из БД.", e);
        }
    	log.trace("packer.process start для {}", DBUtils.getObjectName(obj));
        packer.process(obj, null, provider);
    	log.trace("packer.process stop  для {}", DBUtils.getObjectName(obj));
        // Only direct children are queued here; deeper levels are queued as each node is
        // processed, which gives breadth-first order.
        for (ObjectWithChilds<?> child:obj.getChilds()) {
            queue.add(child);
        }
        ObjectWithChilds<?> target;
        while (!queue.isEmpty() && !provider.isCanceled()) {
            target = queue.poll();
            try {
                target = (ObjectWithChilds<?>) provider.getSession().load(elemClass, target.getId());
            } catch (HibernateException e) {
                log.warn("Ошибка Hibernate:\n{}", LoggingUtils.dumpThrowable(e));
                throw new ETransferException("Ошибка при загрузке из БД.", e);
            }
            // Because the walk is breadth-first, the parent was processed before this node, so
            // provider.packedMap can supply the parent's container.
            DBObjectContainer parent = provider.packedMap(target.getParent());
        	log.trace("packer.process start для {}", DBUtils.getObjectName(target));
            packer.process(target, parent, provider);
        	log.trace("packer.process stop для {}", DBUtils.getObjectName(target));
            for (ObjectWithChilds<?> child:target.getChilds()) {
                queue.add(child);
            }
        }
    	log.trace("doPackTree stop {}", DBUtils.getObjectName(obj));
    }


    @Override
    protected TransferResult doUnPack(Object root, ITransferProcessProvider provider) {
        provider.getWorkStatistic().markMethodStart(getClass().getSimpleName()+".doUnPack");
        try {
            // As in packing, only an exact Boolean.FALSE turns a paste step off.
            boolean pasteParams = !Boolean.FALSE.equals(provider.getTransferProperty("pasteParameters"));
            boolean pasteGroups = !Boolean.FALSE.equals(provider.getTransferProperty("pastePropertyGroups"));
            boolean pasteLinks = !Boolean.FALSE.equals(provider.getTransferProperty("pasteLinks"));
            log.trace("распаковываем иерархию классов {}", classesHierarchy);
            // Class trees come first because the object nodes unpacked next refer to their element
            // classes.
            if (!classesHierarchy.isEmpty()) {
                for (CF2ClassesTreeContainer classContainer:classesHierarchy) {
                    classContainer.unPack(null, provider);
                }
            }
            log.trace("распаковываем иерархию объектов");
            // With no nodes, only the class trees are recreated and an empty result is returned.
            if (hierarchy.isEmpty()) return new TransferResult();
            Pair<DBObjectContainer, DBObjectContainer> target = hierarchy.get(0);
            log.trace("распаковываем {}", target.car.getMnemonicName());
            TransferResult result = target.car.unPack(root, provider);
            // If the root could not be created, its result is returned at once, and no child,
            // group, parameter or link is unpacked.
            if (result.getResult() == null) {
                log.info("Не удалось распаковать корневой элемент."+getMnemonicName());
                return result;
            }
            // Children are created in packing order, so each parent (target.cdr) already exists
            // and findEqual can resolve it. A failed child only adds its error text, and its
            // descendants are still attempted.
            for (int i = 1; i < hierarchy.size(); i++) {
                target = hierarchy.get(i);
                DBObject parent = provider.findEqual(target.cdr);
                log.trace("распаковываем {}", target.car.getMnemonicName());
                String errors = target.car.unPack(parent, provider).getErrors();
                log.trace("распаковали {}. Errors = {}", target.car.getMnemonicName(), errors);
                result.appendError(errors);
            }
            // The same map is scanned three times so that groups are unpacked by owner kind:
            // classes, then hierarchy elements, then objects. The counter tallies the owners
            // handled and is logged next to the map size; the two differ only when a key is none
            // of the three container kinds.
            if (objectPGs != null && pasteGroups) {
                int count = 0;
                log.trace("распаковываем группы свойств классов");
                DBObject owner;
                for (Entry<DBObjectContainer, List<PropertyGroupContainer>> entry:objectPGs.entrySet()) {
                    if (entry.getKey() instanceof COClassContainer) {
                        owner = provider.findEqual(entry.getKey());
                        if (owner == null) result.appendError("Не найден объект по  контейнеру " + entry.getKey());
                        for (PropertyGroupContainer pgc:entry.getValue()) {
                            result.appendError(pgc.unPack(owner, provider).getErrors());
                        }
                        count++;
                    }
                }
                log.trace("распаковываем группы свойств элементов иерархии");
                for (Entry<DBObjectContainer, List<PropertyGroupContainer>> entry:objectPGs.entrySet()) {
                    if (entry.getKey() instanceof HierarchyElementContainer) {
                        owner = provider.findEqual(entry.getKey());
                        for (PropertyGroupContainer pgc:entry.getValue()) {
                            result.appendError(pgc.unPack(owner, provider).getErrors());
                        }
                        count++;
                    }
                }
                log.trace("распаковываем группы свойств объектов");
                for (Entry<DBObjectContainer, List<PropertyGroupContainer>> entry:objectPGs.entrySet()) {
                    if (entry.getKey() instanceof CObjectContainer) {
                        owner = provider.findEqual(entry.getKey());
                        for (PropertyGroupContainer pgc:entry.getValue()) {
                            result.appendError(pgc.unPack(owner, provider).getErrors());
                        }
                        count++;
                    }
                }
                log.trace("Всего распаковано {}. Размер мапы = {}", count, objectPGs.size());
            }
            // Parameters are created before their property groups and links, because those later
            // steps resolve the target parameter through getEqualParameter.
            if (params != null && pasteParams) {
                DBObject owner;
                for (Entry<DBObjectContainer, List<ParameterContainer>> entry:params.entrySet()) {
                    owner = provider.findEqual(entry.getKey());
                    for (ParameterContainer pc:entry.getValue()) {
                        result.appendError(pc.unPack(owner, provider).getErrors());
                    }
                }
            }
            // Parameter groups need both flags because they attach to the parameters created in
            // the previous step. Class-owned parameters are handled before object-owned ones. Each
            // entry pairs the recreated owner with its matching parameter.
            if (paramPGs != null && pasteGroups && pasteParams) {
                DBObject owner;
                Parameter param;
                ParameterEntry entry;
                log.trace("распаковываем группы свойств параметров классов");
                for (Entry<Pair<DBObjectContainer, ParameterContainer>, List<PropertyGroupContainer>> entry1:paramPGs.entrySet()) {
                    if (entry1.getKey().car instanceof COClassContainer) {
                        owner = provider.findEqual(entry1.getKey().car);
                        param = provider.getEqualParameter(entry1.getKey().cdr, owner);
                        entry = new ParameterEntry(owner, param);
                        for (PropertyGroupContainer pgc:entry1.getValue()) {
                            result.appendError(pgc.unPack(entry, provider).getErrors());
                        }
                    }
                }
                log.trace("распаковываем группы свойств параметров объектов");
                for (Entry<Pair<DBObjectContainer, ParameterContainer>, List<PropertyGroupContainer>> entry1:paramPGs.entrySet()) {
                    if (entry1.getKey().car instanceof CObjectContainer) {
                        owner = provider.findEqual(entry1.getKey().car);
                        param = provider.getEqualParameter(entry1.getKey().cdr, owner);
                        entry = new ParameterEntry(owner, param);
                        for (PropertyGroupContainer pgc:entry1.getValue()) {
                            result.appendError(pgc.unPack(entry, provider).getErrors());
                        }
                    }
                }
            }
            // Hidden parameters are applied whatever the paste flags are.
            if (hidenParams != null) {
                for (Entry<DBObjectContainer, Set<ParameterContainer>> e1:hidenParams.entrySet()) {
                    DBObject owner = provider.findEqual(e1.getKey());
                    for (ParameterContainer p:e1.getValue()) {
                        provider.hideParameter(p, owner);
                    }
                }
            }
            // One O2OLinkEntry and one O2PLinkEntry are built per owner and shared by all of that
            // owner's links. The container's type decides which entry it receives.
            if (objectLinks != null && pasteLinks) {
                DBObject owner;
                O2OLinkEntry oEntry;
                O2PLinkEntry pEntry;
                for (Entry<DBObjectContainer, List<LinkContainer>> entry1:objectLinks.entrySet()) {
                    owner = provider.findEqual(entry1.getKey());
                    oEntry = new O2OLinkEntry(owner);
                    pEntry = new O2PLinkEntry(owner);
                    for (LinkContainer pc:entry1.getValue()) {
                        OwnerEntry entry = pc instanceof O2PLinkContainer ? pEntry : oEntry;
                        result.appendError(pc.unPack(entry, provider).getErrors());
                    }
                }
            }
            // Parameter links need the parameter to exist, hence the pasteParams condition. Each
            // container gets an entry holding the owner and its matching parameter, with a null
            // link.
            if (paramLinks != null && pasteLinks && pasteParams) {
                DBObject owner;
                P2PLinkEntry p2pentry;
                O2PLinkEntry o2pentry;
                Parameter param;
                for (Entry<Pair<DBObjectContainer, ParameterContainer>, List<LinkContainer>> entry1:paramLinks.entrySet()) {
                    owner = provider.findEqual(entry1.getKey().car);
                    param = provider.getEqualParameter(entry1.getKey().cdr, owner);
                    p2pentry = new P2PLinkEntry(owner, param, null);
                    o2pentry = new O2PLinkEntry(owner, param, null);
                    for (LinkContainer link:entry1.getValue()) {
                        PLinkEntry entry = link instanceof P2PLinkContainer ? p2pentry : o2pentry;
                        result.appendError(link.unPack(entry, provider).getErrors());
                    }
                }
            }
            return result;
        } finally {
            // The stop mark sits in finally, so it is recorded even when a step throws or returns
            // early.
            provider.getWorkStatistic().markMethodStop(getClass().getSimpleName()+".doUnPack");
        }
    }

    /**
     * Variant of doUnPack that keeps nodes which already exist: a node that findEqual resolves
     * from its container is not unpacked again, and an existing root becomes the result as is. It
     * does not unpack classesHierarchy and records no work statistics. The group, parameter,
     * hidden-parameter and link steps are the same as in doUnPack and run for every packed owner,
     * whether it was found or newly created.
     */
    protected TransferResult doUnPackOptional(Object root, ITransferProcessProvider provider) {
        boolean pasteParams = !Boolean.FALSE.equals(provider.getTransferProperty("pasteParameters"));
        boolean pasteGroups = !Boolean.FALSE.equals(provider.getTransferProperty("pastePropertyGroups"));
        boolean pasteLinks = !Boolean.FALSE.equals(provider.getTransferProperty("pasteLinks"));
        if (hierarchy.isEmpty()) return new TransferResult();
        Pair<DBObjectContainer, DBObjectContainer> target = hierarchy.get(0);
        DBObject existsObject = provider.findEqual(target.car);
        TransferResult result;
        // When the root already exists, the result wraps the found object, so the null check below
        // passes and the children are processed.
        if (existsObject == null) {
            result = target.car.unPack(root, provider);
        } else {
            result = new TransferResult(existsObject);
        }
        if (result.getResult() == null) {
            log.info("Не удалось распаковать корневой элемент."+getMnemonicName());
            return result;
        }
        for (int i = 1; i < hierarchy.size(); i++) {
            target = hierarchy.get(i);
            DBObject parent = provider.findEqual(target.cdr);
            // A node that findEqual already resolves is left untouched; only missing nodes are
            // created under their resolved parent.
            existsObject = provider.findEqual(target.car);
            if (existsObject == null) {
                TransferResult unPack = target.car.unPack(parent, provider);
                result.appendError(unPack.getErrors());
            }
        }
        // The same three passes by owner kind as in doUnPack: classes, hierarchy elements,
        // objects.
        if (objectPGs != null && pasteGroups) {
            int count = 0;
            log.trace("распаковываем группы свойств классов");
            DBObject owner;
            for (Entry<DBObjectContainer, List<PropertyGroupContainer>> entry:objectPGs.entrySet()) {
                if (entry.getKey() instanceof COClassContainer) {
                    owner = provider.findEqual(entry.getKey());
                    for (PropertyGroupContainer pgc:entry.getValue()) {
                        result.appendError(pgc.unPack(owner, provider).getErrors());
                    }
                    count++;
                }
            }
            log.trace("распаковываем группы свойств элементов иерархии");
            for (Entry<DBObjectContainer, List<PropertyGroupContainer>> entry:objectPGs.entrySet()) {
                if (entry.getKey() instanceof HierarchyElementContainer) {
                    owner = provider.findEqual(entry.getKey());
                    for (PropertyGroupContainer pgc:entry.getValue()) {
                        result.appendError(pgc.unPack(owner, provider).getErrors());
                    }
                    count++;
                }
            }
            log.trace("распаковываем группы свойств объектов");
            for (Entry<DBObjectContainer, List<PropertyGroupContainer>> entry:objectPGs.entrySet()) {
                if (entry.getKey() instanceof CObjectContainer) {
                    owner = provider.findEqual(entry.getKey());
                    for (PropertyGroupContainer pgc:entry.getValue()) {
                        result.appendError(pgc.unPack(owner, provider).getErrors());
                    }
                    count++;
                }
            }
            log.trace("Всего распаковано {}. Размер мапы = {}", count, objectPGs.size());
        }
        // Parameters are created before the parameter groups and parameter links that look them
        // up.
        if (params != null && pasteParams) {
            DBObject owner;
            for (Entry<DBObjectContainer, List<ParameterContainer>> entry:params.entrySet()) {
                owner = provider.findEqual(entry.getKey());
                for (ParameterContainer pc:entry.getValue()) {
                    result.appendError(pc.unPack(owner, provider).getErrors());
                }
            }
        }
        if (paramPGs != null && pasteGroups && pasteParams) {
            DBObject owner;
            Parameter param;
            ParameterEntry entry;
            log.trace("распаковываем группы свойств параметров классов");
            for (Entry<Pair<DBObjectContainer, ParameterContainer>, List<PropertyGroupContainer>> entry1:paramPGs.entrySet()) {
                if (entry1.getKey().car instanceof COClassContainer) {
                    owner = provider.findEqual(entry1.getKey().car);
                    param = provider.getEqualParameter(entry1.getKey().cdr, owner);
                    entry = new ParameterEntry(owner, param);
                    for (PropertyGroupContainer pgc:entry1.getValue()) {
                        result.appendError(pgc.unPack(entry, provider).getErrors());
                    }
                }
            }
            log.trace("распаковываем группы свойств параметров объектов");
            for (Entry<Pair<DBObjectContainer, ParameterContainer>, List<PropertyGroupContainer>> entry1:paramPGs.entrySet()) {
                if (entry1.getKey().car instanceof CObjectContainer) {
                    owner = provider.findEqual(entry1.getKey().car);
                    param = provider.getEqualParameter(entry1.getKey().cdr, owner);
                    entry = new ParameterEntry(owner, param);
                    for (PropertyGroupContainer pgc:entry1.getValue()) {
                        result.appendError(pgc.unPack(entry, provider).getErrors());
                    }
                }
            }
        }
        // As in doUnPack, hidden parameters are applied regardless of the paste flags.
        if (hidenParams != null) {
            for (Entry<DBObjectContainer, Set<ParameterContainer>> e1:hidenParams.entrySet()) {
                DBObject owner = provider.findEqual(e1.getKey());
                for (ParameterContainer p:e1.getValue()) {
                    provider.hideParameter(p, owner);
                }
            }
        }
        // Entries are shared per owner, and the container type picks the entry, as in doUnPack.
        if (objectLinks != null && pasteLinks) {
            DBObject owner;
            O2OLinkEntry oEntry;
            O2PLinkEntry pEntry;
            for (Entry<DBObjectContainer, List<LinkContainer>> entry1:objectLinks.entrySet()) {
                owner = provider.findEqual(entry1.getKey());
                oEntry = new O2OLinkEntry(owner);
                pEntry = new O2PLinkEntry(owner);
                for (LinkContainer pc:entry1.getValue()) {
                    OwnerEntry entry = pc instanceof O2PLinkContainer ? pEntry : oEntry;
                    result.appendError(pc.unPack(entry, provider).getErrors());
                }
            }
        }
        // Each parameter link is unpacked against the owner and the parameter resolved through
        // getEqualParameter.
        if (paramLinks != null && pasteLinks && pasteParams) {
            DBObject owner;
            P2PLinkEntry p2pentry;
            O2PLinkEntry o2pentry;
            Parameter param;
            for (Entry<Pair<DBObjectContainer, ParameterContainer>, List<LinkContainer>> entry1:paramLinks.entrySet()) {
                owner = provider.findEqual(entry1.getKey().car);
                param = provider.getEqualParameter(entry1.getKey().cdr, owner);
                p2pentry = new P2PLinkEntry(owner, param, null);
                o2pentry = new O2PLinkEntry(owner, param, null);
                for (LinkContainer link:entry1.getValue()) {
                    PLinkEntry entry = link instanceof P2PLinkContainer ? p2pentry : o2pentry;
                    result.appendError(link.unPack(entry, provider).getErrors());
                }
            }
        }
        return result;
    }



    /**
     * Strategy that doTreePack uses for one node: it packs src, records it in the shared maps with
     * parent as its parent container, and returns the node's container.
     */
    protected interface IPackProcess {
        DBObjectContainer process(ObjectWithChilds<?> src, DBObjectContainer parent, ITransferProcessProvider provider) throws ETransferException;
    }

    /**
     * Packs CObject nodes: each object, the class tree of its element class, and, as the flags
     * allow, its property groups, parameters, hidden parameters and links.
     */
    protected class CObjectPacker implements IPackProcess {

        boolean copyGroups;
        boolean copyParams;
        boolean copyLinks;
        /**
         * Classes whose trees this packer has already handled. The set lives as long as the
         * packer, which is one doPack call.
         */
        private Set<COClass> packedClasses = new HashSet();
        
        public CObjectPacker(boolean copyGroups, boolean copyParams, boolean copyLinks) {
            this.copyGroups = copyGroups;
            this.copyLinks = copyLinks;
            this.copyParams = copyParams;
        }

        @Override
        public DBObjectContainer process(ObjectWithChilds<?> src, DBObjectContainer parent, ITransferProcessProvider provider) throws ETransferException {
        	log.trace("CObjectPacker.process for {}", DBUtils.getObjectName(src));
            CObject target = null;
            try {
                // src is reloaded as a CObject in the provider's session so that the CObject
                // accessors below can be used.
                target = provider.getSession().load(CObject.class, src.getId());
            } catch (HibernateException e) {
                log.warn("Ошибка Hibernate:\n{}", LoggingUtils.dumpThrowable(e));
                throw new ETransferException("Ошибка БД при загрузке объекта.", e);
            }
            CObjectContainer container = new CObjectContainer();
            container.pack(target, provider);
            log.trace("Пакуем классы");
            COClass elementClass = target.getHierarchyElement().getElementClass();
            log.trace("текущий класс = {}", elementClass == null ? "null" : elementClass.getName());
            // After a class tree is packed, its element class and every ancestor are marked. For
            // example, an object of class C with parent B and root R marks C, B and R; a later
            // object of class B packs no tree, while one of a class D under B packs another tree
            // for D.
            if (!packedClasses.contains(elementClass)) {
                CF2ClassesTreeContainer classesContainer = new CF2ClassesTreeContainer();
                log.trace("пакуем дерево классов {}", elementClass == null ? "null" : elementClass.getName());
                classesContainer.doPack(elementClass, provider);
                classesHierarchy.add(classesContainer);
                while (elementClass != null) {
                    packedClasses.add(elementClass);
                    log.trace("запомнили как упакованный {}", elementClass.getName());
                    elementClass = elementClass.getParent();
                }
            }
            // Exceptions from packing a group are not caught here, so one group that fails aborts
            // the whole tree pack. The object's own links are packed only when groups are also
            // copied.
            if (copyGroups) {
                List<PropertyGroupContainer> groups = new ArrayList<>();
                for (PropertyGroup group:provider.allPropertyGroups(target)) {
                    ObjectPropertyGroupContainer pgContainer = new ObjectPropertyGroupContainer();
                    pgContainer.pack(new ObjectPropertyGroupEntry(target, group), provider);
                    groups.add(pgContainer);
                }
                objectPGs.put(container, groups);
                if (copyLinks) {
                    List<LinkContainer> linkList = packObjectLinkList(target, provider);
                    objectLinks.put(container, linkList);
                }
            }
            // Object parameters are not added to params. Only their property groups, their hidden
            // set and their links are recorded.
            if (copyParams) {
                Set<ParameterContainer> willHide = new HashSet<>();
                Set<Parameter> hiddenParameters = new HashSet<>(target.getHiddenParameters());
                Map<Parameter, ParameterContainer> paramList = packParameterList(provider.allActualParameters(target), willHide, hiddenParameters, provider);
                if (copyGroups) {
                    for (Parameter p:paramList.keySet()) {
                        List<PropertyGroupContainer> list = new ArrayList<>();
                        // Each parameter's groups come from the provider for this object and are
                        // filed under the pair of the object container and that parameter's
                        // container.
                        List<PropertyGroup> groups = provider.allPropertyGroups(target, p);
                        for (PropertyGroup pg:groups) {
                            ParameterPropertyGroupContainer ppgc = new ParameterPropertyGroupContainer();
                            ObjectParameterPropertyGroupEntry entry = new ObjectParameterPropertyGroupEntry(target, pg);
                            ppgc.pack(entry, provider);
                            list.add(ppgc);
                        }
                        paramPGs.put(new Pair<DBObjectContainer, ParameterContainer>(container, paramList.get(p)), list);
                    }
                }
                // The hidden set is stored even when groups are off, so doUnPack hides these
                // parameters on the recreated object.
                hidenParams.put(container, willHide);
                if (copyGroups && copyLinks) {
                    // Link filtering uses the object's own hidden parameters together with those
                    // of its element class.
                    Set<Parameter> allHiddenParameters = new HashSet<>(target.getHiddenParameters());
                    allHiddenParameters.addAll(target.getHierarchyElement().getElementClass().getHiddenParameters());
                    Set<O2PLink> o2pLinks = provider.allO2PLinks(target, false);
                    Set<P2PLink> p2pLinks = provider.allP2PLinks(target);
                    // Object-to-parameter links that end on a hidden parameter are removed through
                    // the iterator while the set is being walked.
                    Iterator<O2PLink> i = o2pLinks.iterator();
                    O2PLink link;
                    while (i.hasNext()) {
                        link = i.next();
                        if (allHiddenParameters.contains(link.getToParameter())) {
                            i.remove();
                        }
                    }
                    Iterator<P2PLink> i1 = p2pLinks.iterator();
                    P2PLink link1;
                    while (i1.hasNext()) {
                        link1 = i1.next();
                        // A parameter-to-parameter link is dropped when this object is the end
                        // whose parameter is hidden; ends are compared by id. For example, a link
                        // from this object's hidden parameter H to another object is removed,
                        // while a link whose hidden parameter belongs only to the other end is
                        // kept.
                        if ((link1.getFromObject() != null && link1.getFromObject().getId().equals(target.getId())) && allHiddenParameters.contains(link1.getFromParameter())) {
                            i1.remove();
                        } else if ((link1.getToObject() != null && link1.getToObject().getId().equals(target.getId())) && allHiddenParameters.contains(link1.getToParameter())) {
                            i1.remove();
                        }
                    }
                    packParameterLinks(target, paramList, o2pLinks, p2pLinks, provider);
                }
            }
            hierarchy.add(new Pair<DBObjectContainer, DBObjectContainer>(container, parent));
            return container;
        }

    }

    /**
     * Packs COClass nodes with their class property groups, parameters and links, as the flags
     * allow. Unlike CObjectPacker, it logs and skips a group that fails to pack, and it packs no
     * class trees.
     */
    protected class COClassPacker implements IPackProcess {

        boolean copyGroups;
        boolean copyParams;
        boolean copyLinks;
        
        public COClassPacker(boolean copyGroups, boolean copyParams, boolean copyLinks) {
            this.copyGroups = copyGroups;
            this.copyLinks = copyLinks;
            this.copyParams = copyParams;
        }

        @Override
        public DBObjectContainer process(ObjectWithChilds<?> src, DBObjectContainer parent, ITransferProcessProvider provider) throws ETransferException {
        	log.trace("COClassPacker.process for {}", DBUtils.getObjectName(src));
            COClass target = null;
            try {
                target = provider.getSession().load(COClass.class, src.getId());
            } catch (HibernateException e) {
                log.warn("Ошибка Hibernate:\n{}", LoggingUtils.dumpThrowable(e));
                throw new ETransferException("Ошибка БД при загрузке Класса.", e);
            }
            COClassContainer container = new COClassContainer();
            container.pack(target, provider);
            if (copyGroups) {
                List<PropertyGroupContainer> groups = new ArrayList<>();
                for (ClassPropertyGroup group:target.getClassPropertyGroups()) {
                    ObjectPropertyGroupContainer pgContainer = new ObjectPropertyGroupContainer();
                    try {
                        pgContainer.pack(group, provider);
                        groups.add(pgContainer);
                    } catch (ETransferException e) {
                        log.warn("Не удалось скопировать ГС {}:\n{}", group.getGroupDescriptorClassH(), LoggingUtils.dumpThrowable(e));
                    }
                }
                objectPGs.put(container, groups);
                if (copyLinks) {
                    objectLinks.put(container, packObjectLinkList(target, provider));
                }
            }
            if (copyParams) {
                Set<ParameterContainer> willHide = new HashSet<>();
                Set<Parameter> hiddenParameters = new HashSet<>(target.getHiddenParameters());
                // The class's own parameters are packed, and unlike object nodes they are also
                // stored in params for doUnPack to recreate.
                Map<Parameter, ParameterContainer> paramList = packParameterList(target.getParameters(), willHide, hiddenParameters, provider);
                if (copyGroups) {
                    for (Parameter p:paramList.keySet()) {
                        List<PropertyGroupContainer> list = new ArrayList<>();
                        for (PropertyGroup pg:p.getClassPropertyGroups()) {
                            ParameterPropertyGroupContainer ppgc = new ParameterPropertyGroupContainer();
                            try {
                                ppgc.pack(pg, provider);
                                list.add(ppgc);
                            } catch (ETransferException e) {
                                log.warn("Не удалось скопировать ГС {}:\n{}", pg.getGroupDescriptorClassH(), LoggingUtils.dumpThrowable(e));
                            }
                        }
                        paramPGs.put(new Pair<DBObjectContainer, ParameterContainer>(container, paramList.get(p)), list);
                    }
                }
                // Hidden parameters of the class are recorded whether or not groups are copied or
                // any parameter was packed.
                hidenParams.put(container, willHide);
                // Only parameters that packed successfully are listed, because failed ones are
                // absent from paramList.
                params.put(container, new ArrayList<ParameterContainer>(paramList.values()));
                if (copyGroups && copyLinks) {
                    // Class parameter links are passed on without any filtering by hidden
                    // parameters.
                    Set<O2PLink> o2pLinks = provider.allO2PLinks(target, false);
                    Set<P2PLink> p2pLinks = provider.allP2PLinks(target);
                    packParameterLinks(target, paramList, o2pLinks, p2pLinks, provider);
                }
            }
            hierarchy.add(new Pair<DBObjectContainer, DBObjectContainer>(container, parent));
            return container;
        }

    }

    /**
     * Packs HierarchyElement nodes with only their hierarchy property groups. No parameters or
     * links are recorded for them.
     */
    protected class HierarchyElementPacker implements IPackProcess {

        boolean copyGroups;

        public HierarchyElementPacker(boolean copyGroups) {
            this.copyGroups = copyGroups;
        }

        @Override
        public DBObjectContainer process(ObjectWithChilds<?> src, DBObjectContainer parent, ITransferProcessProvider provider) throws ETransferException {
            HierarchyElement he = null;
            try {
                he = provider.getSession().load(HierarchyElement.class, src.getId());
            } catch (HibernateException e) {
                log.warn("Ошибка Hibernate:\n{}", LoggingUtils.dumpThrowable(e));
                throw new ETransferException("Ошибка БД при загрузке Элемента Иерархии.", e);
            }
            HierarchyElementContainer container = new HierarchyElementContainer();
            container.pack(he, provider);
            if (copyGroups) {
                List<PropertyGroupContainer> groups = new ArrayList<>();
                for (HierarchyElementPropertyGroup group:he.getHierarchyPropertyGroups()) {
                    ObjectPropertyGroupContainer pgContainer = new ObjectPropertyGroupContainer();
                    try {
                        pgContainer.pack(group, provider);
                        groups.add(pgContainer);
                    } catch (ETransferException e) {
                        log.warn("Не удалось скопировать ГС {}:\n{}", group.getGroupDescriptorClassH(), LoggingUtils.dumpThrowable(e));
                    }
                }
                // The group list is stored even when empty, so doUnPack still visits the element.
                objectPGs.put(container, groups);
            }
            // The pair is added after packing, so hierarchy keeps the order in which doPackTree
            // visited the nodes.
            hierarchy.add(new Pair<DBObjectContainer, DBObjectContainer>(container, parent));
            return container;
        }

    }

}
