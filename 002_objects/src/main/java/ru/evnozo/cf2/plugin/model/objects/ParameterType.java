/*
 * Lists parameter value types, each holding a fixed type-name string returned by
 * getTagListTypeName.
 */
package ru.evnozo.cf2.plugin.model.objects;

public enum ParameterType {
	BOOL("Boolean"),
	BYTE_ARRAY("ByteArray"),
	INT("Integer"),
	REAL("Float"),
	STR("String");
	
	String tagListTypeName;
	
	ParameterType(String tagListTypeName){
		this.tagListTypeName = tagListTypeName;
	}
	
	public String getTagListTypeName(){
		return tagListTypeName;
	}
}
