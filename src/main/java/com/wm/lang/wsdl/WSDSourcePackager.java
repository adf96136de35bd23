/*
 * Loads a WSDL document and everything it imports, includes or redefines, and records each loaded
 * document in a nested IData tree. Each node holds "url" and "source" strings, followed by child
 * nodes under "import-wsd", "type-xsd", "include-xsd", "import-xsd" or "redefine-xsd" in document
 * order. The private build recursion and buildTypes share one HashSet of visited URLs, so a
 * location reached through a deduplicating composition is fetched only once per public build call.
 * getXSDArray later flattens a built tree into XSDSource objects by parsing each stored schema
 * source, then swaps SOAP encoding and WSDL namespace entries for embedded schemas. makeItSimple
 * and writeToStream give flat and printable views of the same tree, so a build call comes first.
 */
package com.wm.lang.wsdl;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSException;
import com.wm.lang.schema.util.HashSet;
import com.wm.lang.schema.xsd.XSDSource;
import com.wm.lang.schema.xsd.XSDSourceBuilder;
import com.wm.lang.wsdl.resources.WSDMessageBundle;
import com.wm.lang.xml.Document;
import com.wm.lang.xml.ElementNode;
import com.wm.lang.xml.NamespaceDecl;
import com.wm.lang.xml.Node;
import com.wm.lang.xml.WMDocumentException;
import com.wm.util.Name;
import com.wm.util.QName;
import com.wm.util.Streams;
import com.wm.util.StringMatcher;
import com.wm.util.URIParser;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.w3c.dom.NamedNodeMap;

/**
 * wsdl source packager
 *
 */

public class WSDSourcePackager implements WSDLKeys{

    static final boolean debug = false;
    // core delimiters
    private static final Name SCHEMA = Name.create("schema");

    /**
     * Local names shared by the WSDL and schema qualified names below; IMPORT is also the fixed
     * local name lookahead pairs with a root namespace.
     */
    private static final Name IMPORT = Name.create("import");
    private static final Name INCLUDE = Name.create("include");
    private static final Name REDEFINE = Name.create("redefine");
    private static final Name TYPE = Name.create("types");

    /**
     * The WSDL 1.1 namespace; a top-level document must have definitions as its root, and import
     * and types are the definitions children that drive composition.
     */
    private static final Name WSDL_NAMESPACE = Name.create("http://schemas.xmlsoap.org/wsdl/");
    private static final QName WSDL_DEFINITIONS = QName.create(WSDL_NAMESPACE, Name.create("definitions"));
    private static final QName WSDL_IMPORT = QName.create(WSDL_NAMESPACE, IMPORT);
    private static final QName WSDL_TYPE = QName.create(WSDL_NAMESPACE, TYPE);

    /**
     * The 2001 XML Schema namespace; each schema construct is also declared for the 2000/10
     * namespace below, so schemas written against either namespace are recognized and followed.
     */
    private static final Name SCHEMA_10_NAMESPACE = Name.create("http://www.w3.org/2001/XMLSchema");
    private static final QName SCHEMA_10 = QName.create(SCHEMA_10_NAMESPACE, SCHEMA);
    private static final QName SCHEMA_10_IMPORT = QName.create(SCHEMA_10_NAMESPACE, IMPORT);
    private static final QName SCHEMA_10_INCLUDE = QName.create(SCHEMA_10_NAMESPACE, INCLUDE);
    private static final QName SCHEMA_10_REDEFINE = QName.create(SCHEMA_10_NAMESPACE, REDEFINE);

    private static final Name SCHEMA_CR_NAMESPACE = Name.create("http://www.w3.org/2000/10/XMLSchema");
    private static final QName SCHEMA_CR = QName.create(SCHEMA_CR_NAMESPACE, SCHEMA);
    private static final QName SCHEMA_CR_IMPORT = QName.create(SCHEMA_CR_NAMESPACE, IMPORT);
    private static final QName SCHEMA_CR_INCLUDE = QName.create(SCHEMA_CR_NAMESPACE, INCLUDE);
    private static final QName SCHEMA_CR_REDEFINE = QName.create(SCHEMA_CR_NAMESPACE, REDEFINE);

    /**
     * Attributes that carry the referenced location: schemaLocation on schema include, import and
     * redefine, and location on wsdl:import and on a wsdl:import whose target turns out to be a
     * schema.
     */
    private static final Name SCHEMA_LOCATION = Name.create("schemaLocation");
    private static final Name LOCATION = Name.create("location");
    private static final Name XMLNS_PREFIX = Name.create("xmlns");



    // indices into composition types
    private static final int iWSDL_IMPORT = 0;
    /**
     * Each index equals the position of its QName in COMPOSITION_TYPES, because
     * computeCompositionType returns the array position; reordering either list without the other
     * changes which switch case in build or buildTypes runs.
     */
    private static final int iWSDL_TYPE = 1;
    private static final int iSCHEMA_10_INCLUDE = 2;
    private static final int iSCHEMA_CR_INCLUDE = 3;
    private static final int iSCHEMA_10_IMPORT = 4;
    private static final int iSCHEMA_CR_IMPORT = 5;
    private static final int iSCHEMA_10_REDEFINE = 6;
    private static final int iSCHEMA_CR_REDEFINE = 7;

    /**
     * Matched by position in computeCompositionType; any element name not listed yields -1 and is
     * not followed as a composition.
     */
    private static final QName[] COMPOSITION_TYPES = {
            WSDL_IMPORT,
            WSDL_TYPE,
            SCHEMA_10_INCLUDE,
            SCHEMA_CR_INCLUDE,
            SCHEMA_10_IMPORT,
            SCHEMA_CR_IMPORT,
            SCHEMA_10_REDEFINE,
            SCHEMA_CR_REDEFINE
    };


    /**
     * URLs matching any of these three patterns are never fetched: build stores only their "url",
     * lookahead returns -1 for them, and addBuiltinXSDSources drops XSDSources whose URL matches
     * and supplies embedded schemas instead.
     */
    private static final StringMatcher SM_RELATIVE_ENCODING = new StringMatcher("*/soap-encoding.xsd", true);
    private static final StringMatcher SM_SOAP_ENCODING = new StringMatcher("http://schemas.xmlsoap.org/soap/encoding/",
            true);
    private static final StringMatcher SM_WSDL = new StringMatcher("http://schemas.xmlsoap.org/wsdl/", true);


	
	//Methods

    /**
     * Utility to convert a wsdl source into pipeline compatible documents
     *
     */
    public static final IData build(String url) throws IOException, WMDocumentException, WSDException {
        // With a null resolver, getInputBytes reads each URL through Document.getHostServices().
        return WSDSourcePackager.build(url, null);
    }
    
    /**
     * Starts the recursion with a fresh visited set and an empty root map; the URL serves as both
     * base and location, and isTop is true, so the root must be wsdl:definitions or a WSDException
     * is thrown.
     */
    public static final IData build(String url, ISImportsResolver importsResolver) throws IOException, WMDocumentException, WSDException {
        HashSet urls = new HashSet();
        IData wsd = IDataFactory.create();
        // The three declared exception types pass through unchanged; any other Throwable,
        // including runtime errors, is printed and rewrapped as a WSDException carrying its
        // toString text.
        try {
            build(url, url, urls, wsd, true, importsResolver);
        } catch (IOException ioe) {
            throw ioe;
        } catch (WMDocumentException wmde) {
            throw wmde;
        } catch (WSDException wsde) {
            throw wsde;

        } catch (Throwable t) {
            t.printStackTrace();
            throw new WSDException(t.toString());
        }
        return wsd;
    }
	/**
		 * Utility to convert a wsdl source into pipeline compatible documents
		 *
		 */
		public static final IData build(Document doc) throws IOException, WMDocumentException, WSDException {
	    	// Neither a base URL nor a resolver is given, so the root's "url" entry is null and
	    	// nothing is added to the visited set for the root document itself.
	    	return WSDSourcePackager.build(doc,null,null);
		}

		/**
		 * The base locates relative import and include paths found in the already parsed document.
		 */
		public static final IData build(Document doc, String base) throws IOException, WMDocumentException, WSDException {
		    return WSDSourcePackager.build(doc,base,null);
		}

		/**
		 * Builds the wsd recursively from an already loaded document.
		 */
	    public static IData build(Document doc, String baseURL, ISImportsResolver importsResolver) throws IOException,
	            WMDocumentException, WSDException {
		   // Same flow as the URL variant, except that the supplied document is used as the root
		   // instead of being fetched; baseURL doubles as the recorded "url" and as the base for
		   // resolving relative locations.
		   HashSet urls = new HashSet();
		   IData wsd = IDataFactory.create();
		   try {
		   	build(baseURL, baseURL, urls, wsd, true, doc, importsResolver);
		   }  catch (IOException ioe) {
		   		  throw ioe;
		   }  catch (WMDocumentException wmde) {
		   		 throw wmde;
		   }  catch (WSDException wsde) {
		   		 throw wsde;
		   }  catch (Throwable t) {
		   		 t.printStackTrace();
		   		 throw new WSDException(t.toString());
		   }
		   return wsd;
		}

	/**
	 * Utility to extract a list of XML schema's from wsd
	 *
	 */
    public static final IData[] getXSDArray(IData wsd) throws WSDException {
        // Equivalent to passing a null resolver, which XSDSourceBuilder receives for each parse.
        return WSDSourcePackager.getXSDArray(wsd, null);
    }

    /**
     * Builds the schema list for one wsd level: nested "import-wsd" maps are handled by recursive
     * calls, and each other non-string child is parsed by recursiveGetXSD. The usage-based dedupe
     * set is local to each call, and the embedded SOAP encoding schema is always appended at the
     * end.
     */
    public static final IData[] getXSDArray(IData wsd, ISImportsResolver importsResolver) throws WSDException {
        Vector list = new Vector();
        HashSet urls = new HashSet();
        // Shared with XSDSourceBuilder on every recursiveGetXSD call of this level.
        HashSet xsdurls = new HashSet();
        IDataCursor idc = wsd.getCursor();
        String key = null;
        IData value = null;

        // Stays false in every path shown, so recursiveGetXSD always drops XSDSources whose usage
        // was already collected at this level.
        boolean allowDup = false;
        
        // First pass: gathers the targetNamespace recorded by buildTypes for each inline
        // "type-xsd" schema, so every schema parse at this level receives the namespaces of all
        // the inline schemas.
        List<String> targetNamespaceList = new ArrayList<String>();
        while(idc.next ("type-xsd")) {
        	value = (IData) idc.getValue();
        	IDataCursor valueCursor = value.getCursor();
        	String targetNamespace = IDataUtil.getString (valueCursor, "targetNamespace");
        	if(targetNamespace != null)	targetNamespaceList.add (targetNamespace);
        }

        // A new cursor is needed because the first pass left the previous one at its end.
        idc = wsd.getCursor();
        while (idc.next()) {
        	key = idc.getKey();
        	//Transfer XSDArray from imported resources
	        if (key.equals("import-wsd")) {
	        	value = (IData) idc.getValue();
	            IData[] xsdArrayFromImport = getXSDArray(value, importsResolver);
	            for(IData xsdSource : xsdArrayFromImport) {
		         	// The cast holds because getXSDArray always returns an XSDSource[] built from
		         	// its list.
		         	if (!urls.contains(((XSDSource) xsdSource).getUsage())) {
	                    list.add(xsdSource);
	                    urls.add(((XSDSource) xsdSource).getUsage());
	                 }
	               
	            }
	        } else {
	        	// These strings describe the WSDL document itself, not a schema, so they are not
	        	// parsed as XSD.
	        	if (key.equals("url") || key.equals("source")) {
		            // url and source entries are skipped
		        } else {
		        	value = (IData) idc.getValue();
		        	// Every remaining key, such as "type-xsd", "include-xsd", "import-xsd" or
		        	// "redefine-xsd", is treated as an IData map holding a "url" and "source"
		        	// pair.
		        	if (key.equals("type-xsd")) allowDup = false;
			        list = recursiveGetXSD(value, list, urls, allowDup, xsdurls, importsResolver, targetNamespaceList);
		        }
            }
        }
        // Runs after all children are collected, so the namespace filtering also removes encoding
        // and WSDL entries that came from nested imports before fresh ones are appended.
        addBuiltinXSDSources(list);
        // Typed as XSDSource[] so callers, including the recursive call above, can cast elements
        // to XSDSource.
        IData[] xsdArray =  new XSDSource[list.size()];
        list.copyInto(xsdArray);

        return xsdArray;

    }

    /**
     * Scans from the end so each removal only shifts elements already visited; for a list of size
     * 3, removing index 2 leaves indices 0 and 1 still to check in place. Removed entries are then
     * replaced by embedded schemas appended at the tail.
     */
    private static void addBuiltinXSDSources(Vector list) {
        // checking for embedded soap-encoding schemas in this case
        boolean wsdFound = false;
        boolean soapFound = false;
        for (int i = list.size() - 1; i >= 0; i--) {
            XSDSource xsdS = (XSDSource) list.elementAt(i);
            String namespace = xsdS.getTargetNamespace();
            String url = xsdS.getURL();
            // An entry with no namespace, no URL and no source carries nothing usable and is
            // dropped.
            if (namespace == null && url == null && xsdS.getSource() == null) {
                // just remove - can do better
                list.removeElementAt(i);
            } else if ((namespace != null && "http://schemas.xmlsoap.org/soap/encoding/".equals(namespace)) || (url != null && "http://schemas.xmlsoap.org/soap/encoding/".equals(url))) {
                // Any parsed SOAP encoding schema is discarded, since the embedded one below
                // always takes its place.
                list.removeElementAt(i);
                soapFound = true;
            } else if ((namespace != null && "http://schemas.xmlsoap.org/wsdl/".equals(namespace)) || (url != null && "http://schemas.xmlsoap.org/wsdl/".equals(url))) {
                // A parsed WSDL namespace schema is discarded, and the flag makes the embedded
                // WSDL schema get appended instead.
                list.removeElementAt(i);
                wsdFound = true;
            } else if (url != null && (SM_RELATIVE_ENCODING.match(url) || SM_SOAP_ENCODING.match(url) || SM_WSDL.match(url))) {
                // Entries that match the well-known URL patterns but not the exact namespace
                // strings above are dropped without setting either flag.
                list.removeElementAt(i);
            }
        }

        // The SOAP encoding schema is appended on every call, whatever the scan above found; its
        // text uses the older XML Schema namespace and element forms.
        XSDSource xsdEncoding = XSDSource.create("<?xml version='1.0'?>"
                + "<!-- XML Schema for SOAP v 1.1 Encoding -->" + "<schema xmlns='http://www.w3.org/1999/XMLSchema'"
                + "        xmlns:wmns1='http://schemas.xmlsoap.org/soap/encoding/'"
                + "        targetNamespace='http://schemas.xmlsoap.org/soap/encoding/'>"

                + " <attribute name='root' use='default' value='0'>" + "    <simpleType base='boolean'>"
                + "      <pattern value='0|1'/>" + "    </simpleType>" + " </attribute>"

                + "  <attributeGroup name='commonAttributes'>" + "    <attribute name='id' type='ID'/>"
                + "    <attribute name='href' type='uriReference'/>" + "    <anyAttribute namespace='##other'/>"
                + "  </attributeGroup>"

                + "  <simpleType name='arrayCoordinate' base='string'/>"

                + "  <attribute name='arrayType' type='string'/>"
                + "  <attribute name='offset' type='wmns1:arrayCoordinate'/>" + "  <attributeGroup name='arrayAttributes'>"
                + "    <attribute ref='wmns1:arrayType' use='required'/>" + "    <attribute ref='wmns1:offset'/>"
                + "  </attributeGroup>"

                + "  <attribute name='position' type='wmns1:arrayCoordinate'/>"

                + "  <attributeGroup name='arrayMemberAttributes'>" + "    <attribute ref='wmns1:position'/>"
                + "  </attributeGroup>"

                + "  <element name='Array' type='wmns1:Array'/>" + "  <group name='Array'>"
                + "    <any minOccurs='0' maxOccurs='*'/>" + "  </group>" + "  <complexType name='Array' content='elementOnly'>"
                + "    <group ref='wmns1:Array' minOccurs='0' maxOccurs='1'/>"
                + "    <attributeGroup ref='wmns1:arrayAttributes'/>" + "    <attributeGroup ref='wmns1:commonAttributes'/>"
                + "  </complexType> "

                + "  <element name='Struct' type='wmns1:Struct'/>" + "  <group name='Struct'>"
                + "      <any minOccurs='0' maxOccurs='*'/>" + "  </group>"
                + "  <complexType name='Struct'>"
                + "    <group ref='wmns1:Struct' minOccurs='0' maxOccurs='1'/>"
                + "    <attributeGroup ref='wmns1:commonAttributes'/>" + "  </complexType>"

                + "  <simpleType name='base64' base='binary'>"
                + "    <encoding value='base64'/>" + "  </simpleType>"

                + "  <element name='string' type='wmns1:string'/>"
                + "  <complexType name='string' base='string' content='textOnly'>"
                + "    <attributeGroup ref='wmns1:commonAttributes'/>" + "  </complexType>"

                + "  <element name='boolean' type='wmns1:boolean'/>"
                + "  <complexType name='boolean' base='boolean' content='textOnly'>"
                + "    <attributeGroup ref='wmns1:commonAttributes'/>" + "  </complexType>"

                + "  <element name='float' type='wmns1:float'/>"
                + "  <complexType name='float' base='float' content='textOnly'>"
                + "    <attributeGroup ref='wmns1:commonAttributes'/>" + "  </complexType>"

                + "  <element name='double' type='wmns1:double'/>"
                + "  <complexType name='double' base='double' content='textOnly'>"
                + "    <attributeGroup ref='wmns1:commonAttributes'/>" + "  </complexType>"

                + "  <element name='decimal' type='wmns1:decimal'/>"
                + "  <complexType name='decimal' base='decimal' content='textOnly'>"
                + "    <attributeGroup ref='wmns1:commonAttributes'/>" + "  </complexType>"

                + "  <element name='timeDuration' type='wmns1:timeDuration'/>"
                + "  <complexType name='timeDuration' base='timeDuration' content='textOnly'>"
                + "    <attributeGroup ref='wmns1:commonAttributes'/>" + "  </complexType>"

                + "  <element name='recurringDuration' type='wmns1:recurringDuration'/>"
                + "  <complexType name='recurringDuration' base='recurringDuration' content='textOnly'>"
                + "    <attributeGroup ref='wmns1:commonAttributes'/>" + "  </complexType>"

                + "  <element name='binary' type='wmns1:binary'/>"
                + "  <complexType name='binary' base='binary' content='textOnly'>"
                + "    <attributeGroup ref='wmns1:commonAttributes'/>" + "  </complexType>"

                + "  <element name='uriReference' type='wmns1:uriReference'/>"
                + "  <complexType name='uriReference' base='uriReference' content='textOnly'>"
                + "    <attributeGroup ref='wmns1:commonAttributes'/>" + "  </complexType>"

                + "  <element name='ID' type='wmns1:ID'/>" + "  <complexType name='ID' base='ID' content='textOnly'>"
                + "    <attributeGroup ref='wmns1:commonAttributes'/>" + "  </complexType>"

                + "  <element name='IDREF' type='wmns1:IDREF'/>"
                + "  <complexType name='IDREF' base='IDREF' content='textOnly'>"
                + "    <attributeGroup ref='wmns1:commonAttributes'/>" + "  </complexType>"

                + "  <element name='ENTITY' type='wmns1:ENTITY'/>"
                + "  <complexType name='ENTITY' base='ENTITY' content='textOnly'>"
                + "    <attributeGroup ref='wmns1:commonAttributes'/>" + "  </complexType>"

                + "  <element name='NOTATION' type='wmns1:NOTATION'/>"
                + "  <complexType name='NOTATION' base='NOTATION' content='textOnly'>"
                + "    <attributeGroup ref='wmns1:commonAttributes'/>" + "  </complexType>"

                + "  <element name='QName' type='wmns1:QName'/>"
                + "  <complexType name='QName' base='QName' content='textOnly'>"
                + "    <attributeGroup ref='wmns1:commonAttributes'/>" + "  </complexType>"

                + "  <element name='language' type='wmns1:language'/>"
                + "  <complexType name='language' base='language' content='textOnly'>"
                + "    <attributeGroup ref='wmns1:commonAttributes'/>" + "  </complexType>"

                + "  <element name='IDREFS' type='wmns1:IDREFS'/>"
                + "  <complexType name='IDREFS' base='IDREFS' content='textOnly'>"
                + "    <attributeGroup ref='wmns1:commonAttributes'/>" + "  </complexType>"

                + "  <element name='ENTITIES' type='wmns1:ENTITIES'/>"
                + "  <complexType name='ENTITIES' base='ENTITIES' content='textOnly'>"
                + "    <attributeGroup ref='wmns1:commonAttributes'/>" + "  </complexType>"

                + "  <element name='NMTOKEN' type='wmns1:NMTOKEN'/>"
                + "  <complexType name='NMTOKEN' base='NMTOKEN' content='textOnly'>"
                + "    <attributeGroup ref='wmns1:commonAttributes'/>" + "  </complexType>"

                + "  <element name='NMTOKENS' type='wmns1:NMTOKENS'/>"
                + "  <complexType name='NMTOKENS' base='NMTOKENS' content='textOnly'>"
                + "    <attributeGroup ref='wmns1:commonAttributes'/>" + "  </complexType>"

                + "  <element name='Name' type='wmns1:Name'/>"
                + "  <complexType name='Name' base='Name' content='textOnly'>"
                + "    <attributeGroup ref='wmns1:commonAttributes'/>" + "  </complexType>"

                + "  <element name='NCName' type='wmns1:NCName'/>"
                + "  <complexType name='NCName' base='NCName' content='textOnly'>"
                + "    <attributeGroup ref='wmns1:commonAttributes'/>" + "  </complexType>"

                + "  <element name='integer' type='wmns1:integer'/>"
                + "  <complexType name='integer' base='integer' content='textOnly'>"
                + "    <attributeGroup ref='wmns1:commonAttributes'/>" + "  </complexType>"

                + "  <element name='nonPositiveInteger' type='wmns1:nonPositiveInteger'/>"
                + "  <complexType name='nonPositiveInteger' base='nonPositiveInteger' content='textOnly'>"
                + "    <attributeGroup ref='wmns1:commonAttributes'/>" + "  </complexType>"

                + "  <element name='negativeInteger' type='wmns1:negativeInteger'/>"
                + "  <complexType name='negativeInteger' base='negativeInteger' content='textOnly'>"
                + "    <attributeGroup ref='wmns1:commonAttributes'/>" + "  </complexType>"

                + "  <element name='long' type='wmns1:long'/>"
                + "  <complexType name='long' base='long' content='textOnly'>"
                + "    <attributeGroup ref='wmns1:commonAttributes'/>" + "  </complexType>"

                + "  <element name='int' type='wmns1:int'/>"
                + "  <complexType name='int' base='int' content='textOnly'>"
                + "    <attributeGroup ref='wmns1:commonAttributes'/>" + "  </complexType>"

                + "  <element name='short' type='wmns1:short'/>"
                + "  <complexType name='short' base='short' content='textOnly'>"
                + "    <attributeGroup ref='wmns1:commonAttributes'/>" + "  </complexType>"

                + "  <element name='byte' type='wmns1:byte'/>"
                + "  <complexType name='byte' base='byte' content='textOnly'>"
                + "    <attributeGroup ref='wmns1:commonAttributes'/>" + "  </complexType>"

                + "  <element name='nonNegativeInteger' type='wmns1:nonNegativeInteger'/>"
                + "  <complexType name='nonNegativeInteger' base='nonNegativeInteger' content='textOnly'>"
                + "    <attributeGroup ref='wmns1:commonAttributes'/>" + "  </complexType>"

                + "  <element name='unsignedLong' type='wmns1:unsignedLong'/>"
                + "  <complexType name='unsignedLong' base='unsignedLong' content='textOnly'>"
                + "    <attributeGroup ref='wmns1:commonAttributes'/>" + "  </complexType>"

                + "  <element name='unsignedInt' type='wmns1:unsignedInt'/>"
                + "  <complexType name='unsignedInt' base='unsignedInt' content='textOnly'>"
                + "    <attributeGroup ref='wmns1:commonAttributes'/>" + "  </complexType>"

                + "  <element name='unsignedShort' type='wmns1:unsignedShort'/>"
                + "  <complexType name='unsignedShort' base='unsignedShort' content='textOnly'>"
                + "    <attributeGroup ref='wmns1:commonAttributes'/>" + "  </complexType>"

                + "  <element name='unsignedByte' type='wmns1:unsignedByte'/>"
                + "  <complexType name='unsignedByte' base='unsignedByte' content='textOnly'>"
                + "    <attributeGroup ref='wmns1:commonAttributes'/>" + "  </complexType>"

                + "  <element name='positiveInteger' type='wmns1:positiveInteger'/>"
                + "  <complexType name='positiveInteger' base='positiveInteger' content='textOnly'>"
                + "    <attributeGroup ref='wmns1:commonAttributes'/>" + "  </complexType>"

                + "  <element name='timeInstant' type='wmns1:timeInstant'/>"
                + "  <complexType name='timeInstant' base='timeInstant' content='textOnly'>"
                + "    <attributeGroup ref='wmns1:commonAttributes'/>" + "  </complexType>"

                + "  <element name='time' type='wmns1:time'/>"
                + "  <complexType name='time' base='time' content='textOnly'>"
                + "    <attributeGroup ref='wmns1:commonAttributes'/>" + "  </complexType>"

                + "  <element name='timePeriod' type='wmns1:timePeriod'/>"
                + "  <complexType name='timePeriod' base='timePeriod' content='textOnly'>"
                + "    <attributeGroup ref='wmns1:commonAttributes'/>" + "  </complexType>"

                + "  <element name='date' type='wmns1:date'/>"
                + "  <complexType name='date' base='date' content='textOnly'>"
                + "    <attributeGroup ref='wmns1:commonAttributes'/>" + "  </complexType>"

                + "  <element name='month' type='wmns1:month'/>"
                + "  <complexType name='month' base='month' content='textOnly'>"
                + "    <attributeGroup ref='wmns1:commonAttributes'/>" + "  </complexType>"

                + "  <element name='year' type='wmns1:year'/>"
                + "  <complexType name='year' base='year' content='textOnly'>"
                + "    <attributeGroup ref='wmns1:commonAttributes'/>" + "  </complexType>"

                + "  <element name='century' type='wmns1:century'/>"
                + "  <complexType name='century' base='century' content='textOnly'>"
                + "    <attributeGroup ref='wmns1:commonAttributes'/>" + "  </complexType>"

                + "  <element name='recurringDate' type='wmns1:recurringDate'/>"
                + "  <complexType name='recurringDate' base='recurringDate' content='textOnly'>"
                + "    <attributeGroup ref='wmns1:commonAttributes'/>" + "  </complexType>"

                + "  <element name='recurringDay' type='wmns1:recurringDay'/>"
                + "  <complexType name='recurringDay' base='recurringDay' content='textOnly'>"
                + "    <attributeGroup ref='wmns1:commonAttributes'/>" + "  </complexType>"

                + "  <element name='ur-type'/>" + "  <complexType name='ur-type'/>"

                + "</schema>", 1, "http://schemas.xmlsoap.org/soap/encoding/");

        // Namespace and usage both equal the encoding namespace, so when nested getXSDArray
        // results are merged, the usage check in the caller keeps only the first copy, and the
        // caller's own filter then replaces it with a fresh one.
        xsdEncoding.setNamespace("http://schemas.xmlsoap.org/soap/encoding/");
        xsdEncoding.setUsage("http://schemas.xmlsoap.org/soap/encoding/");
        list.addElement(xsdEncoding);
       
        // Only added when an entry for the WSDL namespace was removed above, so WSDL documents
        // that do not reference that namespace as a schema get no WSDL schema.
        if (wsdFound) {
            XSDSource wsdEncoding = XSDSource
                    .create("<?xml version=\"1.0\" encoding=\"UTF-8\" ?><schema xmlns=\"http://www.w3.org/2001/XMLSchema\"" +
	                        " xmlns:wsdl=\"http://schemas.xmlsoap.org/wsdl/\"" +
	                        " targetNamespace=\"http://schemas.xmlsoap.org/wsdl/\"" +
	                        " elementFormDefault=\"qualified\">" +
	
	                        "<complexType mixed = \"true\" name = \"tDocumentation\">" +
	                           "<sequence>" +
	                              "<any minOccurs=\"0\" maxOccurs=\"unbounded\" processContents=\"lax\"/>" +
	                           "</sequence>" +
	                       "</complexType>" +
	
	                      "<complexType name = \"tDocumented\">" +
	                        "<annotation>" + 
	                           "<documentation>This type is extended by  component types to allow them to be documented " + 
	                           "</documentation>" +
	                        "</annotation>" +
	                        "<sequence>" +
	                           "<element name = \"documentation\" type = \"wsdl:tDocumentation\" minOccurs=\"0\"/>" + 
	                        "</sequence>" +
	                     "</complexType>" +
	
	                   "<complexType name=\"tExtensibleAttributesDocumented\" abstract=\"true\">" +
	                      "<complexContent>" +
	                         "<extension base = \"wsdl:tDocumented\">" +
	                            "<annotation>" +
	                               "<documentation>This type is extended by  component types to allow attributes from other namespaces to be added.</documentation>" +
	                            "</annotation>" +
	                            "<anyAttribute namespace=\"##other\"/>" +
	                         "</extension>" +
	                      "</complexContent>" +
	                   "</complexType>" +
	
	                   "<complexType name=\"tExtensibleDocumented\" abstract=\"true\">" +
	                     "<complexContent>" +
	                        "<extension base = \"wsdl:tDocumented\">" +
	                           "<annotation>" +
	                              "<documentation>This type is extended by  component types" +
	                              "to allow attributes from other namespaces to be added.</documentation>" +
	                           "</annotation>" +
	                           "<sequence>" +
	                              "<any namespace=\"##other\" minOccurs = \"0\" maxOccurs = \"unbounded\"/>" +
	                           "</sequence>" +
	                        "</extension>" +
	                     "</complexContent>" +
	                   "</complexType>" +
	
	                   "<element name=\"definitions\" type=\"wsdl:tDefinitions\">" +
	                     "<key name=\"message\">" +
	                       "<selector xpath=\"wsdl:message\"/>" +
	                       "<field xpath=\"@name\"/>" +
	                     "</key>" +
	                     "<key name=\"portType\">" +
	                       "<selector xpath=\"wsdl:portType\"/>" +
	                       "<field xpath=\"@name\"/>" +
	                     "</key>" +
	                     "<key name=\"binding\">"  +
	                       "<selector xpath=\"wsdl:binding\"/>" +
	                       "<field xpath=\"@name\"/>" +
	                     "</key>" +
	                     "<key name=\"service\">" +
	                       "<selector xpath=\"wsdl:service\"/>" +
	                       "<field xpath=\"@name\"/>" +
	                     "</key>" +
	                     "<key name=\"import\">" +
	                       "<selector xpath=\"wsdl:import\"/>" +
	                       "<field xpath=\"@namespace\"/>" +
	                     "</key>" +
	                     "<key name=\"port\">" +
	                        "<selector xpath=\"wsdl:service/wsdl:port\"/>" +
	                        "<field xpath=\"@name\"/>" +
	                     "</key>" +
	                    "</element>" +
	
	                   "<group name = \"anyTopLevelOptionalElement\">" +
	                      "<annotation>" +
	                         "<documentation>Any top level optional element allowed to appear " +
	                         "more then once- any child of definitions element except wsdl:types. Any " +
	                         "extensibility element is allowed in any place " +
	                         "</documentation>" +
	                      "</annotation>" +
	                      "<choice>" +
	                         "<element name = \"import\"   type = \"wsdl:tImport\"/>" +
	                         "<element name = \"types\"    type = \"wsdl:tTypes\"/>" +
	                         "<element name = \"message\"  type = \"wsdl:tMessage\">" +
	                            "<unique name=\"part\">" +
	                               "<selector xpath=\"wsdl:part\"/>" +
	                              "<field xpath=\"@name\"/>" +
	                            "</unique>" +
	                       "</element>" +
	                       "<element name = \"portType\" type = \"wsdl:tPortType\" />" +
	                       "<element name = \"binding\"  type = \"wsdl:tBinding\"/>" +
	                       "<element name = \"service\"  type = \"wsdl:tService\"/>" +
	                    "</choice>" +
	                  "</group>" +
	
	                  "<complexType name = \"tDefinitions\">" +
	                     "<complexContent>" +
	                        "<extension base=\"wsdl:tExtensibleDocumented\">" +
	                           "<sequence>" +
	                              "<group ref = \"wsdl:anyTopLevelOptionalElement\"  minOccurs=\"0\"   maxOccurs = \"unbounded\"/>" +
	                           "</sequence>" +
	                           "<attribute name=\"targetNamespace\" type=\"anyURI\" use=\"optional\"/>" +
	                           "<attribute name=\"name\"            type=\"NCName\" use=\"optional\"/>" +
	                       "</extension>" +
	                     "</complexContent>" +
	                  "</complexType>" +
	
	                 "<complexType name=\"tImport\">" +
	                    "<complexContent>" +
	                        "<extension base = \"wsdl:tExtensibleAttributesDocumented\">" +
	                            "<attribute name=\"namespace\" type=\"anyURI\" use=\"required\"/>" + 
	                            "<attribute name=\"location\" type=\"anyURI\" use=\"required\"/>" +
	                       "</extension>" +
	                    "</complexContent>" +
	                "</complexType>" +
	
	                "<complexType name=\"tTypes\">" +
	                   "<complexContent>" +
	                      "<extension base=\"wsdl:tExtensibleDocumented\"/>" +
	                   "</complexContent>" +
	                "</complexType>" +
	
	                "<complexType name=\"tMessage\">" +
	                  "<complexContent>" +
	                     "<extension base=\"wsdl:tExtensibleDocumented\">" +
	                        "<sequence>" +
	                           "<element name = \"part\" type = \"wsdl:tPart\" minOccurs=\"0\" maxOccurs=\"unbounded\"/>" +
	                        "</sequence>" +
	                     "<attribute name=\"name\" type=\"NCName\" use=\"required\"/>" +
	                     "</extension>" +
	                  "</complexContent>" +
	                "</complexType>" +
	
	                "<complexType name=\"tPart\">" +
	                   "<complexContent>" +
	                      "<extension base=\"wsdl:tExtensibleAttributesDocumented\">" +
	                         "<attribute name=\"name\" type=\"NCName\" use=\"required\"/>" +
	                         "<attribute name=\"element\" type=\"QName\" use=\"optional\"/>" +
	                         "<attribute name=\"type\" type=\"QName\" use=\"optional\"/>" +
	                      "</extension>" +
	                   "</complexContent>" +
	                "</complexType>" +
	
	               "<complexType name=\"tPortType\">" +
	                  "<complexContent>" +
	                     "<extension base=\"wsdl:tExtensibleAttributesDocumented\">" +
	                        "<sequence>" +
	                           "<element name = \"operation\" type = \"wsdl:tOperation\" minOccurs=\"0\" maxOccurs=\"unbounded\"/>" +
	                        "</sequence>" +
	                        "<attribute name=\"name\" type=\"NCName\" use=\"required\"/>" +
	                     "</extension>" +
	                  "</complexContent>" +
	               "</complexType>" +
	
	               "<complexType name=\"tOperation\">" +
	                  "<complexContent>" +
	                     "<extension base=\"wsdl:tExtensibleDocumented\">" +
	                        "<choice>" +
	                           "<group ref=\"wsdl:request-response-one-way-operation\"/>" +
	                           "<group ref=\"wsdl:solicit-response-notification-operation\"/>" +
	                        "</choice>" +
	                        "<attribute name=\"name\" type=\"NCName\" use=\"required\"/>" +
	                        "<attribute name=\"parameterOrder\" type=\"NMTOKENS\" use=\"optional\"/>" +
	                     "</extension>" +
	                  "</complexContent>" +
	               "</complexType>" +
	
	               "<group name = \"optional-response-fault\">" +
	                  "<choice>" +
	                     "<sequence/>" +
	                     "<sequence>" +
	                        "<element name = \"output\" type = \"wsdl:tParam\"/>" +
	                        "<element name = \"fault\"  type = \"wsdl:tFault\" minOccurs=\"0\" maxOccurs=\"unbounded\"/>" +
	                     "</sequence>" +
	                  "</choice>" +
	               "</group>" +
	
	               "<group name=\"request-response-one-way-operation\">" +
	                  "<sequence>" +
	                     "<element name = \"input\" type = \"wsdl:tParam\"/>" +
	                     "<group   ref = \"wsdl:optional-response-fault\"/>" +
	                  "</sequence>" +
	               "</group>" +
	
	               "<group name = \"optional-solicit-fault\">" +
	                 "<choice>" +
	                    "<sequence/>" +
	                    "<sequence>" +
	                       "<element name = \"input\" type = \"wsdl:tParam\"/>" +
	                       "<element name = \"fault\"  type = \"wsdl:tFault\" minOccurs=\"0\" maxOccurs=\"unbounded\"/>" +
	                    "</sequence>" +
	                 "</choice>" +
	              "</group>" +
	
	              "<group name=\"solicit-response-notification-operation\">" +
	                 "<sequence>" +
	                    "<element name = \"output\" type = \"wsdl:tParam\"/>" +
	                     "<group   ref = \"wsdl:optional-solicit-fault\"/>" +
	                 "</sequence>" +
	              "</group>" +
	
	              "<complexType name=\"tParam\">" +
	                 "<complexContent>" +
	                    "<extension base=\"wsdl:tExtensibleAttributesDocumented\">" +
	                       "<attribute name=\"name\" type=\"NCName\" use=\"optional\"/>" +
	                       "<attribute name=\"message\" type=\"QName\" use=\"required\"/>" +
	                    "</extension>" +
	                 "</complexContent>" +
	              "</complexType>" +
	
	              "<complexType name=\"tFault\">" +
	                 "<complexContent>" +
	                    "<extension base=\"wsdl:tExtensibleAttributesDocumented\">" +
	                       "<attribute name=\"name\" type=\"NCName\"  use=\"required\"/>" +
	                       "<attribute name=\"message\" type=\"QName\" use=\"required\"/>" +
	                    "</extension>" +
	                 "</complexContent>" +
	              "</complexType>" +
	
	              "<complexType name=\"tBinding\">" +
	                 "<complexContent>" +
	                    "<extension base=\"wsdl:tExtensibleDocumented\">" +
	                       "<sequence>" +
	                          "<element name=\"operation\" type=\"wsdl:tBindingOperation\" minOccurs=\"0\" maxOccurs=\"unbounded\"/>" +
	                       "</sequence>" +
	                       "<attribute name=\"name\" type=\"NCName\" use=\"required\"/>" +
	                       "<attribute name=\"type\" type=\"QName\" use=\"required\"/>" +
	                    "</extension>" +
	                 "</complexContent>" +
	              "</complexType>" +
	
	              "<complexType name = \"tBindingOperationMessage\">" +
	                 "<complexContent>" +
	                    "<extension base=\"wsdl:tExtensibleDocumented\">" +
	                       "<attribute name=\"name\" type=\"NCName\" use=\"optional\"/>" +
	                    "</extension>" +
	                 "</complexContent>" +
	              "</complexType>" +
	
	              "<complexType name = \"tBindingOperationFault\">" +
	                 "<complexContent>" +
	                    "<extension base=\"wsdl:tExtensibleDocumented\">" +
	                       "<attribute name=\"name\" type=\"NCName\" use=\"required\"/>" +
	                    "</extension>" +
	                 "</complexContent>" +
	              "</complexType>" +
	
	              "<complexType name=\"tBindingOperation\">" +
	                 "<complexContent>" +
	                    "<extension base=\"wsdl:tExtensibleDocumented\">" +
	                       "<sequence>" +
	                          "<element name=\"input\"  type=\"wsdl:tBindingOperationMessage\" minOccurs=\"0\"/>" +
	                          "<element name=\"output\" type=\"wsdl:tBindingOperationMessage\" minOccurs=\"0\"/>" +
	                          "<element name=\"fault\"  type=\"wsdl:tBindingOperationFault\"   minOccurs=\"0\" maxOccurs = \"unbounded\"/>" +
	                       "</sequence>" +
	                       "<attribute name=\"name\" type=\"NCName\" use=\"required\"/>" +
	                    "</extension>" +
	                 "</complexContent>" +
	              "</complexType>" +
	
	              "<complexType name=\"tService\">" +
	                 "<complexContent>" +
	                    "<extension base=\"wsdl:tExtensibleDocumented\">" +
	                       "<sequence>" +
	                          "<element name = \"port\" type = \"wsdl:tPort\" minOccurs=\"0\" maxOccurs=\"unbounded\"/>" +
	                       "</sequence>" +
	                       "<attribute name=\"name\" type=\"NCName\" use=\"required\"/>" +
	                    "</extension>" +
	                 "</complexContent>" +
	              "</complexType>" +
	
	              "<complexType name=\"tPort\">" +
	                 "<complexContent>" +
	                    "<extension base=\"wsdl:tExtensibleDocumented\">" +
	                       "<attribute name=\"name\" type=\"NCName\" use=\"required\"/>" +
	                       "<attribute name=\"binding\" type=\"QName\" use=\"required\"/>" +
	                   "</extension>" +
	                 "</complexContent>" +
	              "</complexType>" +
	
	              "<attribute name=\"arrayType\" type=\"string\"/>" +
	              "<attribute name=\"required\" type = \"boolean\"/>" +
	
	              "<complexType name=\"tExtensibilityElement\" abstract = \"true\">" +
	                 "<sequence/>" +
	                 "<attribute ref=\"wsdl:required\" use=\"optional\"/>" +
	              "</complexType>" +
	
	             "</schema>", 1, "http://schemas.xmlsoap.org/wsdl/");


             // Namespace and usage set to the WSDL namespace, matching the filter above, so a
             // later filtering pass over a merged list removes and re-adds it exactly once.
             wsdEncoding.setNamespace("http://schemas.xmlsoap.org/wsdl/");
             wsdEncoding.setUsage("http://schemas.xmlsoap.org/wsdl/");
             list.addElement(wsdEncoding);
        } 
                
    }

    /**
     * Parses only this child's own "source" string, using its "url" as the document location;
     * nested maps under the child are not visited here. A child without a source leaves the list
     * unchanged, and any failure while parsing is rethrown as a WSDException.
     */
    static final Vector recursiveGetXSD(IData child, Vector list, HashSet urls, boolean allowDup, HashSet xsdUrls, ISImportsResolver importsResolver, List<String> targetNamespaceList)
        throws WSDException {
        String source = null;
        String url = null;

        IDataCursor idc = child.getCursor();

        url = IDataUtil.getString(idc, "url");
        source = IDataUtil.getString(idc, "source");

        if (source != null) {
            try {
            	// The stored source string is turned back into bytes by WSDUtil and parsed by
            	// XSDSourceBuilder, which receives the shared xsdUrls set, the resolver and the
            	// target namespaces gathered in getXSDArray.
            	IData[] xsdArray = XSDSourceBuilder.build(url, new ByteArrayInputStream(WSDUtil.convertWSDLStringToBytes(source)), xsdUrls, importsResolver, targetNamespaceList);
            	for(int i = 0; i < xsdArray.length; i++) {
            		// Built entries that are not XSDSource instances are skipped.
            		if(xsdArray[i] instanceof XSDSource) {
	            		// First occurrence wins: with allowDup false, a later schema whose usage
	            		// string is already in urls is ignored.
	            		if (allowDup || !urls.contains(((XSDSource)xsdArray[i]).getUsage())) {
				            urls.add(((XSDSource)xsdArray[i]).getUsage());
				            list.addElement(xsdArray[i]);
				        }
            		}
            	}
            } catch (Exception e) {
               throw new WSDException(e);
            }
        }
        
        return list;
    }

	/**
	 * Utility to convert a wsd into a list of wsd's
	 *
	 */
    public static final IData[] makeItSimple(IData wsd) {
        // Produces one flat map per IData node of the tree, in pre-order, each holding only that
        // node's String entries.
        Vector vec = new Vector();
        makeItSimple(wsd, vec);
        IData[] wsdArray =  new IData[vec.size()];
        vec.copyInto(wsdArray);		
        
        return wsdArray;
    }	
    
	/**
	 * The node's flat map is added to the bag before its children are visited, so parents precede
	 * children; a root with url, source and an import-wsd child holding url and source yields two
	 * maps, the root's first.
	 */
	private static final void makeItSimple(IData wsd, Vector bag) {
		IDataCursor cursor = wsd.getCursor();

		IData description = IDataFactory.create();
        bag.addElement(description);

        IDataCursor descriptionCursor = description.getCursor();

		while (cursor.next()) {
			String key = cursor.getKey();
			Object value = cursor.getValue();
			// Values of other types, such as arrays, are dropped from the flat view.
			if (value instanceof String) {
				descriptionCursor.insertAfter(key,value);
            } else if (value instanceof IData) {
            	makeItSimple((IData) value,bag);
            }
		}
	}

	/**
	 * Writes the wsd to a stream
	 *
	 */
    public static final void writeToStream(OutputStream os, IData wsd) throws IOException {
        // Wraps the stream in a UTF-8 writer; write flushes it after each level, but it is never
        // closed, so the caller still owns the stream.
        Writer writer = new BufferedWriter(new OutputStreamWriter(os, "UTF8"));
        write(writer, wsd, new DeweyNumber());
    }

	/**
	 * Prints each entry as a separator line carrying the current DeweyNumber text, then key=value;
	 * nested maps are written recursively with the same counter between incrementSection and
	 * decrementSection calls.
	 */
	private static final void write(Writer writer, IData wsd, DeweyNumber deweyNumber) throws IOException {
		IDataCursor cursor = wsd.getCursor();

		while (cursor.next()) {
			String key = cursor.getKey();
			Object value = cursor.getValue();

			writer.write("-----");
			String id = deweyNumber.toString();
			writer.write(id);
            // Pads the separator to a fixed width: the loop writes 71 minus the id length in
            // dashes, so with a 3-character id it writes 68 and the line is 5+3+68 = 76
            // characters, and any id up to 71 characters gives that same width.
            for (int i = 5 + id.length() - 1; i < 75; i++) {
            	writer.write('-');
            }
            writer.write('\n');

			writer.write(key);
			writer.write('=');
			if (value instanceof String) {
				writer.write(value.toString());
				writer.write("\n\n");
            } else if (value instanceof IData) {
            	writer.write("\n\n");
            	deweyNumber.incrementSection();
            	write(writer, (IData) value, deweyNumber);
            	deweyNumber.decrementSection();
            }

            // Advances the counter once per entry at this level, after any nested map has been
            // written.
            deweyNumber.increment();
		}
		// Flushes at the end of every level, so the stream is current even when only part of a
		// nested tree has been written.
		writer.flush();
	}

	/**
	 * Main Method to build the wsd.
	 */	
	private static final void build(String base, String url, HashSet urls, IData wsd, boolean isTop, ISImportsResolver importsResolver) throws IOException,
			WMDocumentException, WSDException {
		// Passes a null document so the target is fetched from the URL.
		build (base, url, urls, wsd, isTop, null, importsResolver);
	}
	
    /**
     * Fetches or uses a document, stores its url and regenerated source in wsd, then walks the
     * root's element children and recurses into each composition target under a fresh child map.
     * Import and include targets are recorded in urls before recursing, so reference cycles end;
     * types sections are handed to buildTypes.
     */
    private static final void build(String base, String url, HashSet urls, IData wsd, boolean isTop, Document doc, ISImportsResolver importsResolver)
        throws IOException, WMDocumentException, WSDException {
        
        // With neither a location nor a document there is nothing to load, and wsd stays empty.
        if (url == null && doc ==null) {
            return;
        }
        
        //check for well known urls
        if (url != null && (SM_RELATIVE_ENCODING.match(url) || SM_SOAP_ENCODING.match(url) || SM_WSDL.match(url))) {
            // Well-known encoding and WSDL URLs get only a "url" entry and no "source", so
            // recursiveGetXSD later skips them and addBuiltinXSDSources supplies their schemas.
            IDataCursor cursor = wsd.getCursor();
            cursor.insertAfter("url", url);
            cursor.destroy();
            return;
        }
        ElementNode rootNode;
        try {
        	// Only documents not supplied by the caller are fetched; both paths then call
        	// completeLoad before the root element is read.
        	if (doc == null) {
	        	byte[] inputBytes = WSDSourcePackager.getInputBytes(url, importsResolver);
	        	doc = new Document(new ByteArrayInputStream(inputBytes), url, "UTF-8", true, true);
        	}
            doc.completeLoad();
            rootNode = (ElementNode) doc.getFirstElement();
        } catch (FileNotFoundException e) {
            throw new WSDException(WSDMessageBundle.class, WSDMessageBundle.FILE_NOT_FOUND, "", url );
        } catch (WMDocumentException wmde) {
            throw wmde;
        } catch (NSException nse) {
            throw new WSDException(nse);
        }

        if (rootNode == null) {
            throw new WSDException(WSDMessageBundle.class, WSDMessageBundle.UNABLE_TO_PARSE, "", url);
        }
		
        // The top-level check applies to the public entry points and to every nested WSDL import,
        // since those are also built with isTop true.
        QName rootName = QName.create(rootNode.getNamespaceUri(), rootNode.getLocalNameWm());
        //evaluate top condition
		if (isTop && rootName != WSDL_DEFINITIONS) {
			throw new WSDException(WSDMessageBundle.class, WSDMessageBundle.NOT_A_VALID_WSD, "",	url);
		}
		
        // pickup all the namespaces at the definitions level into nsdeclHT
        Hashtable nsdeclHT = new Hashtable();
        // Prefixed declarations on the definitions element are collected for buildTypes, which
        // copies them into inline schemas; default declarations with no prefix are skipped, and
        // nested schema documents collect none.
        if (isTop) {
            NamespaceDecl decl = rootNode.getNextNamespaceDecl(null);
            while (decl != null) {
                if (decl.getPrefixWm() != null) {
                    nsdeclHT.put(decl.getPrefixWm(), decl);
                }
                decl = rootNode.getNextNamespaceDecl(decl);
            }
        }
        
        
		//:Start Composition work
		Node node = rootNode;
		boolean duplicatesAllowed = true; 
		Name location = null;
		try {
			// to preserve the markup
			StringBuffer sb = new StringBuffer();
			// The whole document's regenerated markup becomes the stored source, which getXSDArray
			// does not parse for the WSDL itself.
			doc.appendGeneratedMarkup(sb);

			IDataCursor cursor = wsd.getCursor();
			// url and source are inserted first, and children are inserted afterwards through the
			// same cursor, so each map reads url, source, then compositions in document order.
			cursor.insertAfter("url", url);

			String wsdlString = sb.toString();

			// store actual source
			cursor.insertAfter("source", wsdlString);

			// Marks this document as visited so a later reference back to it is not fetched again;
			// with a null base nothing is recorded.
			if (base != null)
				urls.add(base);
			for (node = node.getFirstChildWm(); node != null; node = node.getNextSiblingWm()) {
				// element nodes only
				if (node.getNodeType() == Node.ELEMENT_NODE) {
					ElementNode elementNode = (ElementNode) node;
					QName anotherName = QName.create(elementNode.getNamespaceUri(), elementNode.getLocalNameWm());
					String nextKey = null;	
					
					int compositionType = computeCompositionType(anotherName);
					String tempLocation = null;
					String tempNextURL = null;
					boolean wsdButXsd = false;
					// A wsdl:import may point at either a WSDL or a schema, so the target is
					// fetched once here to classify it before deciding how to follow it.
					if(compositionType == iWSDL_IMPORT) { //wsdl import element case
						tempLocation = elementNode.getAttributeValue(null, LOCATION);
						if(tempLocation != null) {
							tempNextURL = URIParser.getURL(base, tempLocation).toString();
						}
						// lookahead returns iWSDL_IMPORT for a WSDL root, a schema import index
						// for a schema root, and -1 for no location, a well-known URL or any other
						// root; with -1 no case matches and the import is not followed.
						compositionType = lookahead(tempNextURL, importsResolver);						
						
						if(compositionType != iWSDL_IMPORT) {
							// Marks a wsdl:import whose target is a schema, so its location
							// attribute is read instead of schemaLocation.
							wsdButXsd = true;
						}
					}
					switch (compositionType) {
						case iWSDL_IMPORT :
							nextKey = "import-wsd";
							location = LOCATION;
							duplicatesAllowed = false;
							break;
						case iWSDL_TYPE :
							// A types section is handled inline and leaves nextKey null, so no
							// extra child map is created for it here.
							buildTypes(base, elementNode, urls, wsd, nsdeclHT, importsResolver); //special case - parse recursively
							break;
						case iSCHEMA_10_INCLUDE :
						case iSCHEMA_CR_INCLUDE :
							nextKey = "include-xsd";
							location = SCHEMA_LOCATION;
							duplicatesAllowed = false;
							break;
						case iSCHEMA_10_IMPORT :
						case iSCHEMA_CR_IMPORT :
							nextKey = "import-xsd";
							duplicatesAllowed = false;
							if(wsdButXsd) {
								location = LOCATION;
							} else {
								location = SCHEMA_LOCATION;
							}
							break;
						case iSCHEMA_10_REDEFINE :
						case iSCHEMA_CR_REDEFINE :
							// Redefine keeps duplicatesAllowed true, so its target is fetched even
							// if already visited and is not added to urls.
							nextKey = "redefine-xsd";
							location = SCHEMA_LOCATION;
							break;
					}
					if (nextKey != null) {
						// Reads the attribute chosen by the switch and resolves it against this
						// document's base; a missing attribute means the composition is skipped.
						String nextURL = elementNode.getAttributeValue(null, location);
						if (nextURL != null) {
							nextURL = URIParser.getURL(base, nextURL).toString();
						}
						// Deduplicated compositions are skipped when isURLExists finds the
						// resolved URL already visited, by exact text or by equal java.net.URL.
						if (nextURL != null && (duplicatesAllowed || !isURLExists(urls, nextURL))) {
							IData nextModule = IDataFactory.create();
							cursor.insertAfter(nextKey, nextModule);
							
							boolean isNextTop = false;
							// A reference comparison that holds because nextKey was assigned this
							// same string literal in the switch.
							if (nextKey == "import-wsd") {
								isNextTop = true;
							}

							// Recording before recursing is what stops cycles; a document
							// importing itself finds its URL already present on the second visit.
							if (!duplicatesAllowed) {
								urls.add(nextURL);
							}	
							
							// The child uses its own resolved URL as base, so its relative
							// locations resolve against where it was loaded from.
							build(nextURL, nextURL, urls, nextModule, isNextTop, importsResolver);
						}
					}
					
					// Reset for the next child, since only import and include cases switch
					// deduplication off.
					duplicatesAllowed = true; //turn on default value.
				}
			}
		} catch (WMDocumentException wde) {
			throw wde;
		}
	}

    /**
     * Normalizes the location with URIParser.getURL and reads its full content, either through the
     * resolver or through the host services stream, which is closed after reading.
     */
    public static byte[] getInputBytes(String givenURLString, ISImportsResolver importsResolver) throws IOException, NSException {
    	givenURLString = URIParser.getURL(null, givenURLString).toString();
    	if (importsResolver != null) {
    		return importsResolver.resolveImport(givenURLString);
    	} else {
			return Streams.readFullyAndClose(Document.getHostServices().getInputStream(givenURLString));
    	}
    }

    /**
     * Matches by exact string first, then by java.net.URL equality against every visited entry;
     * URL.equals can compare resolved host addresses, so this may perform name lookups, and any
     * malformed entry ends the check with false.
     */
    private static boolean isURLExists(HashSet strURLs, String strNextURL) {
        if (strURLs.contains(strNextURL)) {
            return true;
        }
        try {
            java.net.URL nextURL = new java.net.URL(strNextURL);
            Object[] objURLs = strURLs.toArray();
            for (int i = 0; i < objURLs.length; i++) {
            	java.net.URL url = new java.net.URL((String) objURLs[i]);
            	if (url.equals (nextURL)) {
            		return true;
            	}
            }
        } catch (Exception e) {
        	return false;
        }        
        return false;
    }

    private static String formatImportURI(String url) {
        if (url != null &&
            !url.startsWith("#") &&
            !url.startsWith("http://") &&
            !url.startsWith("https://") &&
            !url.startsWith("mailto:") &&
            !url.startsWith("javascript:") &&
            !url.startsWith("telnet:") &&
            !url.startsWith("nntp:") &&
            !url.startsWith("news:") &&
            !url.startsWith("file:") &&
			!url.startsWith("gopher:") &&
            !url.startsWith("ftp:")) {
            
            String temp = url;
            if ((temp.charAt(0) != '/') && (temp.charAt(0) != '\\')) {
                // resolve "." ".." to "/" "/"
                String newTemp = URIParser.normalize (temp);

                if (newTemp.indexOf(":" + File.separator) != -1) {
                    temp = "file:/" + temp;
                }

                return temp;
            }
            temp = "file:/" + temp;
            return temp;
        }
        return url;
    }

    /**
     * Returns the position of the first entry identical to the given QName, or -1 when none
     * matches; entries are compared by reference.
     */
    private static int computeCompositionType(QName compositionType) {
        for (int i = 0; i < COMPOSITION_TYPES.length; i++) {
            if (COMPOSITION_TYPES[i] == compositionType) {
                return i;
            }
        }
        return -1;
    }
	
    /**
     * Loads the document at url and maps its root namespace to a composition type.
     */
    private static int lookahead(String url, ISImportsResolver importsResolver)
        throws IOException, WMDocumentException, WSDException {
        // No location means nothing to classify, so the wsdl:import is not followed.
        if (url == null) {
            return -1;
        }
        
        // Well-known URLs are never fetched here, so imports pointing at them are not followed by
        // build.
        if (SM_RELATIVE_ENCODING.match(url) || SM_SOAP_ENCODING.match(url)
                || SM_WSDL.match(url)) {
            return -1;
        }
        
        byte[] inputBytes;
        try {
        	inputBytes = getInputBytes(url, importsResolver);
        } catch (NSException nse) {
            throw new WSDException(nse);
        }
        
        try {
            Document doc = new Document(new ByteArrayInputStream(inputBytes), url, "UTF-8", true, true);
            doc.completeLoad();
            ElementNode rootNode = (ElementNode) doc.getFirstElement();
            if (rootNode == null) {
                throw new WSDException(WSDMessageBundle.class, WSDMessageBundle.UNABLE_TO_PARSE, "", url);
            }
            // Pairs the root's namespace with the local name "import", so the WSDL namespace maps
            // to iWSDL_IMPORT, the two schema namespaces map to their schema import indices, and
            // any other namespace gives -1.
            QName rootName = QName.create(rootNode.getNamespaceUri(), IMPORT);
            return computeCompositionType(rootName);
        } catch (WMDocumentException de) {
            throw de;
        } catch (WSDException wsde) {
            throw wsde;
        } catch (IOException ioe) {
            throw ioe;
        }
    }

    /**
     * Adds one "type-xsd" map for each schema child of a wsdl:types element, storing the schema's
     * markup with inherited namespace declarations, its targetNamespace and a derived url, and
     * then follows that schema's own include, import and redefine children.
     */
    private static final void buildTypes(
        String base,
        ElementNode typesNode,
        HashSet urls,
        IData wsd,
        Hashtable nsdecls,
        ISImportsResolver importsResolver)
        throws IOException, WMDocumentException, WSDException {
        IDataCursor wsdCursor = wsd.getCursor();
        // Moves to the end so each new "type-xsd" entry is appended after the url, source and any
        // children already inserted.
        wsdCursor.last();
        
        IDataCursor cursor;
        Name location = null;
        
        // pickup all the namespaces at the types level into nsdeclHT
        NamespaceDecl decl = typesNode.getNextNamespaceDecl(null);
        while (decl != null) {
            if (decl.getPrefixWm() != null) {
                nsdecls.put(decl.getPrefixWm(), decl);
            }
            decl = typesNode.getNextNamespaceDecl(decl);
        }
        
        int i = 0;
        for (Node tNode = typesNode.getFirstChildWm();
            tNode != null;
            tNode = tNode.getNextSiblingWm()) {
            // element nodes only
            if (tNode.getNodeType() == Node.ELEMENT_NODE) {
                ElementNode childNode = (ElementNode) tNode;
                QName childName =QName.create(childNode.getNamespaceUri(), childNode.getLocalNameWm());
				// Only schema elements in either schema namespace are recorded; other children of
				// types are ignored.
				if (childName == SCHEMA_CR || childName == SCHEMA_10) {
                    IData typeXSD = IDataFactory.create();
                    wsdCursor.insertAfter("type-xsd", typeXSD);
                    cursor = typeXSD.getCursor();

                    // Stored for getXSDArray's first pass, which hands these namespaces to every
                    // schema parse of the level.
                    String targetNamespace = getTargetNamespace(childNode);
                    if (targetNamespace != null) {
                        cursor.insertAfter ("targetNamespace", targetNamespace);
                    }
                    
                    StringBuffer sb = new StringBuffer();
                    childNode.appendGeneratedMarkup(sb);

                    // add namespace declarations if they are not added already
                    if (nsdecls != null && nsdecls.size() > 0) {
                        Hashtable declClone = (Hashtable) nsdecls.clone();
                        decl = childNode.getNextNamespaceDecl(null);
                        while (decl != null) {
                            if (decl.getPrefixWm() != null) {
                                declClone.remove(decl.getPrefixWm());
                            }
                            decl = childNode.getNextNamespaceDecl(decl);
                        }
                        
                        Enumeration nsPrfxs = declClone.keys();
                        StringBuffer nsDeclSB = new StringBuffer();
                        nsDeclSB.append(" ");
                        while (nsPrfxs.hasMoreElements()) {
	                        Object key = nsPrfxs.nextElement();
    	                    decl = (NamespaceDecl) declClone.get(key);
        	                decl.appendNSDecls(nsDeclSB);
                	        nsDeclSB.append(" ");
                        }
                        String os  = sb.toString();
                        // Inserts right after the first occurrence of "schema" in the markup; for
                        // "<xsd:schema ...>" that occurrence starts at index 5, so the
                        // declarations go in at index 11, just after the element name.
                        int offset = os.indexOf("schema");
                        if (offset > -1) {
                            // insert right after the "schema" element name
                            offset += 6;
                        }
                        sb.insert(offset, nsDeclSB.toString());
                    }
                    // The first schema records the base as its url and later ones append their
                    // index, so with base "a.wsdl" the third schema gets "a.wsdl2"; each inline
                    // schema thereby gets a distinct url value.
                    cursor.insertAfter("url", i == 0 ? base : base + i);
                    i++;
                    cursor.insertAfter("source", sb.toString());

                    // Unlike build, all three composition kinds here are deduplicated, including
                    // redefine, and each URL is recorded before recursing, so a repeated schema
                    // location is fetched once.
                    for (Node node = childNode.getFirstChildWm(); node != null; node = node.getNextSiblingWm()) {
                        if (node.getNodeType() == Node.ELEMENT_NODE) {
                            ElementNode elementNode = (ElementNode) node;
                            QName anotherName = QName.create(elementNode.getNamespaceUri(), elementNode.getLocalNameWm());
                            String nextKey = null;
							
							int compositionType = computeCompositionType(anotherName);
							switch (compositionType) {
								case iSCHEMA_10_INCLUDE :
								case iSCHEMA_CR_INCLUDE :
									nextKey = "include-xsd";
									location = SCHEMA_LOCATION;
									break;
								case iSCHEMA_10_IMPORT :
								case iSCHEMA_CR_IMPORT :
									nextKey = "import-xsd";
									location = SCHEMA_LOCATION;
									break;
								case iSCHEMA_10_REDEFINE :
								case iSCHEMA_CR_REDEFINE :
									nextKey = "redefine-xsd";
									location = SCHEMA_LOCATION;
									break;
							}
                            if (nextKey != null) {
                                String nextURL = elementNode.getAttributeValue(null, location);
                                if (nextURL != null) {
                                    nextURL = URIParser.getURL(base, nextURL).toString();
                                }
                                if (nextURL != null && !isURLExists(urls, nextURL)) {
                                    urls.add(nextURL);
                                    IData nextModule = IDataFactory.create();
                                    cursor.insertAfter(nextKey, nextModule);
                                    // Nested schema documents are built with isTop false, so no
                                    // definitions root is required and no namespace table is
                                    // collected for them.
                                    build(nextURL, nextURL, urls, nextModule, false, importsResolver);
                                }
                            }
                        }
                    }
                }
            }
        }
    }
    
	/**
	 * Looks up the attribute through the DOM map by its unprefixed name and returns null when it
	 * is absent.
	 */
	private static String getTargetNamespace(ElementNode childNode) {
        NamedNodeMap attributes = childNode.getAttributes();
        org.w3c.dom.Node namedItem = attributes.getNamedItem ("targetNamespace");
        if (namedItem != null)
        	return namedItem.getNodeValue();
        
        return null;
    }

	/**
	 * Builds from the first argument with no resolver, prints the tree to standard output, then
	 * computes the flat and schema views; any exception, including a missing argument, is caught
	 * and printed.
	 */
	public static void main(String[] args) {
        try {
        	IData wsd = WSDSourcePackager.build(args[0]);
            writeToStream (System.out, wsd);
            IData[] wsdArray = makeItSimple(wsd);
            IData[] xsdArray = getXSDArray(wsd, null);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
