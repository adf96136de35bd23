/*
 * Stand-in for the host server's class of the same name: a field of a document type. Field types:
 * 1 string content, 2 record, 3 object; dimensions: 0 one value, 1 a list.
 */
package com.wm.lang.ns;

import com.wm.lang.schema.ContentType;
import com.wm.lang.schema.SimpleType;
import com.wm.util.Name;
import com.wm.util.QName;

import java.util.Arrays;

public class NSField extends NSNode {

	private final Namespace ns;
	private String name;
	private final int type;
	private int dimensions;
	private boolean optional;
	private boolean nillable;
	private ContentType contentType;
	private int javaWrapperType;
	private boolean soapArrayEncodingUsed;
	private String substitutionGroupName;
	private String[] stringOptions;
	private Name xmlNamespace;
	private QName schemaTypeName;

	public NSField(Namespace ns, Object nodeType, String name, int fieldType, int dimensions) {
		this.ns = ns;
		this.name = name;
		this.type = fieldType;
		this.dimensions = dimensions;
	}

	public Namespace getNamespace() {
		return ns;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getType() {
		return type;
	}

	public int getDimensions() {
		return dimensions;
	}

	public void setDimensions(int dimensions) {
		this.dimensions = dimensions;
	}

	public void setOptional(boolean optional) {
		this.optional = optional;
	}

	public void setNillable(boolean nillable) {
		this.nillable = nillable;
	}

	public void setContentType(ContentType contentType) {
		this.contentType = contentType;
	}

	public int getJavaWrapperType() {
		return javaWrapperType;
	}

	public void setJavaWrapperType(int javaWrapperType) {
		this.javaWrapperType = javaWrapperType;
	}

	public void setSoapArrayEncodingUsed(boolean used) {
		soapArrayEncodingUsed = used;
	}

	public void setSubstitutionGroupName(String name) {
		substitutionGroupName = name;
	}

	public void setStringOptions(String[] options) {
		stringOptions = options;
	}

	public void setXmlNamespace(Name namespace) {
		xmlNamespace = namespace;
	}

	public QName getSchemaTypeName() {
		return schemaTypeName;
	}

	public void setSchemaTypeName(QName typeName) {
		schemaTypeName = typeName;
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		append(sb, "");
		return sb.toString();
	}

	/** One line for this field, in the form: name[] (string xsd:int, optional, nillable). */
	void append(StringBuilder sb, String indent) {
		sb.append(indent).append(name).append(dimensions > 0 ? "[]" : "").append(" (")
				.append(type == 1 ? "string" : type == 2 ? "record" : "object");
		if (contentType instanceof SimpleType)
			sb.append(' ').append(((SimpleType) contentType).getQName().getLocalName());
		if (optional)
			sb.append(", optional");
		if (nillable)
			sb.append(", nillable");
		if (soapArrayEncodingUsed)
			sb.append(", soap array");
		if (substitutionGroupName != null)
			sb.append(", group ").append(substitutionGroupName);
		if (stringOptions != null)
			sb.append(", options ").append(Arrays.toString(stringOptions));
		sb.append(")\n");
	}
}
