import com.belraria.parser.DOMParser;
import com.belraria.parser.DOMUtils;
import com.belraria.parser.Element;

import java.io.FileInputStream;
import java.io.InputStream;

/**
 * Parses the XML file named on the command line with DOMParser and prints it
 * back with DOMUtils.writeTreeToXml.
 */
public class ParseXml {
	public static void main(String[] args) throws Exception {
		try (InputStream in = new FileInputStream(args[0])) {
			Element root = new DOMParser().parse(in);
			if (root == null) {
				System.err.println(args[0] + ": not well-formed XML");
				System.exit(1);
			}
			System.out.println(DOMUtils.writeTreeToXml(root));
		}
	}
}
