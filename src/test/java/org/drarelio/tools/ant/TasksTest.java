/*
 * Tests run targets of an Ant build file through BuildFileRule and compare the logged target
 * names, or the XML files written under target, with expected values. setUp reloads the build file
 * before each test, so changes one target makes to the project carry into later targets of the
 * same test but not into other tests. run executes one target and returns the rule's log, while
 * parse reads the generated files with a namespace-aware parser.
 */
package org.drarelio.tools.ant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.BuildFileRule;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Runs the tasks through Ant on src/test/resources/tasks.xml, whose targets echo their own names.
 */
public class TasksTest {
	@Rule
	public final BuildFileRule rule = new BuildFileRule();

	@Before
	public void setUp() {
		rule.configureProject("src/test/resources/tasks.xml");
	}

	private String run(String target) {
		rule.executeTarget(target);
		return rule.getLog();
	}

	private static Document parse(String file) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Namespace awareness lets getElementsByTagNameNS and getLocalName match elements by
		// namespace and local name.
		dbf.setNamespaceAware(true);
		return dbf.newDocumentBuilder().parse(new File(file));
	}

	@Test
	public void addDependencyRunsFirstAndSkipsMissingTarget() {
		// Running add first alters the project, so later targets in this test see the added
		// dependency.
		run("add");
		assertEquals("ac", run("c"));
	}

	@Test
	public void replaceTargetRunsWithAfterBothDependenciesAndLeavesWithAlone() {
		assertEquals("old target replaced by new", run("replace"));
		assertEquals("abcnew", run("old"));
		assertEquals("abnew", run("new"));
	}

	@Test
	public void replaceTargetLogsMissingTargetsAndGoesOn() {
		assertEquals("missing replacement target does not existgoes on", run("replace-missing"));
		// The full log is searched because the log returned by run above does not contain this
		// notice.
		assertTrue(rule.getFullLog().contains("missing to be replaced does not exist"));
		assertEquals("bcold", run("old"));
	}

	@Test
	public void wsdlSetupRewritesImportsWithTheLastLocationOfANamespace() throws Exception {
		run("wsdl");
		NodeList imports = parse("target/service.wsdl").getElementsByTagNameNS(
				"http://www.w3.org/2001/XMLSchema", "import");
		assertEquals("common.xsd", ((Element) imports.item(0)).getAttribute("schemaLocation"));
		assertEquals("money.xsd", ((Element) imports.item(1)).getAttribute("schemaLocation"));
	}

	@Test
	public void wsdlSetupWritesMatchingTypesAndImportsOnly() throws Exception {
		run("types");
		List<String> kept = new ArrayList<String>();
		Node n = parse("target/types.xsd").getDocumentElement().getFirstChild();
		for (; n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				kept.add(n.getLocalName() + " " + ((Element) n).getAttribute("name"));
			}
		}
		// Imports carry no name attribute, and getAttribute returns an empty string for an absent
		// one, hence the trailing space.
		assertEquals(Arrays.asList("import ", "import ", "element OrderFault"), kept);
	}

	@Test
	public void missingRequiredAttributesFail() {
		String[][] cases = {
			{"no-add-target", "'target' attribute is required"},
			{"no-add-depends", "'depends' attribute is required"},
			{"no-replace-target", "'target' attribute is required"},
			{"no-replace-with", "'with' attribute is required"},
			{"no-file", "must specify 'file' as input file"},
			{"no-destfile", "must specify 'destfile' as output file"},
		};
		for (String[] c : cases) {
			try {
				rule.executeTarget(c[0]);
				fail(c[0]);
			} catch (BuildException e) {
				// The target name is the assertion message, so a failure shows which case broke.
				assertEquals(c[0], c[1], e.getMessage());
			}
		}
	}
}
