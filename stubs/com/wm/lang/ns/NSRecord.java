/*
 * Stand-in for the host server's class of the same name: a document type, both a record field
 * and a namespace node, with its fields in order.
 */
package com.wm.lang.ns;

import java.util.ArrayList;
import java.util.List;

public class NSRecord extends NSField {

	public static final Object TYPE = "record";

	private final List<NSField> fields = new ArrayList<NSField>();
	private String schemaDomain;
	private boolean closed;
	private int modelType;

	public NSRecord(Namespace ns) {
		super(ns, TYPE, null, 2, 0);
	}

	public NSRecord(Namespace ns, Object unused, int dimensions) {
		super(ns, TYPE, null, 2, dimensions);
	}

	public Object getNodeTypeObj() {
		return TYPE;
	}

	public void setSchemaDomain(String schemaDomain) {
		this.schemaDomain = schemaDomain;
	}

	public void setClosed(boolean closed) {
		this.closed = closed;
	}

	public void setModelType(int modelType) {
		this.modelType = modelType;
	}

	public void addField(NSField field) {
		fields.add(field);
	}

	public NSField[] getFieldNodes() {
		return fields.toArray(new NSField[fields.size()]);
	}

	/** Adds the other record's fields whose names this one lacks. */
	public void mergeRecord(NSRecord other) {
		for (NSField field : other.fields) {
			boolean found = false;
			for (NSField mine : fields)
				found |= mine.getName().equals(field.getName());
			if (!found)
				fields.add(field);
		}
	}

	void append(StringBuilder sb, String indent) {
		if (getName() == null && getNSName() != null)
			sb.append(indent).append(getNSName()).append('\n');
		else
			super.append(sb, indent);
		for (NSField field : fields)
			field.append(sb, indent + "  ");
	}
}
