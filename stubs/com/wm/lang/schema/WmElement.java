/*
 * Stand-in for the host server's class of the same name: an element (or attribute) declaration
 * as both schema compilers fill it, and the field it makes.
 */
package com.wm.lang.schema;

import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSSchema;
import com.wm.lang.schema.conv.Builder;
import com.wm.lang.schema.conv.BuilderImpl;
import com.wm.lang.schema.conv.Context;
import com.wm.lang.schema.conv.ContextImpl;
import com.wm.lang.schema.util.HashSet;
import com.wm.util.LocalizedException;
import com.wm.util.QName;

public class WmElement {

	private final String name;
	private final QName qname;
	private ContentType type;
	private Schema owner;
	private int minOccurs = 1;
	/** -1 for unbounded. */
	private int maxOccurs = 1;
	private boolean isAbstract;
	private boolean nillable;
	private String defaultValue;
	private QName substitutionGroup;

	public WmElement(String name) {
		this(name, null);
	}

	public WmElement(String name, QName qname) {
		this.name = name;
		this.qname = qname;
	}

	/** The same declaration used with other occurrence bounds. */
	public WmElement use(int min, int max) {
		WmElement use = new WmElement(name, qname);
		use.type = type;
		use.owner = owner;
		use.isAbstract = isAbstract;
		use.nillable = nillable;
		use.defaultValue = defaultValue;
		use.substitutionGroup = substitutionGroup;
		use.minOccurs = min;
		use.maxOccurs = max;
		return use;
	}

	public String getName() {
		return name;
	}

	public QName getQName() {
		return qname;
	}

	public ContentType getType() {
		return type;
	}

	public void setType(ContentType type) {
		this.type = type;
	}

	public void setOwner(Schema owner) {
		this.owner = owner;
	}

	public void setOccurs(int min, int max) {
		minOccurs = min;
		maxOccurs = max;
	}

	public boolean isAbstract() {
		return isAbstract;
	}

	public void setAbstract(boolean isAbstract) {
		this.isAbstract = isAbstract;
	}

	public void setNillable(boolean nillable) {
		this.nillable = nillable;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	public QName getSubstitutionGroup() {
		return substitutionGroup;
	}

	public void setSubstitutionGroup(QName head) {
		substitutionGroup = head;
	}

	private ContentType resolvedType() {
		return type instanceof WmComplexTypeRef ? ((WmComplexTypeRef) type).resolve() : type;
	}

	int getMinOccurs() {
		return minOccurs;
	}

	int getMaxOccurs() {
		return maxOccurs;
	}

	private boolean repeats() {
		return maxOccurs > 1 || maxOccurs < 0;
	}

	/** Adds the QNames of the elements that repeat where they stand, at and below this one; a type inside itself throws. */
	public void collectRepeatingQNames(Context context, HashSet path, HashSet repeatingQNames, NSSchema[] schemas,
			HashSet unused) throws LocalizedException {
		if (repeats() && qname != null)
			repeatingQNames.add(qname);
		ContentType t = resolvedType();
		if (t instanceof WmComplexType)
			((WmComplexType) t).collect(path, repeatingQNames);
	}

	/** The field: content for a simple type, a record for a complex one; null without a type. */
	public NSField createRecord(Builder builder, Context context) {
		ContextImpl ctx = (ContextImpl) context;
		ContentType t = resolvedType();
		if (t == null)
			return null;
		int dims = repeats() ? 1 : 0;
		NSField field;
		if (t instanceof SimpleType) {
			QName typeName = ((SimpleType) t).getQName();
			field = new NSField(ctx.getNamespace(), NSRecord.TYPE, name, BuilderImpl.xsdTypeToFieldType(typeName), dims);
			field.setContentType(t);
		} else {
			field = ((WmComplexType) t).build(name, dims, ctx);
		}
		field.setOptional(minOccurs == 0);
		field.setNillable(nillable);
		Util.setXmlNamespace(field, qname == null ? null : qname.getNamespaceName());
		return field;
	}
}
