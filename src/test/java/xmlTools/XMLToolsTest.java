/*
 * Drives one XMLTools object through reading a template, editing it, writing, schema validation,
 * reloading, deleting nodes and replacing the root. Each call works on the document held from the
 * latest load or addRoot, so the steps depend on their order.
 */
package xmlTools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class XMLToolsTest {
	static final String BH = "http://www.eurofiling.info/eu/fr/esrs/Header/BasicHeader";
	static final String SCHEMA = "src/test/resources/header.xsd";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void readsEditsValidatesAndWritesDocuments() throws Exception {
		XMLTools xml = new XMLTools();
		File template = new File("src/test/resources/template.xml");
		// The schemaLocation value is a namespace and path pair, so it must end with the schema
		// path.
		assertTrue(xml.getAttributeValue(template, "BasicHeaderOnly", "xsi:schemaLocation").endsWith(" " + SCHEMA));
		assertEquals("BasicHeaderOnly", xml.getRootName(template));
		// The root's namespace differs from BH, which the template binds to prefix h.
		assertEquals("http://www.eurofiling.info/eu/fr/esrs/Header/BasicHeaderOnly", xml.getNamespaceURI());
		assertEquals("h", xml.getNSPrefix(BH));
		// An unbound URI gives null until addNSPrefix declares it.
		assertNull(xml.getNSPrefix("urn:x"));
		xml.addNSPrefix("xmlns:x", "urn:x");
		assertEquals("x", xml.getNSPrefix("urn:x"));
		// addParentNode returns the new File element, which addNode then fills.
		xml.addNode(xml.addParentNode("BasicHeaderOnly", "h:File"), "h:FilePath", "new.txt");

		File out = tmp.newFile("out.xml");
		xml.writeXml(out);
		assertTrue(Files.readString(out.toPath()).contains("<h:File><h:FilePath>new.txt</h:FilePath></h:File>"));
		assertTrue(xml.validateXML(out.getPath(), SCHEMA));
		xml.loadXML(out);
		// getNode returns the template's own earlier entry, not the one just added.
		assertEquals("old.txt", xml.getNode(BH, "FilePath").getTextContent());
		xml.deleteNodes(BH, "File");
		assertNull(xml.getNode(BH, "File"));
		// Only File elements are removed. Note stays.
		assertNotNull(xml.getNode(BH, "Note"));

		// The new document has just an Other root, so its output lacks the content the schema
		// requires.
		xml.addRoot(out, "Other");
		xml.addRootAttribute("id", "7");
		File other = tmp.newFile("other.xml");
		xml.writeXml(other);
		assertTrue(Files.readString(other.toPath()).contains("<Other id=\"7\"/>"));
		assertFalse(xml.validateXML(other.getPath(), SCHEMA));
	}
}
