/*
 * Transfers one-to-one links. doPack turns an O2OLinkEntry (a link plus its owning node) into a
 * container holding both packed ends, the owner's direction, the descriptor name and class, and
 * the property values, then reports itself to the provider. doUnPack resolves the two end nodes in
 * the target database, either both by lookup or using the parent on its own side. It checks that
 * the descriptor class is registered with the model plugin and hands creation to
 * provider.unpackLink, collecting problems in a TransferResult instead of throwing. findEqual
 * queries existing O2OLink rows with the same ends and descriptor class, and isEqual compares one
 * given link on those same three parts.
 */
package ru.evnozo.cf2.plugin.model.objects.transfer.cont;

import java.util.List;

import org.hibernate.HibernateException;
import org.hibernate.Session;

import ru.g4.utils.log.LoggingUtils;
import ru.evnozo.cf2.plugin.model.objects.COClass;
import ru.evnozo.cf2.plugin.model.objects.CObject;
import ru.evnozo.cf2.plugin.model.objects.DBObject;
import ru.evnozo.cf2.plugin.model.objects.EDBLogicError;
import ru.evnozo.cf2.plugin.model.objects.link.LinkProperty;
import ru.evnozo.cf2.plugin.model.objects.link.O2OLink;
import ru.evnozo.cf2.plugin.model.objects.link.O2OLinkDescriptor;
import ru.evnozo.cf2.plugin.model.objects.transfer.ETransferException;
import ru.evnozo.cf2.plugin.model.objects.transfer.ITransferProcessProvider;
import ru.evnozo.cf2.plugin.model.objects.transfer.TransferResult;
import ru.evnozo.cf2.plugin.model.objects.transfer.ent.O2OLinkEntry;

public class O2OLinkContainer extends LinkContainer {

  private static final long serialVersionUID = 6651627785590637072L;
  

  @Override
  protected void doPack(Object obj, ITransferProcessProvider provider) throws ETransferException {
    provider.getWorkStatistic().markMethodStart(getClass().getSimpleName() + ".doPack");
    log.trace("doPack ");
    if (obj == null) {
      throw new ETransferException("Объект для упаковки == null");
    }
    O2OLink link = null;
    DBObject owner = null;
    if (obj instanceof O2OLinkEntry) {
      link = (O2OLink) (((O2OLinkEntry) obj).link);
      owner = ((O2OLinkEntry) obj).owner;
      
      if ((link == null) || (owner == null)) {
        throw new ETransferException("Не верно указан объект для упаковки.");
      }
      DBObject toObject = link.getTo();
      DBObject fromObject = link.getFrom();
      // Both ends are packed into new containers even when the owner is one of them.
      // setLinkDirection then records which end the owner is, so doUnPack can attach that side to
      // the target node instead of looking it up.
      DBObjectContainer toContainer = packLinkedObject(toObject, provider);
      DBObjectContainer fromContainer = packLinkedObject(fromObject, provider);
      setToObject(toContainer);
      setFromObject(fromContainer);
      
      setLinkDirection(owner, link);
      setMnemonicName(link.getLinkDescriptor().getName());
      setLinkClassName(link.getDescriptorClassH());
      // Values are keyed by property id, so a repeated id keeps the last value read.
      for (LinkProperty prop : link.getProperties()) {
        getValues().put(prop.getPropertyId(), prop.getValue());
      }
      // Records the pairing of this link with this container in the provider.
      provider.updatePackedMap(link, this);
      provider.getWorkStatistic().markMethodStop(getClass().getSimpleName() + ".doPack");
    } else {
      throw new ETransferException("Объект имеет неподходящий тип " + obj.getClass().getName());
    }
  }

  @Override
  protected TransferResult doUnPack(Object parent, ITransferProcessProvider provider) {
    provider.getWorkStatistic().markMethodStart(getClass().getSimpleName() + ".doUnPack");
    try {
      TransferResult result = new TransferResult();
      DBObject fromObject, toObject;
      // With no parent, both ends are resolved by provider.findEqual on the packed containers.
      // With a parent, the owner takes the end chosen by directionFrom. Example: directionFrom
      // true and parent object X give from = X and to = the target match of the packed to
      // container.
      if (parent == null) {
        fromObject = provider.findEqual(getFromObject());
        toObject = provider.findEqual(getToObject());
      } else {
        DBObject owner = null;
        if (parent instanceof O2OLinkEntry) {
          owner = ((O2OLinkEntry) parent).owner;
        } else if (parent instanceof DBObject) {
          owner = (DBObject) parent;
        } else {
          result.appendError("Не верно указана позиция для вставки связи " + getMnemonicName() + ".");
          return result;
        }
        if ((owner instanceof COClass) || (owner instanceof CObject)) {
          if (directionFrom) {
            fromObject = owner;
            toObject = provider.findEqual(getToObject());
          } else {
            fromObject = provider.findEqual(getFromObject());
            toObject = owner;
          }
        } else {
          result.appendError("Связь " + getMnemonicName() + " не может быть добавлена к указанному узлу.");
          return result;
        }
      }
      // A null end means no matching node was found in the target database, so no link is
      // attempted.
      if ((fromObject == null) || (toObject == null)) {
        result.appendError("Не найден объект вставки связи " + getMnemonicName() + ".");
        return result;
      }
      //ищем подходящий класс описателя 
      O2OLinkDescriptor descr = null;
      try {
        // The descriptor is looked up in the model plugin's link registry under the class named by
        // linkClassName. An unknown class name is only logged and then ends in the "not
        // registered" error below.
        descr = (O2OLinkDescriptor) provider.getModelPlugin().getLinks().get(Class.forName(getLinkClassName()));
      } catch (ClassNotFoundException e) {
        log.warn("Не найден класс-descriptor связи {}:\n{}", 
            getLinkClassName(), LoggingUtils.dumpThrowable(e));
      }
      if (descr == null) {
        result.appendError("Связь " + getMnemonicName() + " не зарегистрирована в системе");
        return result;
      }
      
      //добавление связи, используя базовый механизм.
      try {
        // On success the result returned by unpackLink replaces the local one. Any exception is
        // instead appended as an error to the result created above.
        result = provider.unpackLink(this, fromObject, toObject);
      } catch (EDBLogicError e) {
        result.appendError("Не удалось добавить связь " + getMnemonicName() + ":\n" + e.getMessage());
        log.warn("Не удалось добавить связь {}:\n{}", getMnemonicName(), LoggingUtils.dumpThrowable(e));
        return result;
      } catch (Throwable e) {
        result.appendError("Не удалось добавить связь " + getMnemonicName() + ":\n" + e);
        log.warn("Не удалось добавить связь {}:\n{}", getMnemonicName(), LoggingUtils.dumpThrowable(e));
        return result;
      }
      
      return result;
    } finally {
      // Runs on every return path, so each start mark gets its matching stop mark.
      provider.getWorkStatistic().markMethodStop(getClass().getSimpleName() + ".doUnPack");
    }
  }

  
  
  @Override
  public DBObject[] findEqual(ITransferProcessProvider provider) {
    // Returns an empty array when either end has no match in the target database, when the query
    // finds nothing, or when it fails.
    DBObject from = provider.findEqual(getFromObject());
    DBObject to = provider.findEqual(getToObject());
    
    if ((from == null) || (to == null)) {
      return new DBObject[0];
    }
    
    try {
      Session session = provider.getSession();
      // The query condition is chosen for each end from the packed container type. An end packed
      // as CObjectContainer is matched on l.fromObject or l.toObject, and any other container on
      // l.fromClass or l.toClass.
      String fromSQL = (getFromObject() instanceof CObjectContainer) ? " l.fromObject.id = :fromId " : " l.fromClass.id = :fromId ";
      String toSQL = (getToObject() instanceof CObjectContainer) ? " l.toObject.id = :toId " : " l.toClass.id = :toId ";
      
      List<DBObject> list = session.createQuery("FROM O2OLink l "
          + "Where " + toSQL + "AND" + fromSQL + "AND l.descriptorClassH = :className", DBObject.class)
          .setParameter("toId", to.getId())
          .setParameter("fromId", from.getId())
          .setParameter("className", getLinkClassName())
          .getResultList();
      if (! list.isEmpty()) {
        DBObject[] result = new DBObject[list.size()];
        for (int i = 0; i < result.length; i++) {
          result[i] = list.get(i);
        }
        return result;
      }
    } catch (HibernateException e) {
      log.warn("При поиске аналогичных связей произошла ошибка:\n{}", LoggingUtils.dumpThrowable(e));
    }
    return new DBObject[0];
  }

  @Override
  public boolean isEqual(DBObject other) {
    // other is cast to O2OLink, so it must be one. Each end is compared through its own
    // container's isEqual against the link's from and to nodes.
    O2OLink link = (O2OLink) other;
    return (getLinkClassName().equals(link.getDescriptorClassH()) &&
        getFromObject().isEqual(link.getFrom()) && 
        getToObject().isEqual(link.getTo()));
  }

}
