/*
 * Stand-in for the host server's class of the same name: look-ups over wsdl4j definitions.
 */
package com.wm.lang.wsdl;

import java.util.List;
import java.util.Map;

import javax.wsdl.Binding;
import javax.wsdl.BindingOperation;
import javax.wsdl.Definition;
import javax.wsdl.Import;
import javax.wsdl.Operation;
import javax.wsdl.PortType;
import javax.xml.namespace.QName;

public class JavaxWSDLUtils {

	/** The definition first, then every definition its imports reach, each once. */
	public static void collectAllDefinitions(Definition definition, List<Definition> collected) {
		if (definition == null || collected.contains(definition))
			return;
		collected.add(definition);
		for (Object imports : definition.getImports().values()) {
			for (Object anImport : (List) imports)
				collectAllDefinitions(((Import) anImport).getDefinition(), collected);
		}
	}

	/** The first binding of that local name that a definition itself declares; null when none. */
	public static Binding findBindingByLocalName(String localName, List<Definition> definitions) {
		for (Definition definition : definitions) {
			for (Object binding : definition.getBindings().values()) {
				if (((Binding) binding).getQName().getLocalPart().equals(localName))
					return (Binding) binding;
			}
		}
		return null;
	}

	/** The definition that itself declares the service (kind 1), binding (2) or portType (3). */
	public static Definition findContainingDefinition(QName name, int kind, List<Definition> definitions) {
		for (Definition definition : definitions) {
			Map declared = kind == 1 ? definition.getServices()
					: kind == 2 ? definition.getBindings() : definition.getPortTypes();
			if (declared.containsKey(name))
				return definition;
		}
		return null;
	}

	/** The portType's operation of the binding operation's name; null when none. */
	public static Operation getPortTypeOperation(PortType portType, BindingOperation bindingOperation) {
		return portType.getOperation(bindingOperation.getName(), null, null);
	}
}
