/*
 * Holds the transferable form of a link between two database nodes, each a class or an object: the
 * two end containers, the descriptor class name, the direction relative to the owning node, and a
 * map from property id to property value. Subclasses fill these fields while packing.
 * setLinkDirection compares the owner's id with the link's ends to decide whether the owner is the
 * "from" side. packLinkedObject reloads each end through the provider's Hibernate session and
 * packs it into a matching container. copyFields takes the scalar fields and end references from
 * another, already-built container.
 */
package ru.evnozo.cf2.plugin.model.objects.transfer.cont;

import java.util.HashMap;
import java.util.Map;

import org.hibernate.HibernateException;
import org.hibernate.Session;

import ru.g4.utils.log.LoggingUtils;
import ru.evnozo.cf2.plugin.model.objects.COClass;
import ru.evnozo.cf2.plugin.model.objects.CObject;
import ru.evnozo.cf2.plugin.model.objects.DBObject;
import ru.evnozo.cf2.plugin.model.objects.link.Link;
import ru.evnozo.cf2.plugin.model.objects.transfer.ETransferException;
import ru.evnozo.cf2.plugin.model.objects.transfer.ITransferProcessProvider;

public abstract class LinkContainer extends DBObjectContainer {
    
  
  private String linkClassName;
  
  protected DBObjectContainer fromObject = null;
  protected DBObjectContainer toObject = null;
  
  /**
   * Stays null until setLinkDirection or the setter runs; true means the owner is the link's from
   * end, false the to end.
   */
  protected Boolean directionFrom = null;
  
  private Map<Integer, Object> values;
  // Integer - id свойства, Object - значение свойства.
  
  public LinkContainer() {
    super();
    values = new HashMap<>(); 
  }

  
  public void setLinkClassName(String linkClassName) {
    this.linkClassName = linkClassName;
  }

  
  public String getLinkClassName() {
    return linkClassName;
  }


  /**
   * @param fromObject the fromObject to set
   */
  public void setFromObject(DBObjectContainer fromObject) {
    this.fromObject = fromObject;
  }


  /**
   * @return the fromObject
   */
  public DBObjectContainer getFromObject() {
    return fromObject;
  }


  /**
   * @param toObject the toObject to set
   */
  public void setToObject(DBObjectContainer toObject) {
    this.toObject = toObject;
  }


  /**
   * @return the toObject
   */
  public DBObjectContainer getToObject() {
    return toObject;
  }
  
  public void setDirectionFrom(Boolean from) {
    directionFrom = from;
  }
  
  public Boolean getDirectionFrom() {
    return directionFrom;
  }
  
  /**
   * A CObject owner is matched against the link's object ends and a COClass owner against its
   * class ends. The to end is tested first, so a link whose two ends both equal the owner gets
   * false. Example: owner id 5, to-object id 7, from-object id 5 gives true. Any other owner type,
   * or an owner matching neither end, raises ETransferException.
   */
  public void setLinkDirection(DBObject owner, Link link) throws ETransferException {
    if (owner == null) {
      throw new ETransferException("owner == null");
    }
    if (owner instanceof CObject) {
      if ((link.getToObject() != null) && 
          owner.getId().equals(link.getToObject().getId())) {
        setDirectionFrom(false);
      } else if ((link.getFromObject() != null) && 
          owner.getId().equals(link.getFromObject().getId())) {
        setDirectionFrom(true);
      } else {
        throw new ETransferException("Связь не принадлежит объекту.");
      }
    } else if (owner instanceof COClass) {
      if ((link.getToClass() != null) &&
          owner.getId().equals(link.getToClass().getId())) {
        setDirectionFrom(false);
      } else if ((link.getFromClass() != null) &&
          owner.getId().equals(link.getFromClass().getId())) {
        setDirectionFrom(true);
      } else {
        throw new ETransferException("Связь " + getMnemonicName() + " не принадлежит объекту.");
      }
    } else {
      throw new ETransferException("Узел копирования имеет неподходящий тип " + owner.getClass().getName());
    }
  }
  
  
  /**
   * Fetches the end again by type and id through the provider's session, so the new container
   * packs the session's instance. Hibernate failures are logged and rethrown as
   * ETransferException, while errors from cont.pack propagate unchanged.
   */
  protected DBObjectContainer packLinkedObject(DBObject obj, ITransferProcessProvider provider) throws ETransferException {
    Session session = provider.getSession();
    DBObject loaded = null;
    DBObjectContainer cont = null;
    try {
      if (obj instanceof COClass) {
        loaded = session.load(COClass.class, obj.getId());
        cont = new COClassContainer();
      } else if (obj instanceof CObject) {
        loaded = session.load(CObject.class, obj.getId());
        cont = new CObjectContainer();
      } else {
        throw new ETransferException("Связь не может связывать объект типа " + obj.getClass());
      }
    } catch (HibernateException e) {
      log.warn("Ошибка Hibernate\n{}", LoggingUtils.dumpThrowable(e));
      throw new ETransferException("Ошибка при загрузке объекта и БД", e);
    }
    cont.pack(loaded, provider);
    return cont;
  }
  
  /**
   * Narrows whatever container the provider holds for obj to DBObjectContainer, so a container of
   * another type surfaces as ETransferException rather than ClassCastException.
   */
  protected DBObjectContainer containerForObject(DBObject obj, ITransferProcessProvider provider) throws ETransferException {
    CF2TransferContainer container = provider.getContainerFor(obj);
    try {
      return (DBObjectContainer) container;
    } catch (ClassCastException e) {
      throw new ETransferException("Контейнер " + container + " не подходит объекту " + obj);
    }
  }


  /**
   * Replaces the map reference itself, so later changes made through getValues act on the map
   * passed in here.
   */
  public void setValues(Map<Integer, Object> values) {
    this.values = values;
  }

  
  public Map<Integer, Object> getValues() {
    return values;
  }


  /**
   * readyContainer must be a LinkContainer because of the cast. The end containers are shared by
   * reference rather than packed again.
   */
  @Override
  protected void copyFields(DBObjectContainer readyContainer) {
    LinkContainer c = (LinkContainer) readyContainer;
    setId(c.getId());
    setMnemonicName(c.getMnemonicName());
    setDirectionFrom(c.getDirectionFrom());
    setToObject(c.getToObject());
    setFromObject(c.getFromObject());
    setLinkClassName(c.getLinkClassName());
  }
}
