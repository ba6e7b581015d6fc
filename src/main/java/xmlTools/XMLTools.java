/*
 * Holds one DOM document in a field: loadXML parses a file into it, or addRoot replaces it with a
 * new empty one, and the other methods read or edit it before writeXml saves it to a file. Parsing
 * is namespace-aware and does not resolve external entities. getRootName and getAttributeValue
 * reload the document from their file before reading it. addRoot needs docBuilder, which only
 * loadXML sets, so loadXML must run first. validateXML does not use the shared document; it checks
 * a file path against a schema.
 */
package xmlTools;

import java.io.File;
import java.io.IOException;
import java.util.logging.Logger;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class XMLTools {

	/**
	 * The document every instance method works on; it is null until loadXML or addRoot runs.
	 */
	Document doc;		
	
	private static Logger LOGGER = Logger.getLogger("xmlTools.XMLTools");
	DocumentBuilder docBuilder;
	
	
	
	/**
	 * Deletes the given nodes and their children
	 * 
	 * @param nsURI namespace
	 * @param tagName tag of the nodes that will be deleted within the namespace
	 * */
	public void deleteNodes(String nsURI, String tagName) {
		//delete all nodes named tagName within the nsURI namespace
		NodeList nodeList = doc.getElementsByTagNameNS(nsURI, tagName);
        // The NodeList is live, so each removal shrinks it. The loop always takes item 0 until
        // none are left: with three matches the length goes 3, 2, 1, 0.
        while (nodeList.getLength() > 0) {
        	Node element = nodeList.item(0);
        	NodeList elementList = element.getChildNodes();
        	// The child list is live too, so the children are removed one at a time from the front
        	// before their parent element is removed.
        	while(elementList.getLength() > 0) {
        		Node node = elementList.item(0);
        		node.getParentNode().removeChild(node);
        	}
        	element.getParentNode().removeChild(element);
         }
	}
	
	public void addNSPrefix(String prefix, String uri) {
		Element root = doc.getDocumentElement();
		// The prefix argument becomes the attribute's qualified name in the xmlns namespace, so
		// the declaration lands on the root element.
		root.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI,prefix,uri);
	}
	
	public String getNamespaceURI() {
		Element root = doc.getDocumentElement();
		return root.getNamespaceURI();
	}
	
	/**
	 * Gets the namespace prefix currently assigned to the given namespace
	 * 
	 * @param uri namespace
	 * @return the prefix bound to the namespace, or null if there is none
	 */
	public String getNSPrefix(String uri) {
		// A Document resolves the prefix through its document element, so only bindings visible
		// there are found.
		return doc.lookupPrefix(uri);
	}
	
	public void loadXML(File file) 
		throws IOException, SAXException, ParserConfigurationException {
		
		DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
		// Namespace awareness lets getElementsByTagNameNS and getNamespaceURI see namespace URIs.
		docFactory.setNamespaceAware(true);
		// do not resolve external entities while parsing
		docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		docBuilder = docFactory.newDocumentBuilder();
		doc = docBuilder.parse(file);
		
	}
	
	public void addNode(Node parentNode, String child, String value) {
		
		if (doc != null) {
			// The element is created without a namespace; if parentNode is null it is never
			// attached to the tree.
			Element childNode = doc.createElement(child);
			if(childNode != null){
				childNode.appendChild(doc.createTextNode(value));
				if(parentNode != null){
					parentNode.appendChild(childNode);
				}
			}
		}
	}
	
	public Node getNode(String nsURI, String tagName) {
		
		NodeList nodeList = doc.getElementsByTagNameNS(nsURI, tagName);
		
		//get the first matching tag, or null if there is none
		return nodeList.item(0);
		
	}
	
	public Node addParentNode(String root, String parent) {
		Node parentNode = null;
		if (doc != null) {
			parentNode = doc.createElement(parent);
			// Matching is by tag name, not namespace, and an element named root must already
			// exist.
			doc.getElementsByTagName(root).item(0).appendChild(parentNode);
		}
		return parentNode;
	}
	
	public String getRootName(File file)
	throws IOException, SAXException, ParserConfigurationException {
		
		String root = null;
		
		// This replaces the shared document, discarding any unsaved edits.
		loadXML(file);
		
		if (doc != null) {
			root = doc.getDocumentElement().getNodeName();
		}
		
		return root;
	}
	
	public String getAttributeValue(File file, String element, String attribute) 
		throws IOException, SAXException, ParserConfigurationException {
		 
		String attrValue = "";
		 
		 loadXML(file);
		 
		 if (doc != null) {
			 // This reads the first element with that tag, and both the element and the attribute
			 // must be present.
			 attrValue = doc.getElementsByTagName(element).item(0).getAttributes().getNamedItem(attribute).getNodeValue();
		 }
		 
		return attrValue;
	}
	
	public void writeXml(File file) throws TransformerException {
		 TransformerFactory transformerFactory = TransformerFactory.newInstance();
		 Transformer transformer = transformerFactory.newTransformer();
		 DOMSource source = new DOMSource(doc);
		  StreamResult result = new StreamResult(file);
		  // A transformer with no stylesheet copies the DOM to the file unchanged.
		  transformer.transform(source, result);
		  LOGGER.info(file.getName() + " created successfully at " + file.getPath());
	}
	
	public Boolean validateXML(String xmlDoc, String schemaLoc) throws SAXException, IOException{ 
		File xml = new File(xmlDoc);
		Source xmlFile = new StreamSource(xml);
		// schemaLoc is taken as a system ID string, while xmlDoc is wrapped as a File.
		Source schemaFile = new StreamSource(schemaLoc);
		SchemaFactory schemaFactory = SchemaFactory
		    .newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
		Schema schema = schemaFactory.newSchema(schemaFile); 
		Validator validator = schema.newValidator();
		// do not load external DTDs from the validated document
		validator.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "");
		 // Only a SAXException from validation becomes false; an IOException still propagates to
		 // the caller.
		 try {
		   validator.validate(xmlFile);
		   LOGGER.info(xmlFile.getSystemId() + " is valid.");
		   return true;
		 }
		 catch (SAXException e) {
		   LOGGER.severe("Unable to validate " + xmlFile.getSystemId() + ". Exception: " + e.getLocalizedMessage());
		   return false;
		 } 
	}
	
	public void addRoot(File file, String root) {
		// This replaces the current document with an empty one, so earlier content is lost.
		doc = docBuilder.newDocument();
		Element rootElement = doc.createElement(root);
		doc.appendChild(rootElement);
	}
	
	public void addRootAttribute(String attrName, String attrValue) throws SAXException, IOException{
		if(doc != null){
			Attr attrN = doc.createAttribute(attrName);
			
			attrN.setValue(attrValue);
			
			// setAttributeNode replaces any existing root attribute with the same name.
			doc.getDocumentElement().setAttributeNode(attrN);
		}
	}
	
}
