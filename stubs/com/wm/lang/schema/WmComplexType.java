/*
 * Stand-in for the host server's class of the same name: a complex type as both schema compilers
 * fill it (attributes, simple content, child elements in order), and the record it makes.
 */
package com.wm.lang.schema;

import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSSchema;
import com.wm.lang.schema.conv.Builder;
import com.wm.lang.schema.conv.BuilderImpl;
import com.wm.lang.schema.conv.Context;
import com.wm.lang.schema.conv.ContextImpl;
import com.wm.lang.schema.conv.resources.ConverterMessageBundle;
import com.wm.lang.schema.util.HashSet;
import com.wm.util.LocalizedException;
import com.wm.util.LocalizedMessage;
import com.wm.util.QName;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class WmComplexType extends ContentType {

	private final QName qname;
	private Schema owner;
	private QName baseType;
	private HashSet hierarchy;
	private final List<WmElement> elements = new ArrayList<WmElement>();
	private final List<WmElement> attributes = new ArrayList<WmElement>();
	private SimpleType simpleContent;
	private int internalType;

	/** qname is null for an anonymous type. */
	public WmComplexType(QName qname, Schema owner) {
		this.qname = qname;
		this.owner = owner;
	}

	public int getType() {
		return 2;
	}

	public String getName() {
		return qname == null ? null : qname.getLocalName();
	}

	public QName getQName() {
		return qname;
	}

	public Schema getOwner() {
		return owner;
	}

	public void setSchemas(NSSchema[] schemas) {
	}

	/** The type this one extends, or null. */
	public QName getBaseType() {
		return baseType;
	}

	/** The named types this one derives from, nearest first; null when none. */
	public void setDerivation(QName extensionBase, HashSet hierarchy) {
		this.baseType = extensionBase;
		this.hierarchy = hierarchy;
	}

	public HashSet getTypeHeirarchy() {
		return hierarchy;
	}

	public void addElement(WmElement element) {
		elements.add(element);
	}

	public void addAttribute(WmElement attribute) {
		attributes.add(attribute);
	}

	public Object getAttribute(QName name) {
		for (WmElement attribute : attributes) {
			if (attribute.getQName() == name)
				return attribute;
		}
		return null;
	}

	public Enumeration elements() {
		return Collections.enumeration(elements);
	}

	public Enumeration attributes() {
		return Collections.enumeration(attributes);
	}

	public SimpleType getSimpleType() {
		return simpleContent;
	}

	public void setSimpleType(SimpleType simpleContent) {
		this.simpleContent = simpleContent;
	}

	public int getInternalType() {
		return internalType;
	}

	public void setInternalType(int internalType) {
		this.internalType = internalType;
	}

	/** The child elements as they stand: one per name, a list when the content model names it twice. */
	private Collection<WmElement> content() {
		Map<QName, WmElement> content = new LinkedHashMap<QName, WmElement>();
		for (WmElement element : elements) {
			WmElement first = content.get(element.getQName());
			content.put(element.getQName(), first == null ? element : first.use(first.getMinOccurs(), -1));
		}
		return content.values();
	}

	void collect(HashSet path, HashSet repeatingQNames) throws LocalizedException {
		if (!path.add(this))
			throw new LocalizedException(new LocalizedMessage(ConverterMessageBundle.class,
					ConverterMessageBundle.MESSAGE_RECURSION, "", qname == null ? "(anonymous)" : qname.toDisplayString()));
		for (WmElement element : content())
			element.collectRepeatingQNames(null, path, repeatingQNames, null, null);
		path.remove(this);
	}

	public void collectRepeatingQNames(Context context, HashSet repeatingQNames, NSSchema[] schemas)
			throws LocalizedException {
		collect(new HashSet(), repeatingQNames);
	}

	public NSField createRecord(Builder builder, Context context) {
		return build(getName(), 0, (ContextImpl) context);
	}

	/** A record field of this type; a named type also gets its document type when the context makes them. */
	public NSRecord build(String fieldName, int dims, ContextImpl ctx) {
		NSRecord rec = new NSRecord(ctx.getNamespace(), null, dims);
		rec.setName(fieldName);
		if (qname != null) {
			rec.setSchemaTypeName(qname);
			ctx.docTypeFor(this);
		}
		fill(rec, ctx);
		return rec;
	}

	/**
	 * Adds the fields: attributes (with the attribute prefix), simple content (*body), child elements;
	 * the head of a substitution group is followed by its members, optional and tagged with the group.
	 */
	public void fill(NSRecord rec, ContextImpl ctx) {
		if (!ctx.enter(this))
			return;
		for (WmElement attribute : attributes) {
			NSField field = attribute.createRecord(null, ctx);
			field.setName(ctx.getAttributePrefix() + attribute.getName());
			rec.addField(field);
		}
		if (simpleContent != null) {
			NSField body = new NSField(ctx.getNamespace(), NSRecord.TYPE, "*body",
					BuilderImpl.xsdTypeToFieldType(simpleContent.getQName()), 0);
			body.setContentType(simpleContent);
			rec.addField(body);
		}
		for (WmElement element : content()) {
			Set<WmElement> members = ctx.subsGroupsEnabled() ? ctx.getElementsSubstitutableFor(element.getQName())
					: Collections.<WmElement>emptySet();
			NSField field = element.isAbstract() ? null : element.createRecord(null, ctx);
			if (field != null) {
				if (!members.isEmpty()) {
					field.setOptional(true);
					field.setSubstitutionGroupName(ctx.computeSubstitutionGroupName(element));
				}
				rec.addField(field);
			}
			for (WmElement member : members) {
				NSField substitute = member.isAbstract() ? null
						: member.use(0, element.getMaxOccurs()).createRecord(null, ctx);
				if (substitute != null) {
					substitute.setSubstitutionGroupName(ctx.computeSubstitutionGroupName(member));
					rec.addField(substitute);
				}
			}
		}
		ctx.leave(this);
	}
}
