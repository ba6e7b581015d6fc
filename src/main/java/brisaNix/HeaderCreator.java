/*
 * createHeader first deletes any old header.xml in the container, then walks the container tree
 * through listFiles to gather each file's path relative to the container, so the old header never
 * appears in its own file list. A template is validated against the last .xsd entry of its root's
 * xsi:schemaLocation before it is copied in; without a template a fixed skeleton is written
 * instead. The result is reloaded through XMLTools, stripped of earlier ReportDataContext and File
 * elements in the BasicHeader namespace, and refilled with one ReportReferenceID and one FilePath
 * per collected path.
 */
package brisaNix;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.w3c.dom.Node;
import org.xml.sax.SAXException;

import xmlTools.XMLTools;

/**
 * Builds header.xml in containerDir: it either copies the template and fills it in, or, with no
 * template, writes an empty BasicHeaderOnly document and fills that. Fields must be set before
 * createHeader runs; it returns true only when header.xml was written.
 */
public class HeaderCreator {
	private static Logger LOGGER = Logger.getLogger("brisaNix.HeaderCreator");
	public String containerDir;
	public String containerID;
	public String headerTemplate;
	/**
	 * Set from containerDir by createHeader and used by listFiles as the base for relative paths,
	 * so it must be set before listFiles runs.
	 */
	URI containerPath;
	/**
	 * Cleared at the start of each createHeader, so a header lists only its own container's files.
	 */
	List<String> allRelativeFilePaths = new ArrayList<String>();
	
	/**
	 * Parsing, validation, write and file errors propagate to the caller; a missing container or a
	 * template that fails validation yields false without an exception.
	 */
	public boolean createHeader () throws SAXException, ParserConfigurationException, TransformerException, IOException{
		String basicHeaderNS = "http://www.eurofiling.info/eu/fr/esrs/Header/BasicHeader";

		File headerTemplateFile = null;
		File header = null;
		File containerFile = new File(containerDir);
		Boolean isNewHeader = false;
		
		if ((headerTemplate == null) || headerTemplate.equals(""))
			isNewHeader = true;
		Boolean isValid = false;

		String root = "";
		if(containerFile.exists()){
			containerPath = containerFile.toURI();
			header = new File(containerDir + File.separator + "header.xml");
				// Deleting before listFiles keeps the previous header.xml out of the collected
				// paths.
				if (header.exists())
					header.delete();
				allRelativeFilePaths.clear();
				listFiles (containerFile);

				if (headerTemplate != null && !headerTemplate.equals(""))
					headerTemplateFile = new File(headerTemplate);
				else 
					isNewHeader = true;

				if ((headerTemplateFile == null && !isNewHeader) || !containerFile.exists()) {
					LOGGER.severe("No header template document found, could not create header.xml");
				}
				else {
					XMLTools xml = new XMLTools ();

					if (headerTemplateFile != null) {
						root = xml.getRootName(headerTemplateFile);
						String schemaLoc = null;
						// xsi:schemaLocation holds space-separated namespace and location tokens;
						// the loop keeps the last token whose extension is .xsd, so "ns
						// a/Header.xsd" gives "a/Header.xsd".
						String [] schemaLocs = xml.getAttributeValue(headerTemplateFile, root,"xsi:schemaLocation").split(" ");
						
						for (int i=0; i<schemaLocs.length; i++){
							if (getExtension (schemaLocs[i]).equals(".xsd")){
								schemaLoc = schemaLocs[i];
							}
						}

						isValid = xml.validateXML(headerTemplateFile.getPath(), schemaLoc); 
					}
					else
						isValid = true;


					if (isValid){

						// The template is copied byte for byte, so its other content stays and
						// only ReportDataContext and File elements are replaced later.
						if (headerTemplateFile != null)
							copyFile(headerTemplateFile,header);

						if (isNewHeader){
							header = new File(containerDir + File.separator + "header.xml");
							if(!header.exists())
								header.createNewFile();
							// Opened without append, so any content is replaced by a skeleton
							// whose root already binds bh to the BasicHeader namespace.
							try (FileOutputStream headerOut = new FileOutputStream(header, false)) {
								String headerXml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
										+"<BasicHeaderOnly xmlns=\"http://www.eurofiling.info/eu/fr/esrs/Header/BasicHeaderOnly\""
										+" xmlns:bh=\"http://www.eurofiling.info/eu/fr/esrs/Header/BasicHeader\""
										+" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"http://www.eurofiling.info/eu/fr/esrs/Header/BasicHeaderOnly http://www.eurofiling.info/eu/fr/esrs/Header/BasicHeaderOnly.xsd\"></BasicHeaderOnly>";
								headerOut.write(headerXml.getBytes());
							}
						}

						xml = new XMLTools ();
						xml.loadXML(header);

						Node parent;

						String nSPrefix;
						if (isNewHeader){
							nSPrefix = "bh";
							root = xml.getRootName(header);
						}
						else {
							// A template may bind the BasicHeader namespace to its own prefix;
							// that prefix is reused so new elements match, and bh is declared only
							// when no binding exists.
							nSPrefix = xml.getNSPrefix(basicHeaderNS);
							if (nSPrefix == null){
								xml.addNSPrefix("xmlns:bh",basicHeaderNS);
								nSPrefix = "bh";
							}
						}

						// When no BasicHeaderOnly element exists, one is added under the root and
						// the new elements go inside it.
						Node basicHeaderNode = xml.getNode(xml.getNamespaceURI(),"BasicHeaderOnly");

						if (basicHeaderNode == null) {
							basicHeaderNode = xml.addParentNode(root,"BasicHeaderOnly");
						}

						// Removing earlier entries first keeps repeated runs on one template from
						// piling up duplicate contexts or file lists.
						xml.deleteNodes(basicHeaderNS, "ReportDataContext");
						xml.deleteNodes(basicHeaderNS, "File");


						parent = xml.addParentNode(basicHeaderNode.getNodeName(),nSPrefix+":"+"ReportDataContext");
						xml.addNode(parent, nSPrefix+":"+"ReportReferenceID", containerID);

						// One File element with a FilePath child is added per collected path, in
						// the order listFiles found them.
						for(int z=0; z<allRelativeFilePaths.size(); z++){
							parent = xml.addParentNode(basicHeaderNode.getNodeName(),nSPrefix+":"+"File");
							if (parent != null)
								xml.addNode(parent, nSPrefix+":"+"FilePath", allRelativeFilePaths.get(z));
						}

						xml.writeXml(header);
						return true;
					}
					else LOGGER.severe("The header template " + headerTemplateFile.getPath() + " is not valid.");
				}
		}
		return false;
	}

	/**
	 * Generates a list of files inside the container directory 
	 * Given a File, this function fetches all files inside all directories and stores their paths,
	 * relative to the container directory, in allRelativeFilePaths
	 * @param file, a container directory 
	 * @throws IOException
	 */
	private void listFiles(File file) throws IOException{
		// listFiles returns null for a non-directory or on an I/O error, and then nothing is
		// added.
		if (file.exists() && (file.listFiles() != null)){
			File[] fileNames = file.listFiles();
			for(int i=0; i<fileNames.length; i++){
				if (!fileNames[i].isDirectory())
				{
					URI absolutePath = fileNames[i].toURI();
					// Relativizing against the container URI turns container/sub/a.xml into
					// sub/a.xml; directories are only recursed into, never listed themselves.
					URI relativePath = containerPath.relativize(absolutePath);
					allRelativeFilePaths.add(relativePath.toString());
				}
				else
					listFiles (fileNames[i]);
			}
		}
	}

	private void copyFile( File source, File dest ) throws IOException {
	    try (InputStream inStream = new FileInputStream(source);
	    		OutputStream outStream = new FileOutputStream(dest)) {
		    byte[] buffer = new byte[1024];

		    int length;
		    while ((length = inStream.read(buffer)) > 0){
			    outStream.write(buffer, 0, length);
		    }
	    }
	}
	
	/**
	 * For "a/b.tar.gz" the dot before the last one, at 3, lies after the slash at 1, giving
	 * ".tar.gz"; for "dir.v1/H.xsd" the earlier dot precedes the slash, giving ".xsd"; no dot
	 * gives an empty string.
	 */
	private String getExtension(String fileName) {
	    if (fileName.lastIndexOf(".") == -1)
	    	return "";
	    String firstPart = fileName.substring(0, fileName.lastIndexOf("."));
	    String shortExt = fileName.substring(fileName.lastIndexOf("."), fileName.length());

	    int separator = fileName.lastIndexOf("/");
	    if ((firstPart.lastIndexOf(".") != -1) && (firstPart.lastIndexOf(".") > separator)) {
	    	return fileName.substring(firstPart.lastIndexOf("."), fileName.length());
	    }
	    else return shortExt;
	}
}
