/*
 * Checks that a container folder gets a header.xml listing each of its files by relative path
 * under one report reference ID. It runs through both the command line (LaunchHeaderCreator.main)
 * and the library (HeaderCreatorUtil), with and without a template. Each test builds fresh folders
 * in a JUnit temporary folder with container and template, then runs the creator. It then parses
 * the written header.xml namespace-aware and compares sorted text values of elements in the BH
 * namespace. Failure cases check that no header.xml appears, that the library's error flag is set,
 * and that the command line logs a syntax warning.
 */
package brisaNix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * The command line (LaunchHeaderCreator.main) and the library (HeaderCreatorUtil) on real
 * container folders. TEMPLATE and its schema are read from the project root.
 */
public class HeaderCreationTest {
	/**
	 * All lookups match by this namespace URI rather than by prefix, so templates may bind it to
	 * any prefix.
	 */
	static final String BH = "http://www.eurofiling.info/eu/fr/esrs/Header/BasicHeader";
	/**
	 * The path is relative, so tests must run with the project root as working directory.
	 */
	static final String TEMPLATE = "src/test/resources/template.xml";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void commandLineWritesNewHeaderAndRerunReplacesEntries() throws Exception {
		File dir = container("a.txt", "sub/b.txt");
		// The second run on the same folder must replace the entries, not add to them, and must
		// not list the header.xml written by the first run.
		for (int run = 0; run < 2; run++) {
			LaunchHeaderCreator.main(new String[] {"-c", dir.getPath(), "-cid", "R1"});
			Document doc = header(dir);
			assertEquals("BasicHeaderOnly", doc.getDocumentElement().getLocalName());
			assertEquals(List.of("R1"), values(doc, "ReportReferenceID"));
			// A nested file is listed by its path relative to the container, with a forward slash.
			assertEquals(List.of("a.txt", "sub/b.txt"), values(doc, "FilePath"));
		}
	}

	@Test
	public void commandLineFillsTemplateUnderItsOwnPrefix() throws Exception {
		File dir = container("a.txt");
		LaunchHeaderCreator.main(new String[] {"-c", dir.getPath(), "-cid", "R2", "-h", TEMPLATE});
		Document doc = header(dir);
		// The template's own Note content survives the fill.
		assertEquals(List.of("kept"), values(doc, "Note"));
		assertEquals(List.of("R2"), values(doc, "ReportReferenceID"));
		assertEquals(List.of("a.txt"), values(doc, "FilePath"));
		// New File entries take the prefix h that the template already binds to BH.
		assertEquals("h", doc.getElementsByTagNameNS(BH, "File").item(0).getPrefix());
	}

	@Test
	public void wrappingOrPrefixedTemplateRootGetsTheEntries() throws Exception {
		String content = Files.readString(new File(TEMPLATE).toPath());
		// Two variants of the template: the root renamed to Wrap, and the root given the prefix o.
		String[] templates = {
				template(content.replace("<BasicHeaderOnly", "<Wrap").replace("</BasicHeaderOnly>", "</Wrap>")),
				template(content.replace("<BasicHeaderOnly xmlns=", "<o:BasicHeaderOnly xmlns:o=")
						.replace("</BasicHeaderOnly>", "</o:BasicHeaderOnly>"))};
		// Each variant goes through both the command line and the library on separate fresh
		// containers, so both paths are held to the same result.
		for (String template : templates) {
			File cli = container("a.txt");
			LaunchHeaderCreator.main(new String[] {"-c", cli.getPath(), "-cid", "R3", "-h", template});
			File lib = container("a.txt");
			new HeaderCreatorUtil().doHeaderCreation(lib.getPath(), template, "R3");
			for (File dir : new File[] {cli, lib}) {
				Document doc = header(dir);
				assertEquals(List.of("a.txt"), values(doc, "FilePath"));
				assertEquals("BasicHeaderOnly", doc.getElementsByTagNameNS(BH, "File").item(0).getParentNode().getLocalName());
			}
		}
	}

	@Test
	public void invalidOrMissingTemplateOrContainerWritesNoHeaderAndSetsErrorFlag() throws Exception {
		File dir = container("a.txt");
		// Inserting an undeclared Bogus element makes the template invalid. The second case points
		// at a file that does not exist.
		String invalid = template(Files.readString(new File(TEMPLATE).toPath()).replace("<h:Note>", "<Bogus/><h:Note>"));
		String missing = new File(tmp.getRoot(), "missing.xml").getPath();
		for (String template : new String[] {invalid, missing}) {
			// The command line exposes no error flag, so only the absence of header.xml is checked
			// there.
			LaunchHeaderCreator.main(new String[] {"-c", dir.getPath(), "-cid", "R4", "-h", template});
			assertFalse(new File(dir, "header.xml").exists());
			HeaderCreatorUtil util = new HeaderCreatorUtil();
			util.doHeaderCreation(dir.getPath(), template, "R4");
			assertTrue(util.isErrorFlag());
			assertFalse(new File(dir, "header.xml").exists());
		}
		// A container folder that does not exist sets the flag even without a template.
		HeaderCreatorUtil util = new HeaderCreatorUtil();
		util.doHeaderCreation(new File(tmp.getRoot(), "no-such-dir").getPath(), null, "R4");
		assertTrue(util.isErrorFlag());
	}

	@Test
	public void commandLineRefusesBadArgumentsAndWritesNothing() throws Exception {
		File dir = container("a.txt");
		List<String> log = new ArrayList<String>();
		// Collects every message logged by the launcher. Only the latest one is checked after each
		// run.
		Handler handler = new Handler() {
			public void publish(LogRecord record) { log.add(record.getMessage()); }
			public void flush() {}
			public void close() {}
		};
		Logger.getLogger("brisaNix.LaunchHeaderCreator").addHandler(handler);
		// The cases are no arguments, -cid with no value, and an unexpected token. named[i] is the
		// text that case's warning must contain.
		String[][] argsList = {{}, {"-c", dir.getPath(), "-cid"}, {"-c", dir.getPath(), "extra", "-cid", "R5"}};
		String[] named = {"-c containerdirectory", "Missing parameter -cid", "extra"};
		for (int i = 0; i < argsList.length; i++) {
			LaunchHeaderCreator.main(argsList[i]);
			String warning = log.get(log.size() - 1);
			assertTrue(warning, warning.startsWith("Syntax error") && warning.contains(named[i]));
			assertFalse(new File(dir, "header.xml").exists());
		}
		// Detached so later tests no longer feed this list.
		Logger.getLogger("brisaNix.LaunchHeaderCreator").removeHandler(handler);
	}

	@Test
	public void libraryGivesEachContainerOnlyItsOwnFiles() throws Exception {
		// One util instance is reused. The second header must hold only the second container's
		// file and ID, and the flag must stay clear after each call.
		File first = container("a.txt");
		File second = container("b.txt");
		HeaderCreatorUtil util = new HeaderCreatorUtil();
		util.doHeaderCreation(first.getPath(), null, "1");
		assertFalse(util.isErrorFlag());
		util.doHeaderCreation(second.getPath(), null, "2");
		assertFalse(util.isErrorFlag());
		assertEquals(List.of("2"), values(header(second), "ReportReferenceID"));
		assertEquals(List.of("b.txt"), values(header(second), "FilePath"));
	}

	/**
	 * Each name is a relative path. Parent folders are created first, and each file's content is
	 * its own name.
	 */
	File container(String... files) throws Exception {
		File dir = tmp.newFolder();
		for (String name : files) {
			File file = new File(dir, name);
			file.getParentFile().mkdirs();
			Files.writeString(file.toPath(), name);
		}
		return dir;
	}

	String template(String content) throws Exception {
		File file = tmp.newFile();
		Files.writeString(file.toPath(), content);
		return file.getPath();
	}

	/**
	 * Namespace awareness is needed for getElementsByTagNameNS and getLocalName to match anything.
	 */
	static Document header(File dir) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		return factory.newDocumentBuilder().parse(new File(dir, "header.xml"));
	}

	static List<String> values(Document doc, String localName) {
		NodeList nodes = doc.getElementsByTagNameNS(BH, localName);
		List<String> values = new ArrayList<String>();
		for (int i = 0; i < nodes.getLength(); i++)
			values.add(nodes.item(i).getTextContent());
		// Sorting makes comparisons independent of element order, e.g. a.txt before sub/b.txt.
		Collections.sort(values);
		return values;
	}
}
