/*
 * Merges SOAP header and fault details from an internally generated WSDL definition into a
 * user-supplied external WSDL and the definitions collected from it, and rewrites import locations
 * inside stored external WSDL and XSD sources. On the merge path, mergeWSDL collects the external
 * definitions and decides whether the internal definition should be imported rather than copied.
 * It then runs updateWithHeaderAndFaultDetails and merges the schema types. For the descriptor
 * type it checks, it also calls updateServices and resynchronises the SOAP/JMS binding elements,
 * then copies namespaces and trims the internal definition into an importable document. On the
 * import path, updateWSDLImports runs three steps in order: updateLocationURIs gives each source a
 * new location and wraps it, convertRelativeURIs rewrites references that point at another source,
 * and every source then gets a localhost context URI.
 */
package com.wm.lang.wsdl;

import com.wm.dom.AttributeNamedNodeMap;
import com.wm.lang.ns.NSException;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSWSDescriptor;
import com.wm.lang.widl.WattException;
import com.wm.lang.xml.Attribute;
import com.wm.lang.xml.Document;
import com.wm.lang.xml.Node;
import com.wm.lang.xql.XqlQuery;
import com.wm.util.Name;
import com.wm.util.Strings;
import com.wm.util.URIParser;
import com.wm.util.Values;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.wsdl.BindingFault;
import javax.wsdl.BindingInput;
import javax.wsdl.BindingOperation;
import javax.wsdl.BindingOutput;
import javax.wsdl.Definition;
import javax.wsdl.Fault;
import javax.wsdl.Import;
import javax.wsdl.Input;
import javax.wsdl.OperationType;
import javax.wsdl.Output;
import javax.wsdl.PortType;
import javax.wsdl.Types;
import javax.wsdl.extensions.ExtensibilityElement;
import javax.wsdl.extensions.soap.SOAPBody;
import javax.wsdl.extensions.soap.SOAPHeader;
import javax.wsdl.extensions.soap12.SOAP12Body;
import javax.wsdl.extensions.soap12.SOAP12Header;
import javax.xml.namespace.QName;

/**
 * Instances hold only the debug flag; the import-rewriting methods are static and share only the
 * cached nsDecls prefix map.
 */
public class WsdlMerger {
	/**
	 * Read once per instance from the system property watt.server.WSDL.debug; it only controls the
	 * console message printed when the internal definition has no messages.
	 */
	private boolean debug = Boolean.parseBoolean(System.getProperty("watt.server.WSDL.debug", "false"));
	/**
	 * Namespace URI that marks an extensibility element as a SOAP/JMS element; binding elements
	 * are stripped and copied by comparing their element type's namespace against it.
	 */
	private static final String SOAPJMSNS = "http://www.w3.org/2010/soapjms/";
	/**
	 * Used both as the wsdl query value in the generated import location and as the local part of
	 * the renamed internal definition's QName, so the two stay consistent.
	 */
	private static final String HEADERS_AND_FAULTS = "HeadersAndFaults";

	/**
	 * This method adds SOAP headers and faults in the user defined / internally
	 * generated WSDL to the external WSDL, thus merging the two WSDLs. This
	 * method can be made to generate an import of the internal WSDL containing
	 * the SOAP header/fault information to the external WSDL as well.
	 * 
	 * @param internalWSDLDefinition
	 *            The internally generated WSDL. This will be the source of the
	 *            header/fault information.
	 * @param externalWSDLDefinition
	 *            The user defined WSDL. This will be the target of the merge.
	 * @param wsd
	 *            The NSWSDescriptor object
	 */
	public void mergeWSDL(Definition internalWSDLDefinition, Definition externalWSDLDefinition,
			NSWSDescriptor wsd) throws Exception {

		// Every later step walks this list, so any definition it holds may have bindings,
		// messages, services, namespaces or imports changed.
		List<Definition> externalWSDLDefinitions = new ArrayList<Definition>();
		JavaxWSDLUtils.collectAllDefinitions(externalWSDLDefinition,
				externalWSDLDefinitions);
		boolean generateImportForInternalDefinition = false;
		String internalImportLocationURI = null;

		// An import is generated only when the descriptor has external sources and more than one
		// definition was collected; for example, interface name pkg.folder and node name myWS give
		// the location pkg.folder.myWS?wsdl=HeadersAndFaults.
		if (wsd.getExternalWSDLSources()!= null && externalWSDLDefinitions.size()>1){
			generateImportForInternalDefinition = true;
			NSName wsdName = wsd.getNSName();
			internalImportLocationURI = wsdName.getInterfaceName().toString() + "." + wsd.getNSName().getNodeName().toString() + "?" + "wsdl=" + HEADERS_AND_FAULTS;
		}
		// Holds the document base URIs of external definitions that already received an import of
		// the internal definition, so each base URI gets at most one import across all calls.
		List<String> updatedExternalDefinitions = new ArrayList<String>(externalWSDLDefinitions.size());

		// Update/merge the internal WSDL with header/fault details
		Map internalMessages = internalWSDLDefinition.getMessages();
		// With no internal messages there is nothing to merge, and the namespace copying further
		// down is skipped for the same reason.
		if (internalMessages == null || internalMessages.isEmpty()) {
			if(debug) {
				System.out.println("WsdlMerger :  No new header/fault added; no megring done for header/fault.");
			}
		} else {
			// In import mode, header messages keep their internal names; otherwise they are copied
			// into the external definition that holds each matched binding.
			updateWithHeaderAndFaultDetails(internalWSDLDefinition, externalWSDLDefinitions, internalImportLocationURI, updatedExternalDefinitions, wsd, generateImportForInternalDefinition);

			// Without an import the internal schema is not reachable from the external WSDL, so
			// its schema elements go into the external definition passed in; the other collected
			// definitions receive none.
			if(!generateImportForInternalDefinition){
				Types internalTypes = internalWSDLDefinition.getTypes();
				Types externalTypes = externalWSDLDefinition.getTypes();

				if(internalTypes != null){
					if(externalTypes == null){
						// With no external types, the internal Types object is installed as a
						// whole.
						externalWSDLDefinition.setTypes(internalTypes);
					}
					else {
						List internalSchemaElements = internalTypes.getExtensibilityElements();
						for(Object internalSchemaElement: internalSchemaElements){
							// Internal schema elements are appended after the existing ones, with
							// no check for a schema that is already present.
							externalTypes.addExtensibilityElement((ExtensibilityElement)internalSchemaElement);
						}
					}
				}
			}
		}

		// Update services in the WSDLs.
		if (wsd.getWSDType() == 2) { 
			// For this descriptor type the external services are replaced by the internal service,
			// and SOAP/JMS binding elements are taken from the internal bindings.
			updateServices(internalWSDLDefinition, externalWSDLDefinitions, wsd.getExternalServiceName());

			// Update bindings in the WSDLs for JMS transport
			Map allInternalBindingsMap = internalWSDLDefinition.getBindings();
			for (Definition externalDefinition : externalWSDLDefinitions) {
				Map externalBindingsMap = externalDefinition.getBindings();
				// Definitions without bindings have nothing to strip or receive.
				if (externalBindingsMap == null || externalBindingsMap.isEmpty()) {
					continue;
				}
				Collection externalBindings = externalBindingsMap.values();
				/*
				 * Remove all existing SOAPJMS extensibility elements
				 * in the external bindings and add back only those
				 * that are found in the matching internal bindings.
				 */
				for (Object externalBinding : externalBindings) {
					List externalBindingExtensibilityElements = ((javax.wsdl.Binding)externalBinding).getExtensibilityElements();
					// Matching elements are gathered first and removed in a second pass, so the
					// list being iterated is not modified during iteration.
					List toBeRemovedExternalBindingExtensibilityElements = new ArrayList(externalBindingExtensibilityElements.size());
					if (externalBindingExtensibilityElements != null && !externalBindingExtensibilityElements.isEmpty()) {
						for (Object externalBindingExtensibilityElement : externalBindingExtensibilityElements) {
							// Only the element type's namespace decides removal, so every element
							// in the SOAP/JMS namespace goes, whatever its local name.
							if (SOAPJMSNS.equals(((ExtensibilityElement)externalBindingExtensibilityElement).getElementType().getNamespaceURI())) {
								toBeRemovedExternalBindingExtensibilityElements.add(externalBindingExtensibilityElement);
							}
						}
						// remove all extensibility elements that have been
						// identified for removal
						for (Object removeElement : toBeRemovedExternalBindingExtensibilityElements) {
							((javax.wsdl.Binding)externalBinding).removeExtensibilityElement((ExtensibilityElement)removeElement);
						}
					}
				}
				// Placed after the stripping so that external SOAP/JMS elements are removed even
				// when the internal definition has no bindings to replace them.
				if (allInternalBindingsMap == null || allInternalBindingsMap.isEmpty()) {
					continue;
				}
				Collection internalBindings = allInternalBindingsMap.values();

				for (Object internalBinding : internalBindings) {
					// Only the local part is passed, so a binding matches across namespaces; the
					// search stays in this external definition, whose elements were just stripped.
					javax.wsdl.Binding externalBinding = JavaxWSDLUtils.findBindingByLocalName(
							((javax.wsdl.Binding)internalBinding).getQName().getLocalPart(),
							java.util.Collections.singletonList(externalDefinition));
					// Internal bindings with no same-named binding in this external definition
					// contribute nothing.
					if (externalBinding != null) {
						List internalBindingExtensibilityElements = ((javax.wsdl.Binding)internalBinding).getExtensibilityElements();
						if (internalBindingExtensibilityElements == null
								|| internalBindingExtensibilityElements.isEmpty()) {
							continue;
						}
						// Only elements in the SOAP/JMS namespace are added; other internal
						// binding elements, such as the SOAP binding itself, are left out.
						for (Object internalBindingExtensibilityElement : internalBindingExtensibilityElements) {
							if (SOAPJMSNS.equals(((ExtensibilityElement)internalBindingExtensibilityElement).getElementType().getNamespaceURI())) {
								externalBinding.addExtensibilityElement((ExtensibilityElement)internalBindingExtensibilityElement);
							}
						}
					}
				}
			}

		}

		// Repeats the first message check, so namespace merging and trimming of the internal
		// definition run only when the header/fault merge ran.
		if (internalMessages == null || internalMessages.isEmpty()) {
			// this is essentially a pure IS WSDL
			// so no need to merge the namespaces
		} else {
			// Check for namespaces in the internal WSDL not in the external WSDL
			Set internalWSDLNamespaces = internalWSDLDefinition.getNamespaces()
					.entrySet();
			// Every internal prefix/namespace pair is offered to every external definition;
			// addNamespace ignores namespaces the definition already declares under any prefix.
			for (Definition oneExternalDefinition : externalWSDLDefinitions) {
				for (Object oneInternalNamespaceEntry : internalWSDLNamespaces) {
					String internalPrefix = (String) ((Map.Entry) oneInternalNamespaceEntry)
							.getKey();
					String internalNamespace = (String) ((Map.Entry) oneInternalNamespaceEntry)
							.getValue();
					addNamespace(internalPrefix, internalNamespace,
							oneExternalDefinition);
				}
			}
			// From here the internal definition is reshaped into the document the import points
			// to.
			if (generateImportForInternalDefinition){
				// we have an import of the internal definition; so no need to have the services, bindings,
				// ports etc in the internal definition
				internalWSDLDefinition.getServices().clear();
				internalWSDLDefinition.getBindings().clear();
				internalWSDLDefinition.getPortTypes().clear();
				// The new local part matches the wsdl=HeadersAndFaults query in the import
				// location.
				internalWSDLDefinition.setQName(new QName(internalWSDLDefinition.getTargetNamespace(), HEADERS_AND_FAULTS));
				// use the url of the external defintion as the base URI for the internal definition
				internalWSDLDefinition.setDocumentBaseURI(URIParser.getURL(externalWSDLDefinition.getDocumentBaseURI(), internalImportLocationURI).toString());
				// Definitions touched during the merge may already hold an import; this adds one
				// to the definition passed in, unless compatibility mode is on, and
				// updatedExternalDefinitions stops it from being added twice.
				if (!wsd.isCompatibilityModeEnabled()){
					// generate an import of the internal definition as this definition holds the headers,
					// faults etc
					addInternalDefinitionImportToExternalDefinition(internalWSDLDefinition,externalWSDLDefinition,internalImportLocationURI,updatedExternalDefinitions);
				}
			}
		}
	}

	/**
	 * Does nothing if the namespace already has a prefix. Otherwise the given prefix, or "HDR"
	 * when it is empty, is tried first, then that prefix with 1, 2, and so on appended; for
	 * example "tns" taken gives "tns1", and "HDR" taken gives "HDR1".
	 */
	private void addNamespace(String prefix, String namespace, Definition definition) {
		// The lookup is by namespace URI, so a namespace declared under any prefix counts as
		// present and nothing new is declared.
		String externalPrefix = definition.getPrefix(namespace);
		if (externalPrefix != null) {
			// there is already a matching namespace
			return;
		}
		String mungedPrefix = prefix;
		if (Strings.isEmpty(mungedPrefix)) {
			mungedPrefix = "HDR";
		}
		int i = 1;
		// The loop stops at the first prefix that is not yet bound; the counter restarts at 1 on
		// every call.
		while (definition.getNamespace(mungedPrefix) != null) {
			// prefix already exists; keep looking
			// for a suitable unique prefix
			mungedPrefix = (Strings.isEmpty(prefix) ? "HDR" : prefix) + i;
			i++;
		}
		definition.addNamespace(mungedPrefix, namespace);
	}

	/**
	 * For each internal binding matched by local name to an external binding, and each of its
	 * operations matched by name, SOAP 1.1 and 1.2 headers are merged into the input and output,
	 * binding faults are added, and the portType faults, input and output are merged.
	 */
	private void updateWithHeaderAndFaultDetails(Definition internalWSDLDefinition, List<Definition> externalWSDLDefinitions, String internalImportLocationURI, List<String> updatedExternalDefinitions, NSWSDescriptor wsd, boolean generateImportForInternalDefinition) throws Exception {
		Map allInternalBindings = internalWSDLDefinition.getBindings();
		// With no internal bindings there are no headers or faults to carry over.
		if (allInternalBindings == null || allInternalBindings.isEmpty()) {
			// no bindings to process
			return;
		}
		Collection allInternalBindingValues = allInternalBindings.values();

		for (Object internalBinding: allInternalBindingValues) {
			
			// The match uses only the local part and searches all collected external definitions,
			// so a binding in a different namespace can match.
			javax.wsdl.Binding externalBinding = JavaxWSDLUtils
				.findBindingByLocalName(((javax.wsdl.Binding)internalBinding)
							.getQName().getLocalPart(),externalWSDLDefinitions);

			if (externalBinding == null) {
				// a corresponding binding does not exist in the external WSDL
				continue;
			}
			// The definition holding the matched binding receives any created binding input or
			// output and any copied header messages.
			Definition externalDefinition = JavaxWSDLUtils.findContainingDefinition(
					externalBinding.getQName(),
					2, externalWSDLDefinitions);

			List internalBindingOperations = ((javax.wsdl.Binding)internalBinding).getBindingOperations();
			for (Object internalBindingOperation: internalBindingOperations) {
				// Re-read for each internal operation; the first external operation with an equal
				// name is used, and only the name is compared.
				List externalBindingOperations = externalBinding.getBindingOperations();
				BindingOperation externalBindingOperation = null;
				if (externalBindingOperations != null && !externalBindingOperations.isEmpty()) {					
					
					for (Object oneExternalBindingOperation : externalBindingOperations) {
						if(((BindingOperation)internalBindingOperation).getName().equals(((BindingOperation)oneExternalBindingOperation).getName())) {
							externalBindingOperation = (BindingOperation)oneExternalBindingOperation;
							break;
						}
					}
				}

				// Operations that exist only in the internal binding are not added to the external
				// binding.
				if (externalBindingOperation == null) {
					continue;
				}
				
				// These flags record whether the input was created here and whether a header went
				// into it; together they decide whether a SOAP body is added, whether the created
				// input is removed again, and whether the portType input is merged later.
				boolean isExternalBindingInputCreated = false;
				boolean isExternalBindingInputHeaderAdded = false;
				BindingInput internalBindingInput = ((BindingOperation)internalBindingOperation).getBindingInput();
				if (internalBindingInput != null && internalBindingInput.getExtensibilityElements() != null) {
					List internalBindingInputExtensibilityElements = internalBindingInput.getExtensibilityElements();					
					if (internalBindingInputExtensibilityElements != null && !internalBindingInputExtensibilityElements.isEmpty()) {
						BindingInput externalBindingInput = externalBindingOperation
									.getBindingInput();
						ExtensibilityElement soapBody = null;
						// A missing external input is created before any header is known; it is
						// removed again if no header ends up in it.
						if (externalBindingInput == null) {
							// does not have a binding input
							externalBindingInput = externalDefinition.createBindingInput();
							externalBindingOperation.setBindingInput(externalBindingInput);
							isExternalBindingInputCreated = true;
						}
						for (Object internalBindingInputExtensibilityElement: internalBindingInputExtensibilityElements) {							
							if (internalBindingInputExtensibilityElement instanceof SOAPHeader) {
								// In copy mode the header's message is copied into the external
								// definition under its target namespace and the header is
								// repointed to the copy; in import mode it keeps its internal
								// QName, which the import makes resolvable.
								if (!generateImportForInternalDefinition){
									QName internalMessageQName = ((SOAPHeader)internalBindingInputExtensibilityElement).getMessage();
									javax.wsdl.Message externalMessage = addMessageToExternalDefinition(internalWSDLDefinition, externalDefinition, internalMessageQName);
									((SOAPHeader)internalBindingInputExtensibilityElement).setMessage(externalMessage.getQName());
								}
								// The internal header element itself is added to the external
								// input.
								externalBindingInput.addExtensibilityElement((ExtensibilityElement)internalBindingInputExtensibilityElement);
								isExternalBindingInputHeaderAdded = true;
							} else if (internalBindingInputExtensibilityElement instanceof SOAP12Header) {
								if (!generateImportForInternalDefinition){
									QName internalMessageQName = ((SOAP12Header)internalBindingInputExtensibilityElement).getMessage();
									javax.wsdl.Message externalMessage = addMessageToExternalDefinition(internalWSDLDefinition, externalDefinition, internalMessageQName);
									((SOAP12Header)internalBindingInputExtensibilityElement).setMessage(externalMessage.getQName());	
								}
								externalBindingInput.addExtensibilityElement((ExtensibilityElement)internalBindingInputExtensibilityElement);
								isExternalBindingInputHeaderAdded = true;
							} else if (
								(internalBindingInputExtensibilityElement instanceof SOAPBody)				||  
								(internalBindingInputExtensibilityElement instanceof SOAP12Body)	
							) {
									// Only remembered here; if the internal input holds several
									// bodies, the last one is kept.
									soapBody = (ExtensibilityElement)internalBindingInputExtensibilityElement;		
														
							}						
						}
						// An external input that already existed keeps its own body, so no second
						// body is added to it.
						if (isExternalBindingInputCreated && isExternalBindingInputHeaderAdded && soapBody  != null) {
							// only when a header was added to a newly created input do we add the soap body
							externalBindingInput.addExtensibilityElement(soapBody);
						}
						// Undoes the creation above when the internal input held no headers, so no
						// empty input is left on the operation.
						if (isExternalBindingInputCreated && !isExternalBindingInputHeaderAdded) {
							externalBindingOperation.setBindingInput(null);
						}
						// The import is requested only when a header was actually merged; repeated
						// calls for the same definition add nothing.
						if (generateImportForInternalDefinition && isExternalBindingInputHeaderAdded) {
							addInternalDefinitionImportToExternalDefinition(internalWSDLDefinition,externalDefinition,internalImportLocationURI, updatedExternalDefinitions);
						}
					}
				}
				
				// Output handling mirrors the input handling above: it creates the output if
				// needed, moves in headers, adds the body only to a newly created output, and
				// removes a created output that received no header.
				boolean isExternalBindingOutputCreated = false;
				boolean isExternalBindingOutputHeaderAdded = false;
				BindingOutput internalBindingOutput = ((BindingOperation)internalBindingOperation).getBindingOutput();
				if (internalBindingOutput != null && internalBindingOutput.getExtensibilityElements() != null) {
					List internalBindingOutputExtensibilityElements = internalBindingOutput.getExtensibilityElements();					
					if (internalBindingOutputExtensibilityElements != null && !internalBindingOutputExtensibilityElements.isEmpty()) {
						BindingOutput externalBindingOutput = externalBindingOperation.getBindingOutput();
						ExtensibilityElement soapBody = null;
						if (externalBindingOutput == null) {
							// does not have a binding output
							externalBindingOutput = externalDefinition.createBindingOutput();
							externalBindingOperation.setBindingOutput(externalBindingOutput);
							isExternalBindingOutputCreated = true;
						}
						for (Object internalBindingOutputExtensibilityElement: internalBindingOutputExtensibilityElements) {							
							if (internalBindingOutputExtensibilityElement instanceof SOAPHeader) {
								if (!generateImportForInternalDefinition){
									QName internalMessageQName = ((SOAPHeader)internalBindingOutputExtensibilityElement).getMessage();
									javax.wsdl.Message externalMessage = addMessageToExternalDefinition(internalWSDLDefinition, externalDefinition, internalMessageQName);
									((SOAPHeader)internalBindingOutputExtensibilityElement).setMessage(externalMessage.getQName());
								}
								externalBindingOutput.addExtensibilityElement((ExtensibilityElement)internalBindingOutputExtensibilityElement);
								isExternalBindingOutputHeaderAdded = true;
							} else if (internalBindingOutputExtensibilityElement instanceof SOAP12Header) {
								if (!generateImportForInternalDefinition){
									QName internalMessageQName = ((SOAP12Header)internalBindingOutputExtensibilityElement).getMessage();
									javax.wsdl.Message externalMessage = addMessageToExternalDefinition(internalWSDLDefinition, externalDefinition, internalMessageQName);
									((SOAP12Header)internalBindingOutputExtensibilityElement).setMessage(externalMessage.getQName());
								}
								externalBindingOutput.addExtensibilityElement((ExtensibilityElement)internalBindingOutputExtensibilityElement);
								isExternalBindingOutputHeaderAdded = true;
							} else if (
								(internalBindingOutputExtensibilityElement instanceof SOAPBody)				||  
								(internalBindingOutputExtensibilityElement instanceof SOAP12Body)	
							) {
									soapBody = (ExtensibilityElement)internalBindingOutputExtensibilityElement;
									
							}						
						}
						if (isExternalBindingOutputCreated && isExternalBindingOutputHeaderAdded && soapBody != null) {
							// only when a header was added to a newly created output do we add the soap body
							externalBindingOutput.addExtensibilityElement(soapBody);
						}
						if (isExternalBindingOutputCreated && !isExternalBindingOutputHeaderAdded) {
							externalBindingOperation.setBindingOutput(null);
						}
						if (generateImportForInternalDefinition && isExternalBindingOutputHeaderAdded){
							addInternalDefinitionImportToExternalDefinition(internalWSDLDefinition, externalDefinition, internalImportLocationURI, updatedExternalDefinitions);
						}
					}
				}
												
				// Binding faults are added in both modes; their messages are handled in the
				// portType fault step below.
				Map internalBindingFaults = ((BindingOperation)internalBindingOperation).getBindingFaults();
				if (internalBindingFaults != null && !internalBindingFaults.isEmpty()) {
					Collection internalBindingFaultValues = internalBindingFaults.values();
					for (Object internalBindingFault: internalBindingFaultValues) {
						externalBindingOperation.addBindingFault((BindingFault)internalBindingFault);
					}
				}

				/* 
				 * The following code merges portType faults, inputs and outputs
				 * from the internal WSDL to the external WSDL
				 */
				PortType internalPortType = ((javax.wsdl.Binding)internalBinding).getPortType();
				// Each continue below moves on to the next binding operation, so the header and
				// binding fault merging above has already taken effect.
				PortType externalPortType = externalBinding.getPortType();
				if (internalPortType == null || externalPortType == null) {
					// the portTypes are not set in one or both the bindings
					continue;
				}
				
			    // The portType is looked up again from the definition found to contain its QName;
			    // that definition also receives the copied fault and operation messages.
			    Definition externalDefinitionWithPortType = JavaxWSDLUtils.findContainingDefinition(externalPortType.getQName(), 3, externalWSDLDefinitions);
				externalPortType = externalDefinitionWithPortType.getPortType(externalPortType.getQName());
				// Both operations are located through the internal binding operation, so the
				// internal and external portTypes are matched on the same binding operation.
				javax.wsdl.Operation  internalPortTypeOperation = JavaxWSDLUtils.getPortTypeOperation(internalPortType, (BindingOperation)internalBindingOperation);
				if (internalPortTypeOperation == null) {
					// skip to next binding operation
					continue;
				}
				javax.wsdl.Operation externalPortTypeOperation = JavaxWSDLUtils.getPortTypeOperation(externalPortType, (BindingOperation)internalBindingOperation);
				if (externalPortTypeOperation == null) {
					// the portType operation does not exist
					continue;
				}
				// In copy mode each fault's message is copied into the portType's definition and
				// the fault is repointed to the copy before the fault is added.
				Map internalPortTypeFaults = internalPortTypeOperation.getFaults();
				if (internalPortTypeFaults != null && !internalPortTypeFaults.isEmpty()) {
					Collection internalPortTypeFaultValues = internalPortTypeFaults.values();
					for (Object internalPortTypeFault: internalPortTypeFaultValues) {
						if (!generateImportForInternalDefinition){
							javax.wsdl.Message internalFaultMessage = ((Fault)internalPortTypeFault).getMessage();
							javax.wsdl.Message externalFaultMessage = addMessageToExternalDefinition(externalDefinitionWithPortType,  internalFaultMessage);
							((Fault)internalPortTypeFault).setMessage(externalFaultMessage);
						}
						externalPortTypeOperation.addFault((Fault)internalPortTypeFault);
					}
					// One import request covers all faults of this operation.
					if (generateImportForInternalDefinition){
						addInternalDefinitionImportToExternalDefinition(internalWSDLDefinition,externalDefinitionWithPortType,internalImportLocationURI, updatedExternalDefinitions);
					}
				}
				Input internalPortTypeOperationInput = internalPortTypeOperation.getInput();
				// A portType input is merged only when the external operation lacks one and this
				// method created a binding input and put a header in it, so the portType and
				// binding stay in step.
				if (internalPortTypeOperationInput != null && externalPortTypeOperation.getInput() == null && isExternalBindingInputCreated && isExternalBindingInputHeaderAdded) {		
					externalPortTypeOperation.setInput(internalPortTypeOperationInput);
					if(!generateImportForInternalDefinition){
						javax.wsdl.Message internalPortTypeOperationInputMessage = internalPortTypeOperationInput.getMessage();
						javax.wsdl.Message addedExternalPortTypeOperationInputMessage = addMessageToExternalDefinition(externalDefinitionWithPortType,internalPortTypeOperationInputMessage);
						externalPortTypeOperation.getInput().setMessage(addedExternalPortTypeOperationInputMessage);
					} else {
						addInternalDefinitionImportToExternalDefinition(internalWSDLDefinition,externalDefinitionWithPortType,internalImportLocationURI, updatedExternalDefinitions);
					}
				}
				Output internalPortTypeOperationOutput = internalPortTypeOperation.getOutput();
				if (internalPortTypeOperationOutput != null && externalPortTypeOperation.getOutput() == null && isExternalBindingOutputCreated && isExternalBindingOutputHeaderAdded) {
					externalPortTypeOperation.setOutput(internalPortTypeOperationOutput);
					// Adding an output to an operation that had none changes it into a
					// request-response operation.
					externalPortTypeOperation.setStyle(OperationType.REQUEST_RESPONSE);
					if(!generateImportForInternalDefinition){
						javax.wsdl.Message internalPortTypeOperationOutputMessage = internalPortTypeOperationOutput.getMessage();
						javax.wsdl.Message addedExternalPortTypeOperationOutputMessage = addMessageToExternalDefinition(externalDefinitionWithPortType,internalPortTypeOperationOutputMessage);						
						externalPortTypeOperation.getOutput().setMessage(addedExternalPortTypeOperationOutputMessage);
					} else {
						addInternalDefinitionImportToExternalDefinition(internalWSDLDefinition,externalDefinitionWithPortType,internalImportLocationURI, updatedExternalDefinitions);
					}					
				}	
			}			
		}
	}

	/**
	 * Resolves the message QName in the internal definition and then copies it with the overload
	 * below.
	 */
	private javax.wsdl.Message addMessageToExternalDefinition(Definition internalWSDLDefinition, Definition externalWSDLDefinition, QName internalMessageName) throws Exception {
		javax.wsdl.Message internalMessage = internalWSDLDefinition.getMessage(internalMessageName);
		return addMessageToExternalDefinition(externalWSDLDefinition, internalMessage);
	}

	/**
	 * Copies a message into a definition under that definition's target namespace; for example,
	 * {urn:int}HdrMsg becomes {externalTNS}HdrMsg, with the parts added in their original order.
	 */
	private javax.wsdl.Message addMessageToExternalDefinition( Definition externalWSDLDefinition, javax.wsdl.Message internalMessage) throws Exception {
		javax.wsdl.Message externalMessage = externalWSDLDefinition.createMessage();
		// the namespace of the message is now changed to that of the external definition
		externalMessage.setQName(new QName(externalWSDLDefinition.getTargetNamespace(),internalMessage.getQName().getLocalPart()));
		externalMessage.setUndefined(internalMessage.isUndefined());
		// A null argument to getOrderedParts asks for all parts in their defined order.
		List internalMessageParts = internalMessage.getOrderedParts(null);
		if (internalMessageParts != null && !internalMessageParts.isEmpty()) {
			for (Object internalMessagePart: internalMessageParts) {
				externalMessage.addPart((javax.wsdl.Part)internalMessagePart);
			}
		}

		// The copy is added without checking whether the definition already holds a message with
		// that QName.
		externalWSDLDefinition.addMessage(externalMessage);
		QName externalMessageName = externalMessage.getQName();
		// A QName built with the two-argument constructor has an empty prefix, so when the
		// namespace is not yet declared it is declared as HDR, or HDR1, HDR2 and so on if HDR is
		// taken.
		addNamespace(externalMessageName.getPrefix(), externalMessageName
				.getNamespaceURI(), externalWSDLDefinition);
		return externalMessage;
	}

	/**
	 * This helper method adds an import of the internal WSDL to the external WSDL
	 * so that the headers and faults in the internal WSDL are available to the
	 * external WSDL.
	 * 
	 * @param internalWSDLDefinition
	 * @param externalWSDLDefinition
	 * @param internalImportLocationURI
	 * @param updatedExternalDefinitions
	 */
	private void addInternalDefinitionImportToExternalDefinition(
			Definition internalWSDLDefinition,
			Definition externalWSDLDefinition,
			String internalImportLocationURI,
			List<String> updatedExternalDefinitions) {
		// Repeat requests for the same document base URI return here, so each external document
		// gets at most one import.
		if (updatedExternalDefinitions.contains(externalWSDLDefinition.getDocumentBaseURI())) {
			return;
		}
		updatedExternalDefinitions.add(externalWSDLDefinition.getDocumentBaseURI());

		String internalDefinitionTargetNamespace = internalWSDLDefinition.getTargetNamespace();
		Import internalDefinitionImport = externalWSDLDefinition.createImport();
		// The import carries the internal definition object as well as its location URI.
		internalDefinitionImport.setDefinition(internalWSDLDefinition);
		internalDefinitionImport.setNamespaceURI(internalDefinitionTargetNamespace);
		internalDefinitionImport.setLocationURI(internalImportLocationURI);

		externalWSDLDefinition.addImport(internalDefinitionImport);

		// The internal definition's own prefix for its target namespace is reused when the
		// namespace is missing; with no prefix, addNamespace falls back to HDR.
		addNamespace(internalWSDLDefinition.getPrefix(internalDefinitionTargetNamespace), internalDefinitionTargetNamespace, externalWSDLDefinition);
	}

	/**
	 * Only the first service from the internal services map is used; every service in the external
	 * definitions is removed and this one takes their place.
	 */
	private static void updateServices(Definition internalWSDLDefinition, List<Definition> externalWSDLDefinitions, QName originalServiceName) {
		Map internalServicesMap = internalWSDLDefinition.getServices();
		if (internalServicesMap == null || internalServicesMap.isEmpty()) {
			// no services to process
			return;
		}

		// the external service name can be null; in that case the ports are
		// bound to the external bindings matching by local name
		javax.wsdl.Service internalService = (javax.wsdl.Service) internalServicesMap.values().iterator().next();
		Definition externalDefinitionWithService = null;
		// When the named external service is found, internal ports whose name matches an external
		// port take over that port's binding, so the new service points at the external bindings.
		if(originalServiceName != null)
		{
			externalDefinitionWithService =
               JavaxWSDLUtils.findContainingDefinition(originalServiceName,1,
                                                       externalWSDLDefinitions);
			if (externalDefinitionWithService != null) {
				javax.wsdl.Service externalService = 
						externalDefinitionWithService.getService(originalServiceName);		
				Map internalPortsMap = internalService.getPorts();
				if (internalPortsMap == null || internalPortsMap.isEmpty()) {
					// no ports to process
				} else {
					Set internalPortNames = internalPortsMap.keySet();
					for (Object internalPortName: internalPortNames) {
						javax.wsdl.Port internalPort = (javax.wsdl.Port)internalPortsMap.get(internalPortName);
						javax.wsdl.Port externalPort = externalService.getPort(internalPort.getName());
						if (externalPort != null) {
							internalPort.setBinding(externalPort.getBinding());
							
						}
					}
				}
			}
		}
		// remove all services from all external definitions.
		for (Definition externalDefinition : externalWSDLDefinitions) {
			// Services are cleared from every collected definition, including ones that never held
			// the named service.
			externalDefinition.getServices().clear();
		}

		// The internal service goes into the definition that held the named service.
		if (externalDefinitionWithService != null) {
			externalDefinitionWithService.addService(internalService);
		} else {
			// With no named service found, each internal port is rebound to whatever external
			// binding has the same local name.
			Map internalPortsMap = internalService.getPorts();
			if (internalPortsMap == null || internalPortsMap.isEmpty()) {
				// no ports to process
			} else {
				Set internalPortNames = internalPortsMap.keySet();
				for (Object internalPortName: internalPortNames) {
					javax.wsdl.Port internalPort = (javax.wsdl.Port)internalPortsMap.get(internalPortName);
					javax.wsdl.Binding externalBindingMatchingLocalName = 
                      JavaxWSDLUtils.findBindingByLocalName(internalPort.getBinding().getQName().getLocalPart(), externalWSDLDefinitions);
					internalPort.setBinding(externalBindingMatchingLocalName);
				}
			}
			// The first definition in the collected list receives the service.
			externalWSDLDefinitions.get(0).addService(internalService);
		}
	}
	
	/**
     * Cached instance of XSD prefix mappings
     */
    private static Values nsDecls = new Values(new Object[][] {

        { "soapjms" , Name.create("http://www.w3.org/2010/soapjms/") },
        { "wsdl",   Name.create("http://schemas.xmlsoap.org/wsdl/") },
        { "xsd",    Name.create("http://www.w3.org/2001/XMLSchema") },
        { "xml",    Name.create("http://www.w3.org/XML/1998/namespace") },
        { "xsi",    Name.create("http://www.w3.org/2001/XMLSchema-instance") },
    });

    /**
     * Returns a cached instance of XSD prefix mappings
     * 
     * @return Values XSD prefix mappings
     */
    private static Values getNSDecls() {
        // Every XqlQuery in this class uses these prefixes, so paths such as /wsdl:definitions and
        // /xsd:schema resolve against the standard WSDL and XML Schema namespaces.
        return nsDecls;
    }

    /**
     * Order matters: locations are renamed first, while each wrapper keeps its original absolute
     * URL; then references in every source are rewritten; then dirty documents are written back;
     * and finally the context URI is replaced.
     */
    public static void updateWSDLImports(NSWSDescriptor wsd) throws NoSuchAlgorithmException,IOException, WattException, NSException {
    	WSDLSourceWrapper[] wsdlSourceWrappers = updateLocationURIs(wsd);
    	// Returns when the descriptor has no external sources, leaving everything untouched.
    	if(wsdlSourceWrappers == null || wsdlSourceWrappers.length == 0) {
    		return;	    	
    	}

    	for(WSDLSourceWrapper wsdlSourceWrapper : wsdlSourceWrappers) {
    		// Each source's references are compared against the original absolute URLs of all
    		// wrappers, including its own.
    		convertRelativeURIs(wsdlSourceWrapper, wsdlSourceWrappers);
    		if(wsdlSourceWrapper.isDirty()) {
    			// Only rewritten documents are serialised back into the source bytes; sources that
    			// were not changed keep their original bytes.
    			StringBuffer sb = new StringBuffer();
    			wsdlSourceWrapper.wsdlDocument.appendGeneratedMarkup(sb);
    			wsdlSourceWrapper.wsdlSource.setSource(WSDUtil.convertWSDLStringToBytes(sb.toString()));
    		}
    	}

    	String serverPort = System.getProperty("watt.server.port");	

    	for(WSDLSourceWrapper wsdlSourceWrapper : wsdlSourceWrappers) {
    		WSDLSource wsdlSource = wsdlSourceWrapper.getWSDLSource();
    		wsdlSource.setContextURI("http://localhost:" + serverPort + "/");
    	}
    }

    /**
     * Pairs one source with its parsed document, its type (wsdl or xsd), the absolute URL it had
     * before renaming, and whether its document was rewritten.
     */
    public static class WSDLSourceWrapper {
    	private WSDLSource wsdlSource;
    	private Document wsdlDocument; 
    	private String type;
    	private String absURL;  // absolute URL of the source. Used for comparison for replacing relative imports that refer to this WSDL
    	private boolean dirty;

    	public WSDLSourceWrapper(WSDLSource wsdlSource) throws IOException, WattException {
    		this.wsdlSource = wsdlSource;

    		// A source with no bytes has no document and its type stays null.
    		if(wsdlSource.getSource() != null) {
    			wsdlDocument = new Document(new ByteArrayInputStream(wsdlSource.getSource()), null, null, false, true);
    			boolean isWSDLDoc = isWSDLDocument(wsdlDocument);
    			// Any document whose root matches /wsdl:definitions is treated as wsdl, and every
    			// other document as xsd.
    			type = isWSDLDoc ? "wsdl" : "xsd";
    		}
    		// Computed from the context and location at construction, before updateLocationURIs
    		// replaces the location, so references to the old address can still be matched.
    		absURL = getAbsURL(wsdlSource.getContextURI(), wsdlSource.getLocationURI());
    	}

    	public String getType() {
			return type;
		}
    	
    	/**
    	 * Re-derives the type from the given text; the wrapped document is not replaced.
    	 */
    	public void setType(String source) throws IOException, WattException{
    		Document document = new Document(source, null, null, false, true);
    		boolean isWSDLDoc = isWSDLDocument(document);
			type = isWSDLDoc ? "wsdl" : "xsd";
    	}
    	
    	public byte[] getSource() {
			return wsdlSource.getSource();
		}

		public WSDLSource getWSDLSource() {
            return wsdlSource;
        }

    	public boolean isDirty() {
            return dirty;
        }

        /**
         * Set by updateElements when an attribute is rewritten; updateWSDLImports reserialises
         * only sources with this flag set.
         */
        public void setDirty(boolean b) {
            dirty = b;
        }
    }

    private static String getAbsURL(String contextURI, String locationURI) throws MalformedURLException {
        // Resolves the location against the context URI; a value that cannot be parsed raises
        // MalformedURLException.
        URL url = URIParser.getURL(contextURI, locationURI);
        return url.toString();
    }

    private static void convertRelativeURIs(WSDLSourceWrapper wsdlSourceWrapper, WSDLSourceWrapper[] wsdlSourceWrappers) throws WattException, NoSuchAlgorithmException,MalformedURLException {
        XqlQuery xqlquery = null;
        // WSDL documents have their wsdl:import/include location attributes rewritten, as well as
        // the schemaLocation attributes inside embedded schemas; XSD documents have only their
        // root schema's references rewritten.
        if("wsdl".equals(wsdlSourceWrapper.getType())) {
            xqlquery = new XqlQuery("/wsdl:definitions", getNSDecls());
            updateWSDLLocation(wsdlSourceWrapper, xqlquery, wsdlSourceWrappers);
            xqlquery = new XqlQuery("/wsdl:definitions/wsdl:types/xsd:schema", getNSDecls());
            updateSchemaLocation(wsdlSourceWrapper, xqlquery, wsdlSourceWrappers);
        } else {
            xqlquery = new XqlQuery("/xsd:schema", getNSDecls());
            updateSchemaLocation(wsdlSourceWrapper, xqlquery, wsdlSourceWrappers);
        }
    }

    private static WSDLSourceWrapper getWSDLSourceWrapper(WSDLSourceWrapper[] wsdlSourceWrappers, String absURI) {
        for(WSDLSourceWrapper wsdlSourceWrapper : wsdlSourceWrappers) {
        	// Exact string comparison; the first wrapper with an equal URL wins, and null means
        	// the reference points outside the stored sources.
        	if(wsdlSourceWrapper.absURL.equals(absURI)) {
        		return wsdlSourceWrapper;
        	}
        }
        return null;
    }

    private static void updateWSDLLocation(WSDLSourceWrapper wsdlSourceWrapper,XqlQuery xqlquery, WSDLSourceWrapper[] wsdlSourceWrappers) throws WattException, NoSuchAlgorithmException,MalformedURLException {
    	Node[] wsdlNodes = xqlquery.getNodeArray(wsdlSourceWrapper.wsdlDocument);
    	if(wsdlNodes != null) {
    		for(Node wsdlNode: wsdlNodes) {
    			// These paths are evaluated relative to each definitions node, so only its direct
    			// import and include children are examined.
    			updateElements(wsdlSourceWrapper,new String[] {
    					"/wsdl:import",
    					"/wsdl:include",
    			}, "location", wsdlNode, wsdlSourceWrappers);
    		}
    	}
    }

    private static void updateSchemaLocation(WSDLSourceWrapper wsdlSourceWrapper,XqlQuery xqlquery, WSDLSourceWrapper[] wsdlSourceWrappers) throws WattException, NoSuchAlgorithmException,MalformedURLException {
    	Node[] schemaNodes = xqlquery.getNodeArray(wsdlSourceWrapper.wsdlDocument);
    	if(schemaNodes != null) {
    		for(Node schemaNode: schemaNodes) {
    			// All three kinds of schema reference carry their target in the schemaLocation
    			// attribute.
    			updateElements(wsdlSourceWrapper,new String[] {
    					"/xsd:import",
    					"/xsd:include",
    					"/xsd:redefine",
    			}, "schemaLocation", schemaNode, wsdlSourceWrappers);
    		}
    	}
    }

    private static boolean isWSDLDocument(Document wsdlDoc) throws WattException {
        // Used to decide a source's type from its root element alone.
        XqlQuery xqlquery = new XqlQuery("/wsdl:definitions", getNSDecls());
        return xqlquery.getNode(wsdlDoc) != null;
    }

    /**
     * For each element path, the matching nodes' attribute is resolved against the parent's
     * original URL and replaced with the new location of the source it points to.
     */
    private static void updateElements(WSDLSourceWrapper parentSourceWrapper, String[] elementNames, String attributeName, Node schemaNode, WSDLSourceWrapper[] wsdlSourceWrappers) throws WattException, NoSuchAlgorithmException, MalformedURLException {
    	Node[] nodes = null;
    	for(String elementName: elementNames) {
    		XqlQuery xqlquery = new XqlQuery(elementName, getNSDecls());
    		nodes = xqlquery.getNodeArray(schemaNode);

    		// Nodes without attributes or without the named attribute are skipped.
    		for (int i = 0; nodes != null && i < nodes.length; i++) {
	    		AttributeNamedNodeMap attributes = (AttributeNamedNodeMap) (nodes[i]).getAttributes();
	    		if (attributes == null) {
	    			continue;
	    		}
	    		Attribute attr = (Attribute) attributes.getNamedItem(attributeName);
	    		if (attr == null) {
	    			continue;
	    		}
	    		String schemaLoc = attr.getNodeValue();
	    		if (schemaLoc != null) {
	    			// The parent's original absolute URL is used as the base, so relative
	    			// references resolve as they did before any renaming.
	    			String absURL = getAbsURL(parentSourceWrapper.absURL, schemaLoc);
	    			WSDLSourceWrapper importSourceWrapper = getWSDLSourceWrapper(wsdlSourceWrappers, absURL);
	
	    			// References that match no stored source are left as written, and the parent
	    			// is marked dirty only when something changed.
	    			if(importSourceWrapper != null) {
	    				attr.setNodeValue(importSourceWrapper.wsdlSource.getLocationURI());
	    				parentSourceWrapper.setDirty(true);
	    			}
	    		}
	    	}
    	}
    }

    private static WSDLSourceWrapper[] updateLocationURIs(NSWSDescriptor desc) throws WattException, IOException {
    	WSDLSource[] wsdlSources = desc.getExternalWSDLSources();
    	if(wsdlSources == null) {
    		return null;	    	
    	}

		int wsdlCount = 0;
		int xsdCount = 0;
		
	    // Colons in the name become dots; for example, a name printing as pkg.folder:myWS gives
	    // pkg.folder.myWS.
	    String serviceName = desc.getNSName().toString().replace(':', '.');
    	WSDLSourceWrapper[] wsdlSourceWrappers = new WSDLSourceWrapper[wsdlSources.length];
    	for(int i = 0; i < wsdlSources.length; i++) {
	    	// The wrapper is created before the location is replaced, so its absolute URL reflects
	    	// the original location.
	    	wsdlSourceWrappers[i] = new WSDLSourceWrapper(wsdlSources[i]);
	    	String fileName = null;
	    	String importType = wsdlSourceWrappers[i].getType();
	    	// WSDL and XSD sources are numbered separately in array order; for example, the
	    	// sources wsdl, xsd, wsdl get wsdl0, xsd0 and wsdl1.
	    	if("wsdl".equals(importType)) {
	    		fileName = importType + wsdlCount;
	    		wsdlCount++;
	    	} else { 
	    		fileName = importType + xsdCount;
         		xsdCount++;
	    	}
	    	// For example, the first WSDL source gets pkg.folder.myWS?wsdl=wsdl0, which
	    	// updateElements later writes into references that point at it.
	    	wsdlSources[i].setLocationURI(serviceName + "?" + importType + "=" + fileName);
    	}
    	return wsdlSourceWrappers;
    }
}
