/*
 * Rewrites a WSDL file: it parses the input with namespace awareness, points each XML Schema
 * import at the location given for its namespace, and writes the result to destfile. When
 * typesFile is set, it then copies the first xsd:schema of that rewritten document into a new
 * document and adds namespace declarations. It keeps only the imports and the children whose name
 * matches typesPattern, and writes that schema out. The nested schemaLocation entries are the
 * shared state that drives both the import rewriting and the extra prefix declarations.
 */
package org.drarelio.tools.ant;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Fixes up a WSDL file by fixing the locations of the <xsd:import>
 * elements.  Can also extract types into a separate schema file.
 */
public class WsdlSetup extends Task {
	private static final String SCHEMA_NS = "http://www.w3.org/2001/XMLSchema";
		
	private static final String OECNRPC_NS = "http://xml.ssdt.nwoca.org/OECN-RPC/10";
	
	/**
	 * Filled by createSchemaLocation with one entry per nested element, in declaration order, and
	 * read by both replaceLocations and generateTypesSchema.
	 */
	private final List locations = new ArrayList();
	
	private String file;
	
	private String destfile;
	
	private String typesFile;
	
	/**
	 * The regex must match the whole name attribute, so the default keeps a child named
	 * "ServiceFault" but drops one named "FaultInfo".
	 */
	private String typesPattern = ".*Fault$";
	
	/**
	 * When false, no elementFormDefault is set, and whatever value the copied WSDL schema already
	 * carried stays in place.
	 */
	private boolean elementFormDefaultQualified = true;
	
	public void execute() {
		if (file == null) {
			throw new BuildException("must specify 'file' as input file");
		}
		
		if (destfile == null) {
			throw new BuildException("must specify 'destfile' as output file");
		}
		
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(true);
			// do not resolve external entities in the input file
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder builder = dbf.newDocumentBuilder();
			// A relative path is resolved by new File against the process working directory.
			Document wsdl = builder.parse(new File(getFile()));
			NodeList imports = wsdl.getElementsByTagNameNS(SCHEMA_NS, "import");
						
			for (int i = 0; i < imports.getLength(); i++) {
				replaceLocations((Element) imports.item(i));
			}
			
			TransformerFactory tFactory = TransformerFactory.newInstance();
			Transformer transformer = tFactory.newTransformer();

			DOMSource source = new DOMSource(wsdl);
			StreamResult result = new StreamResult(new File(getDestfile()));
			transformer.transform(source, result);
			
			// Runs after destfile is written and works from the same DOM, so the extracted schema
			// carries the rewritten schemaLocation values.
			if (typesFile != null) {
				generateTypesSchema(wsdl);
			}
		} catch (ParserConfigurationException e) {
			throw new BuildException(e);
		} catch (SAXException e) {
			throw new BuildException(e);
		} catch (IOException e) {
			throw new BuildException(e);
		} catch (TransformerException e) {
			throw new BuildException(e);
		}
	}
	
	/**
	 * Each entry whose namespace equals the import's namespace attribute overwrites
	 * schemaLocation, so with duplicate namespaces the last declared entry wins. An entry with a
	 * null namespace never matches.
	 */
	private void replaceLocations(Element imp) {
		String ns = imp.getAttribute("namespace");
		Iterator it = locations.iterator();
		
		while (it.hasNext()) {
			SchemaLocation loc = (SchemaLocation) it.next();
			if (ns.equals(loc.getNamespace())) {
				imp.setAttribute("schemaLocation", loc.getLocation());
			}
		}
	}
	
	private void generateTypesSchema(Document wsdl) throws BuildException {
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(true);
			DocumentBuilder builder = dbf.newDocumentBuilder();
			
			Document schema = builder.newDocument();
			
			// Takes the first schema element in document order; if the WSDL has none, root is
			// null, and the resulting exception is rethrown as a BuildException by the catch
			// below.
			Element root = (Element) wsdl.getElementsByTagNameNS(SCHEMA_NS, "schema").item(0);
			String targetNamespace = root.getAttribute("targetNamespace");
			
			// importNode makes a deep copy, so the removals below leave the WSDL DOM untouched.
			schema.appendChild(schema.importNode(root, true));
			
			root = schema.getDocumentElement();
			root.setAttribute("xmlns:xsd", SCHEMA_NS);
			if (isElementFormDefaultQualified()) {
				root.setAttribute("elementFormDefault", "qualified");
			}
			// Declaring the target namespace as the default lets unprefixed type references
			// resolve to it.
			root.setAttribute("xmlns", targetNamespace);
			root.setAttribute("xmlns:oecnrpc", OECNRPC_NS);
			
			Iterator it = locations.iterator();
			while (it.hasNext()) {
				SchemaLocation loc = (SchemaLocation) it.next();
				// Entries without a prefix only affect import rewriting.
				if (loc.getPrefix() != null) {
					root.setAttribute("xmlns:" + loc.getPrefix(), loc.getNamespace());
				}
			}
						
			boolean done = false;
			
			Pattern typesPat = Pattern.compile(getTypesPattern());
			
			// Removing a child shifts later siblings down in the live NodeList, so the index skips
			// the node right after each removal; passes repeat until one removes nothing. Example:
			// with children A, B and C where only C matches, pass one removes A, B moves to index
			// 0, and index 1 is C; pass two removes B; pass three removes nothing and ends the
			// loop.
			while (!done) {
				done = true;
				NodeList children = root.getChildNodes();
				for (int i = 0; i < children.getLength(); i++) {
					if (children.item(i).getNodeType() == Node.ELEMENT_NODE) {
						Element e = (Element) children.item(i);
						
						// Imports are kept whatever their name is. Non-element nodes such as
						// whitespace text are never removed.
						if (!e.getLocalName().equals("import")) {
							if (!typesPat.matcher(e.getAttribute("name")).matches()) {
								root.removeChild(e);
								done = false;
							}
						}	
					}
				}
			}
			
			TransformerFactory tFactory = TransformerFactory.newInstance();
			Transformer transformer = tFactory.newTransformer();

			DOMSource source = new DOMSource(schema);
			StreamResult result = new StreamResult(new File(getTypesFile()));
			transformer.transform(source, result);
		} catch (Exception e) {
			throw new BuildException(e);
		}
	}
	
	/**
	 * Ant calls this for each nested schemaLocation element and then sets its attributes on the
	 * returned object, which is already in the list.
	 */
	public SchemaLocation createSchemaLocation() {
		SchemaLocation loc = new SchemaLocation();
		locations.add(loc);
		return loc;
	}

	/**
	 * @return Returns the file.
	 */
	public String getFile() {
		return file;
	}

	/**
	 * @param file The file to set.
	 */
	public void setFile(String file) {
		this.file = file;
	}

	/**
	 * @return Returns the destfile.
	 */
	public String getDestfile() {
		return destfile;
	}

	/**
	 * @param destfile The destfile to set.
	 */
	public void setDestfile(String destfile) {
		this.destfile = destfile;
	}
	
	public String getTypesFile() {
		return typesFile;
	}

	public void setTypesFile(String typesFile) {
		this.typesFile = typesFile;
	}

	/**
	 * @return Returns the elementFormDefaultQualified.
	 */
	public boolean isElementFormDefaultQualified() {
		return elementFormDefaultQualified;
	}

	/**
	 * @param elementFormDefaultQualified The elementFormDefaultQualified to set.
	 */
	public void setElementFormDefaultQualified(boolean elementFormDefaultQualified) {
		this.elementFormDefaultQualified = elementFormDefaultQualified;
	}

	/**
	 * Inner class holding one namespace-to-location mapping plus an optional prefix that is
	 * declared on the extracted schema.
	 */
	public class SchemaLocation {
		private String namespace;
		
		private String location;
		
		private String prefix;

		/**
		 * @return Returns the namespace.
		 */
		public String getNamespace() {
			return namespace;
		}

		/**
		 * @param namespace The namespace to set.
		 */
		public void setNamespace(String namespace) {
			this.namespace = namespace;
		}

		/**
		 * @return Returns the location.
		 */
		public String getLocation() {
			return location;
		}

		/**
		 * @param location The location to set.
		 */
		public void setLocation(String location) {
			this.location = location;
		}
		
		/**
		 * @return Returns the prefix.
		 */
		public String getPrefix() {
			return prefix;
		}

		/**
		 * @param prefix The prefix to set.
		 */
		public void setPrefix(String prefix) {
			this.prefix = prefix;
		}
	}

	public String getTypesPattern() {
		return typesPattern;
	}

	public void setTypesPattern(String typesPattern) {
		this.typesPattern = typesPattern;
	}
}
