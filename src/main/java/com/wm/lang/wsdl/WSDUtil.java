/*
 * Turns the parts of a WSDL message into namespace records and offers static helpers for WSDL
 * handling. The public genRecords taking a Message picks the parts and hands parallel
 * name/type/element arrays to the array-based genRecords. That method sends each part to
 * getSimpleRecords for built-in or any types, to genRecordsFromType for named types, or to the
 * private genRecords for element references. The converter paths gather errors, warnings and used
 * prefix/URI pairs into instance state, and every path puts generated records at the front of the
 * caller's _nodesPersisted vector. The static helpers classify operation MEPs, encode WSDL text by
 * its declared encoding, hex-encode string digests and pick the base WSDL source.
 */
package com.wm.lang.wsdl;

import com.wm.data.IData;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSPackage;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSSchema;
import com.wm.lang.ns.NSWSDescriptor;
import com.wm.lang.ns.Namespace;
import com.wm.lang.schema.SimpleType;
import com.wm.lang.schema.SimpleTypeUtil;
import com.wm.lang.schema.W3CNamespaces;
import com.wm.lang.schema.conv.Converter;
import com.wm.lang.schema.xsd.BuiltIns;
import com.wm.lang.schema.xsd.Expression;
import com.wm.lang.websvc.WSBody;
import com.wm.lang.websvc.WSOperation;
import com.wm.lang.websvc.WSReqMessage;
import com.wm.lang.websvc.WSRespMessage;
import com.wm.soap.coder.SoapConstants;
import com.wm.util.EncodingNames;
import com.wm.util.QName;
import com.wm.util.Strings;
import com.wm.util.Values;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WSDUtil {

	 static final boolean debug=false;
	
	/**
	 * getSimpleRecords compares type names against these two constants with ==, so a type only
	 * matches if it is the same QName instance.
	 */
	static final QName BASE64BINARY_2001 = QName.create("http://www.w3.org/2001/XMLSchema", "base64Binary");
	static final QName BASE64BINARY_2000 = QName.create("http://www.w3.org/2000/10/XMLSchema", "base64Binary");

	/**
	 * Matches an XML declaration whose double-quoted version comes before a double-quoted
	 * encoding; group 2 is the encoding value up to the next quote. For <?xml version="1.0"
	 * encoding="ISO-8859-1"?>, group 2 is ISO-8859-1. Each letter has its own class, so the match
	 * is case-sensitive, and single-quoted attributes do not match.
	 */
	public static Pattern wsdlPattern = Pattern.compile("[<][\\s]*[?][\\s]*[x][m][l][\\s]+[v][e][r][s][i][o][n][\\s]*[=][\\s]*[\"]([^\"]+)[\"][\\s]*[e][n][c][o][d][i][n][g][\\s]*[=][\\s]*[\"]([^\"]+)");


	// Errors and warnings collected for all the operations handled by this instance.

	Vector _errors   = new Vector(10);
	/**
	 * Each element is the raw converterWarnings value of one conversion that reported any.
	 */
	Vector _warnings = new Vector(10);
	
	/**
	 * Stays null until the first conversion that reports used pairs; that result's IData then
	 * becomes the accumulator for later merges.
	 */
	IData _usedURIPrefixPairs = null;
	
	/**
	 * Passed unchanged to every Converter call as the schemas to resolve against.
	 */
	NSSchema[]  _schemas  = null;
	/**
	 * Records generated in this context; each new record is inserted at the front.
	 */
	Vector _nodesPersisted = null;
	/**
	 * Stays null when the two-argument constructor is used and is passed as-is to the converter.
	 */
	String _schemaDomain = null;
	
	// Whether to generate records for all types defined in WSDL or not.
	private boolean _genAllTypes = false;
	// Whether to register generated records or not.
	private boolean _registerDoc = false;
	
	/**
	 * The nodes vector must be non-null, because every record-producing path inserts into it.
	 */
	public WSDUtil(NSSchema[] schemas, Vector nodes) {
		_schemas  = schemas;
		_nodesPersisted = nodes;
	}
	
	public WSDUtil(NSSchema[] schemas, Vector nodes, String schemaDomain) {
		_schemas  = schemas;
		_nodesPersisted = nodes;
		_schemaDomain = schemaDomain;
	}

	public WSDUtil(NSSchema[] schemas, Vector nodes, String schemaDomain, boolean genAllTypes, boolean registerDoc) {
		_schemas  = schemas;
		_nodesPersisted = nodes;
		_schemaDomain = schemaDomain;
		_genAllTypes = genAllTypes;
		_registerDoc = registerDoc;
	}

	/**
	 * Converts a part that refers to a global element (root) through Converter.wsdlConvert and
	 * folds the result's errors, records, warnings and prefix pairs into the instance state. It
	 * returns the converter's isSuccessful flag.
	 */
	private boolean genRecords(Namespace ns, 
							   NSPackage pkg, 
							   String ifcName, 
							   String recordName, 
							   String partName, 
						   	   String attrPrefix,
						       QName root, 
						       boolean verbose, 
						       Locale siloLocale, 
						       boolean isRPCEncoded,
						       String defaultUniversalNs, 
							   boolean compliant,
							   boolean lax, 
							   boolean preserve, 
							   boolean optimizeForBase64Binary,
							   String originURI) throws Exception {
		// This flag is always passed to the converter as false
		isRPCEncoded=false;
		boolean isSuccessful  = false;
		
		Values result          = Converter.wsdlConvert( ns, 
		                                                pkg,
		                                                ifcName, 
		                                                recordName, 
		                                                partName, 
		                                                attrPrefix,
		                                                _schemas, 
		                                                root, 
		                                                verbose, 
		                                                siloLocale, 
		                                                isRPCEncoded,
		                                                defaultUniversalNs,
		                                                _schemaDomain,
		                                                _registerDoc,
		                                                compliant,
		                                                lax,
		                                                preserve,
		                                                _genAllTypes,
		                                                optimizeForBase64Binary,
		                                                originURI);
        // A failed conversion still falls through, so any records and warnings it produced are
        // kept.
        isSuccessful = result.getBoolean("isSuccessful");
		if(!isSuccessful) {
			// One entry is added per failed conversion, holding whatever the converter stored
			// under errors.
			_errors.addElement(result.get("errors"));
		}

		NSRecord [] records = (NSRecord []) result.get("NSRECORDS");
		if(records != null) {
			for(int ind=0; ind<records.length; ind++) {
				// Each record goes in at index 0, so the array order is reversed at the front:
				// records [A, B] leave the vector as [B, A, ...].
				_nodesPersisted.insertElementAt(records[ind],0);
			}
		}
		if(result.containsKey("converterWarnings")) {
			Object wrn=result.get("converterWarnings");
			if(wrn != null) {
				_warnings.addElement(wrn);
			}
		}
		// Keep all the used URI/prefix pairs in the overall list.
		if(result.containsKey("usedPrefixURIPairs")) {
			// Pairs are merged across all conversions done by this instance, not reset for each
			// message.
			IData srcPairs = (IData)result.get("usedPrefixURIPairs");
			if(_usedURIPrefixPairs != null) {
				IDataUtil.merge(srcPairs, _usedURIPrefixPairs);
			} else {
				_usedURIPrefixPairs = srcPairs;
			}
		}
		return isSuccessful;
	}
  

	/**
	 * Same bookkeeping as the element-based genRecords, but root is a type name and the conversion
	 * goes through Converter.wsdlConvertFromType.
	 */
	private boolean genRecordsFromType(Namespace ns, 
									   NSPackage pkg, 
									   String ifcName, 
									   String recordName, 
									   String partName, 
						   	   		   String attrPrefix,
						              QName root, 
						              boolean verbose, 
						              Locale siloLocale, 
						              boolean isRPCEncoded,
						              String defaultUniversalNs, 
									  boolean compliant,
									  boolean lax,
									  boolean preserve, 
									  boolean optimizeForBase64Binary,
									  String originURI) throws Exception {
		// This flag is always passed to the converter as false
		isRPCEncoded=false;
		boolean isSuccessful  = false;
		
		Values result          = Converter.wsdlConvertFromType( ns, 
                                                                pkg,
                                                                ifcName, 
                                                                recordName, 
                                                                partName, 
        		                                                attrPrefix,
                                                                _schemas, 
                                                                root, 
                                                                verbose, 
                                                                siloLocale, 
                                                                isRPCEncoded,
                                                                defaultUniversalNs,
                                                                _schemaDomain,
                                                                _registerDoc,
                                                                compliant,
                                                                lax,
                                                                preserve,
                                                                _genAllTypes,
                                                                optimizeForBase64Binary,
                                                                originURI);
		isSuccessful = result.getBoolean("isSuccessful");
		if(!isSuccessful) {
			_errors.addElement(result.get("errors"));
		}

		// Generated records are put at the front in reverse array order, as in the element path.
		NSRecord [] records = (NSRecord []) result.get("NSRECORDS");
		if(records != null) {
			for(int ind=0; ind<records.length; ind++) {
				_nodesPersisted.insertElementAt(records[ind],0);
			}
		}
		if(result.containsKey("converterWarnings")) {
			Object wrn=result.get("converterWarnings");
			if(wrn != null) {
				_warnings.addElement(wrn);
			}
		}

		if(result.containsKey("usedPrefixURIPairs")) {
			IData srcPairs = (IData)result.get("usedPrefixURIPairs");
			if(_usedURIPrefixPairs != null) {
				IDataUtil.merge(srcPairs, _usedURIPrefixPairs);
			} else {
				_usedURIPrefixPairs = srcPairs;
			}
		}
		return isSuccessful;
	}

	/**
	 * Resolves which parts of the message to use and returns the short record name when generation
	 * succeeds, otherwise null. The RPC flag taken from the message is passed down, but both
	 * converter paths force it to false.
	 */
	public String genRecords( String recordName,
							  Message message,
							  String[] parts,
							  Namespace ns, 
							  NSPackage pkg,
							  String ifcName,
	 						  String attrPrefix,
							  boolean verbose, 
							  Locale siloLocale,
							  String defaultUniversalNs,
							  boolean compliant,
							  boolean lax,
							  boolean preserve, 
							  boolean optimizeForBase64Binary,
							  String originURI) throws Exception {
		boolean isRPCEncoded = message.useSoapRpc();
		Part[] partsArray = message.getParts();
		// Drops everything up to the first colon: "tns:OrderRequest" gives "OrderRequest". Without
		// a colon, indexOf gives -1 and the whole name is kept.
		String nodeName = recordName.substring(recordName.indexOf(":")+1);
		String[] partNames = null;
		QName[]  partTypes = null;
		QName[]  partElements = null;
		
		// With no explicit selection, every part of the message is used in message order.
		if(parts == null || parts.length == 0)
		{
			partNames = new String[partsArray.length];
			partTypes = new QName[partsArray.length];
			partElements = new QName[partsArray.length];

			for(int i=0; i<partsArray.length; i++)
			{
				partNames[i] = partsArray[i].getName();
				partTypes[i] = partsArray[i].getType();
				partElements[i] = partsArray[i].getElement();
			}
		}
		else
		{
			partNames = new String[parts.length];
			partTypes = new QName[parts.length];
			partElements = new QName[parts.length];

			// Requested names are looked up by exact match. A name not found leaves null at that
			// index in all three arrays, and the array-based genRecords then skips that part.
			for (int j = 0; j < parts.length; j++) {
				boolean partFound = false;
				for (int i = 0; i < partsArray.length; i++) {
					if (parts[j].equals(partsArray[i].getName())) {
						partNames[j] = partsArray[i].getName();
						partTypes[j] = partsArray[i].getType();
						partElements[j] = partsArray[i].getElement();
						partFound = true;
						break;
					}
				}
			}
		}
		
		if(genRecords(nodeName, partNames, partTypes, partElements, ns, pkg, ifcName, attrPrefix, verbose, siloLocale, 
						isRPCEncoded, defaultUniversalNs, compliant, lax, preserve, optimizeForBase64Binary, originURI))
			return nodeName;
			
		return null;
	}

	/**
	 * The three arrays are read in parallel by index and must be at least as long as partNames.
	 * The record path is ifcName:recordName. The return value is the success flag of the last part
	 * processed, and it is false for an empty partNames.
	 */
	public boolean genRecords( String recordName, 
						 String[] partNames,
						 QName[] partTypes,
						 QName[] partElements,
						 Namespace ns, 
						 NSPackage pkg,
						 String ifcName,
						 String attrPrefix,
						 boolean verbose, 
						 Locale siloLocale,
						 boolean isRPCEncoded,
						 String universalNamespace,
						 boolean compliant,
						 boolean lax,
						 boolean preserve, 
						 boolean optimizeForBase64Binary,
						 String originURI) throws Exception {
		NSRecord msgRecord = null;
		BuiltIns builtIns = BuiltIns.current();
		boolean isSuccessful = false;
		
		String pathName = Strings.cat(ifcName, ":", recordName);

		NSName nsName = NSName.create(pathName);
		// An existing node at the path is treated as already generated, and nothing is converted
		// again.
		if (ns.nodeExists(nsName))
		{
			return true;
		}
		
		String universalNamespaceForRecord = universalNamespace;
		// A part's type wins over its element; the element is used only when the type is null.
		for (int i=0; i<partNames.length; i++) {
			String name = partNames[i];
			QName typeName = partTypes[i];
			QName elementName = partElements[i];
			
			if (typeName != null)
			{
				// A SOAP 1.1 encoding type counts as simple only when the 2001 XML Schema
				// namespace has a built-in with the same local name. For example, soapenc:string
				// is handled as xsd:string.
				boolean isSoapENCType = SoapConstants.SOAP_ENCODING_11_NS.equals(typeName.getNamespaceName()) &&
										builtIns.containsKey(
												QName.create("http://www.w3.org/2001/XMLSchema", 
																typeName.getNCName()));

				if (builtIns.containsKey(typeName) || Expression.ANY_TYPE_NAMES.contains(typeName) || isSoapENCType) 
				{
					// SOAP encoding types are mapped to the matching XML Schema built-in type
					if (isSoapENCType)
						typeName = QName.create("http://www.w3.org/2001/XMLSchema", typeName.getNCName());
				
					isSuccessful = getSimpleRecords( ns, 
							nsName,
							name, 
							pkg, 
							typeName, 
							optimizeForBase64Binary,
							originURI);
				} 
				else 
				{
					// This is an identity comparison: a type in the webMethods default namespace
					// is looked up with no namespace.
					if (typeName.getNamespaceName() == W3CNamespaces.WEBM_DEFAULT_NAMESPACE)
					{
						typeName = QName.create(null, typeName.getLocalName());
					}
					isSuccessful = genRecordsFromType( ns, 
													   pkg, 
													   ifcName, 
													   recordName, 
													   name, 
	        		 								   attrPrefix,
	        		 								   typeName, 
													   verbose, 
													   siloLocale, 
													   isRPCEncoded,
													   universalNamespace,
													   compliant,
													   lax,
													   preserve,
													   optimizeForBase64Binary,
													   originURI);
				}
			} 
			else if (elementName != null) 
			{
				// Element references in the webMethods default namespace are likewise stripped to
				// a bare local name before conversion.
				if (elementName.getNamespaceName() == W3CNamespaces.WEBM_DEFAULT_NAMESPACE)
				{
					elementName = QName.create(null, elementName.getLocalName());
				}
				isSuccessful = genRecords( ns, 
										   pkg,
										   ifcName,
										   recordName, 
										   name, 
         		 						   attrPrefix,
         		 						   elementName, 
										   verbose, 
										   siloLocale,
										   isRPCEncoded,
										   universalNamespace,
										   compliant,
										   lax, 
										   preserve,
										   optimizeForBase64Binary,
										   originURI);
			}

			// Only the first part's conversion receives the universal namespace; later parts get
			// null.
			universalNamespace = null;
		
			// isSuccessful is overwritten for each part, so parts [ok, failed] return false and
			// [failed, ok] return true. After each success, every field of the record at the path
			// is made nillable and optional. This includes fields added by earlier parts.
			if(isSuccessful) {
				NSNode node=ns.getNode(nsName);
				NSRecord genRecord=null;
				if(node != null)
				{
					genRecord = (NSRecord)node;
					msgRecord = genRecord;
					NSField [] fields = genRecord.getFieldNodes();
					for(int j=0; j<fields.length; j++) {
						fields[j].setNillable(true);
						fields[j].setOptional(true);
					}
				}
			}
		}
		
		return isSuccessful;
	}

	/**
	 * Adds one field for a simple or any-typed part to the record at nsName, creating the record
	 * if needed, then registers it. It returns false if the simple type cannot be created or
	 * registration throws; otherwise it returns the registration result.
	 */
	boolean getSimpleRecords( Namespace ns, 
							  NSName nsName,
							  String fieldName, 
							  NSPackage pkg, 
							  QName typeName,
							  boolean optimizeForBase64Binary,
							  String originURI) {
		NSField nsf = null;
		NSRecord nsr = null;
		
		// Any-type names become dynamic fields with no content type.
		if ( Expression.ANY_TYPE_NAMES.contains(typeName)) 
		{
			nsf = new NSField(ns, NSRecord.TYPE, fieldName, 3 /*Field.DYNAMIC */ , 0);
		}
		else if (optimizeForBase64Binary && 
				  (typeName == BASE64BINARY_2000 || typeName == BASE64BINARY_2001)) 
		{
			// With the base64 option on, a base64Binary part of either schema year becomes a
			// dynamic field with a Java wrapper type instead of a content field.
			nsf = new NSField(ns, NSRecord.TYPE, fieldName, 3 /*Field.DYNAMIC */ , 0);
			nsf.setJavaWrapperType(13);
		} 
		else 
		{
			nsf = new NSField(ns, NSRecord.TYPE, fieldName, 1 /*Field.CONTENT */ , 0);
			SimpleType st = (SimpleType) 
				SimpleTypeUtil.create(ns, typeName);
			// When no simple type can be built, the method returns before touching the namespace,
			// so no partial record is created.
			if (st == null) {
				//TODO throw typed exception
				return false;
			} else {
				nsf.setContentType(st);
			}
		}

		// Several simple parts for the same message add their fields, in part order, to one shared
		// record.
		if(ns.nodeExists(nsName)) {
			nsr = (NSRecord)(ns.getNode(nsName));
			nsr.addField(nsf);
		}
		else {
			nsr = new NSRecord(ns, null, 0);
			nsr.setPackage(pkg);
			nsr.setNSName(nsName);
			nsr.addField(nsf);
		}
		try {
			boolean isRegistered = false;
			// Records that come from an origin URI are not modifiable
			if(originURI != null) {
				nsr.setModifiable(false);
				nsr.setOriginURI(originURI);
			}
			// The record is registered whether it is new or existing; the second argument is
			// passed as true.
			isRegistered = ns.registerRecord(nsr, true);
			// The contains check stops a record that gains several fields from being listed more
			// than once.
			if(!_nodesPersisted.contains(nsr)) {
				_nodesPersisted.insertElementAt(nsr, 0);
			}
			// return isRegistered. This value is used in the calling function
			// for successive Namespace operations!
			return isRegistered;
		} catch(Exception e) {
			// registration failure is reported as false
		}
		return false;
	}


	/**
	 * Returns the instance's own vector, so later conversions keep adding to what the caller
	 * holds.
	 */
	public Vector getErrors() {
		return _errors;
	}
	public Vector getWarnings() {
		return _warnings;
	}
    
	public IData getUsedURIPrefixPairs() {
		return _usedURIPrefixPairs;
	}
	
	/**
	 * Whether the operation has only a request document (one-way).
	 */
	public static boolean isOneWayMEP(WSOperation operation)
	{
		return (determineMEPType(operation) == -1);
	}
		
	/**
	 * Whether the operation has only a response document.
	 */
	public static boolean isResponseOnlyMEP(WSOperation operation)
	{
		return (determineMEPType(operation) == 1);
	}
		
	/**
	 * Returns -1 if the operation has only a request document, 1 if it has only
	 * a response document, and 0 otherwise.
	 */
	public static int determineMEPType(WSOperation operation)
	{
		// Starts at 0, subtracts 1 for a non-blank request doc type and adds 1 for a non-blank
		// response doc type. Request only gives -1, response only gives 1, and both, neither or a
		// null operation give 0.
		int type = 0;
		String outputrecordname = null;
		String inputrecordname = null;
		if(operation != null)
		{
			WSReqMessage reqmsg = operation.getWSRequest();
			if(reqmsg != null)
			{
				WSBody reqbody = reqmsg.getWSBody();
				if(reqbody != null)
					inputrecordname  = reqbody.getDocType();
				if(inputrecordname != null && !inputrecordname.trim().equals(""))
					type--;
			}

			WSRespMessage respmsg = operation.getWSResponse();
			if(respmsg != null)
			{
				WSBody respbody = respmsg.getWSBody();
				if(respbody != null)
					outputrecordname  = respbody.getDocType();
			}
			if(outputrecordname != null && !outputrecordname.trim().equals(""))
					type++;
		}
		return type;
	}
	
	/**
	 * Determines whether node is created from wsdl which is generated by IS based WSP.
	 */
	public static boolean isWSDCreatedFromISGeneratedWSDL(NSWSDescriptor wsd, WSBody body)
	{
		// Requires a descriptor of type 2 and a body whose original doc name is non-empty; any
		// null input gives false.
		if (wsd != null && wsd.getWSDType() == 2) {
			if (body != null) {
				String orgDocName = body.getOriginalDocName();
				if (!Strings.isEmpty(orgDocName)) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Description : this function generates the WSDL bytes array of WSDL source string based on wsdl encoding.
	 * 				If the wsdl has xml declaration then the encoding value is extracted from xml declaration
	 * 				and the wsdl source is encoded with that encoding, or UTF8 if it is not supported.
	 * 				If xml declaration is not present then wsdl is encoded with UTF-8.
	 * 				Returns null on failure.
	 */
	public static byte[] convertWSDLStringToBytes(String wsdl)
	{
		// A null input gives null without any matching.
		if(wsdl == null)
			return null;
		
		byte[] wsdlBytes = null;
		try {
			//figure out the encoding of the wsdl document
				String encoding = null;
				Matcher matcher = wsdlPattern.matcher(wsdl);
				// If a declaration is found but EncodingNames yields null or a charset the JVM
				// does not support, the text is encoded with the "UTF8" charset name.
				if(matcher.find()){ //if xml declaration is present
					encoding = matcher.group(2);
					if(encoding != null)
					{
						encoding = encoding.trim();
						encoding = EncodingNames.getJavaName(encoding);
						if(encoding != null && 
							 !Charset.isSupported(encoding)) //check supported encoding
							encoding = null;
					}
					if (encoding == null){ 
						//if no supported encoding found set default encoding
						encoding = "UTF8";
					}
					//encode wsdl using encoding
					wsdlBytes = wsdl.getBytes(encoding);
				}
				else //if xml declaration not present
					{
						// Text with no matching declaration, including one using single quotes, is
						// encoded as UTF-8.
						wsdlBytes = wsdl.getBytes("UTF-8");
				}
			} catch (Exception e) {
				// Any exception is printed, and wsdlBytes stays null, so the caller receives null.
				e.printStackTrace();
			}
			return wsdlBytes; 
	}
	/**
	 * Description : this function generates the WSDL String from wsdl bytes that has encoding UTF-8
	 */
	public static String convertWSDLBytesToString(byte[] wsdlSourceBytes)
	{
		// The bytes are always decoded as UTF-8, whatever encoding convertWSDLStringToBytes used.
		// A null array throws, since String construction rejects null.
		String sourcePath = null;
		try{
			sourcePath = new String(wsdlSourceBytes,"UTF-8");
		}catch(UnsupportedEncodingException uee){
			sourcePath = new String(wsdlSourceBytes);
		}
		return sourcePath;
	}
	/**
     * Description: returns the hex string for a string digest
	 * 
	 * @param md digest to use, MD5 if null
	 * @param sourcePath string to digest
	 * @return upper-case hex string of the digest
	 * @throws NoSuchAlgorithmException
	 */
   public static String getMessageDigest(MessageDigest md, String sourcePath)throws NoSuchAlgorithmException
   {
	   // A null digest is replaced with a new MD5 instance, which can throw
	   // NoSuchAlgorithmException.
	   if(md == null)
		   md =	MessageDigest.getInstance("MD5");
	   // getBytes() with no argument uses the platform default charset, so non-ASCII text can give
	   // different digests under different defaults.
	   md.update(sourcePath.getBytes());
	   byte[] digest = md.digest();
	   // The reset leaves a caller-supplied digest ready for reuse. An MD5 digest is 16 bytes,
	   // giving a 32-character hex string.
	   md.reset();
	   return bytesToHex(digest);
   }
   /**
     * Description: returns the upper-case hex string of the given bytes.
	 */
	private static String bytesToHex(byte[] b) {
	       // Writes the high nibble and then the low nibble of each byte. The & 0x0f undoes the
	       // sign extension of >> on negative bytes: byte -1 gives (-1 >> 4) & 0x0f = 15, so "FF",
	       // and 0x3A gives "3A". An empty array gives "".
	       char hexDigit[] = {
	               '0', '1', '2', '3', '4', '5', '6', '7',
	               '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'
	       };
	       StringBuilder buf = new StringBuilder();
	       for (int j=0; j<b.length; j++) {
	          buf.append(hexDigit[(b[j] >> 4) & 0x0f]);
	          buf.append(hexDigit[b[j] & 0x0f]);
	       }
	       return buf.toString();
   }
	
   /**
    * Get Base WSDL source, or null if there is none.
    */
   public static WSDLSource getBaseWSDLSource(WSDLSource[] wsdlSources) {
	   // Returns the first source of type 1 in array order. A null array, or one with no such
	   // source, gives null.
	   if (wsdlSources != null) {
		   for (WSDLSource wsdlSource : wsdlSources) {
			   if (wsdlSource.getType() == 1) {
				   return wsdlSource;
			   }
		   }
	   }
	   
	   return null;
   }
}
