/*
 * Declares the clipboard side of transfer. It has one DataFlavor per container class, plus
 * operations that pack objects into containers and copy them to the clipboard, or read a flavor
 * back and unpack it onto a target. Every packing or unpacking method receives an
 * ITransferProcessProvider argument, so each call brings its own session, caches and container
 * registry.
 */
package ru.evnozo.cf2.plugin.model.objects.transfer;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.util.List;

import ru.evnozo.cf2.plugin.model.objects.transfer.cont.COClassContainer;
import ru.evnozo.cf2.plugin.model.objects.transfer.cont.CObjectContainer;
import ru.evnozo.cf2.plugin.model.objects.transfer.cont.HierarchyElementContainer;
import ru.evnozo.cf2.plugin.model.objects.transfer.cont.O2OLinkContainer;
import ru.evnozo.cf2.plugin.model.objects.transfer.cont.O2PLinkContainer;
import ru.evnozo.cf2.plugin.model.objects.transfer.cont.ObjectPropertyGroupContainer;
import ru.evnozo.cf2.plugin.model.objects.transfer.cont.P2PLinkContainer;
import ru.evnozo.cf2.plugin.model.objects.transfer.cont.ParameterContainer;
import ru.evnozo.cf2.plugin.model.objects.transfer.cont.ParameterPropertyGroupContainer;

/**
 * Общий интерфейс к организации работы системы, связанной, например, с операциями
 * вставки/переноса объектов через буфер обмена.
 * 
 */
public interface ITransferProcessor {
	
	
	/**
	 * DataFlavor(Class, String) gives a serialized-object MIME type whose representation class is
	 * the container class, with the simple class name as the readable name. Interface fields are
	 * implicitly public static final, so every implementation shares these instances.
	 */
	public DataFlavor COBJECT_FLAVOR = 				new DataFlavor(CObjectContainer.class, 	CObjectContainer.class.getSimpleName());
	public DataFlavor coClassFalvor = 				new DataFlavor(COClassContainer.class, 	COClassContainer.class.getSimpleName());
	public DataFlavor hierarchyElementFalvor = 	new DataFlavor(HierarchyElementContainer.class, 	HierarchyElementContainer.class.getSimpleName());
	
	/**
	 * Each of the nine container classes gets its own flavor, which lets the clipboard tell the
	 * content kinds apart.
	 */
	public DataFlavor PARAMETER_PROPRTY_GROUP_FLAVOR = 	new DataFlavor(ParameterPropertyGroupContainer.class, 	ParameterPropertyGroupContainer.class.getSimpleName());
	public DataFlavor PARAMETER_FLAVOR = 	new DataFlavor(ParameterContainer.class, 	ParameterContainer.class.getSimpleName());
	public DataFlavor OBJECT_PROPERTY_GROUP_FLAVOR = 	new DataFlavor(ObjectPropertyGroupContainer.class, 	ObjectPropertyGroupContainer.class.getSimpleName());

	public DataFlavor O2O_LINK_FLAVOR = 	new DataFlavor(O2OLinkContainer.class, 	O2OLinkContainer.class.getSimpleName());
	public DataFlavor O2P_LINK_FLAVOR = 	new DataFlavor(O2PLinkContainer.class, 	O2PLinkContainer.class.getSimpleName());
	public DataFlavor P2P_LINK_FLAVOR = 	new DataFlavor(P2PLinkContainer.class, 	P2PLinkContainer.class.getSimpleName());
			

	
	boolean isDataFlavorAvailable(DataFlavor flavor);


	void copyToClipboard(Transferable contents);
	/**
	 * Packs several objects in one clipboard copy; unlike the single-object form, it declares no
	 * checked exception.
	 */
	void packAndCopyToClipBoard(List<Object> contents, ITransferProcessProvider provider);	
	void packAndCopyToClipBoard(Object object, ITransferProcessProvider provider) throws ETransferException;	
	Object getFromClipboard(DataFlavor flavor);
	

	/**
	 * The three overloads choose the content by target, by accepted flavor, or by both.
	 */
	public TransferResult getFromClipBoardAndUnPack(Object target, ITransferProcessProvider transferProvider) throws ETransferException;

	public TransferResult getFromClipBoardAndUnPack(DataFlavor acceptedClipBoardFlavors,
			ITransferProcessProvider transferProvider) throws ETransferException;
	

	TransferResult getFromClipBoardAndUnPack(Object target, DataFlavor acceptedClipBoardFlavors, ITransferProcessProvider transferProvider) throws ETransferException;



	/**
	 * Takes the source directly instead of reading the clipboard, and declares no checked
	 * exception.
	 */
	public TransferResult unPack(Object source, Object target, ITransferProcessProvider transferProvider);

}
