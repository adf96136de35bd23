/*
 * Stand-in for the host server's class of the same name: a complex type named by QName and
 * resolved against the schemas when used.
 */
package com.wm.lang.schema;

import com.wm.lang.ns.NSSchema;
import com.wm.util.QName;

public class WmComplexTypeRef extends ContentType {

	private final QName typeName;
	private NSSchema[] schemas = new NSSchema[0];
	private Schema owner;

	public WmComplexTypeRef(Object unused, QName typeName) {
		this.typeName = typeName;
	}

	public int getType() {
		return 2;
	}

	public void setSchemas(NSSchema[] schemas) {
		this.schemas = schemas;
	}

	public void setOwner(Schema owner) {
		this.owner = owner;
	}

	/** The type in the owner schema, else in the schemas of its namespace; null when none has it. */
	public WmComplexType resolve() {
		NSSchema[] all = new NSSchema[schemas.length + 1];
		all[0] = owner instanceof NSSchema ? (NSSchema) owner : null;
		System.arraycopy(schemas, 0, all, 1, schemas.length);
		for (NSSchema schema : all) {
			if (schema != null && typeName.getNamespaceName() == com.wm.util.Name.create(schema.getTargetNamespace())) {
				ContentType type = schema.getComplexType(typeName.getNCName());
				if (type != null)
					return (WmComplexType) type;
			}
		}
		return null;
	}
}
