import com.wm.data.IData;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.Namespace;
import com.wm.lang.schema.conv.Converter;
import com.wm.lang.wsdl.WSDSourcePackager;
import com.wm.util.QName;
import com.wm.util.Values;

import java.util.Locale;

/**
 * Packages the WSDL file given on the command line, takes its schemas out, converts every global
 * element of the first schema into document types and prints them.
 */
public class Example {

	public static void main(String[] args) throws Exception {
		IData wsd = WSDSourcePackager.build(args[0]);
		IData[] xsdArray = WSDSourcePackager.getXSDArray(wsd);
		Values result = Converter.convert(new Namespace(), null, "example", "doc", "@", xsdArray,
				QName.create((String) null, "*"), false, Locale.getDefault(), false, null, null, false, null, false,
				false, false, false, false, false, false, false, false, null);
		System.out.println("isSuccessful: " + result.get("isSuccessful"));
		NSRecord[] records = (NSRecord[]) result.get(Converter.NS_RECORDS);
		for (int i = 0; records != null && i < records.length; i++)
			System.out.print(records[i]);
	}
}
