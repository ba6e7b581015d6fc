/*
 * Command-line form of the header build: main parses the arguments and, only when loadArgs accepts
 * them, runs launch and logs the elapsed time. parse turns the arguments into the options map,
 * checkArgs copies -c, -cid and -h from it into static fields, and launch reads those fields to
 * build header.xml in the container. launch deletes the old header, lists the container's files,
 * validates and copies the template or writes a skeleton, then replaces the ReportDataContext and
 * File entries. Errors are logged rather than thrown, so main ends normally even when no header is
 * written.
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
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.w3c.dom.Node;
import org.xml.sax.SAXException;

import xmlTools.XMLTools;

/**
 *	Takes a container path directory and the header template document for input
 *  
 *  Launch with args:
 *  	- c: full container directory path (where header.xml will be)
 *  	- h: header template file path 
 *  	- cid : container id
 *  Creates a header.xml document located in the given container
 */

public class LaunchHeaderCreator {
	private static Logger LOGGER = Logger.getLogger("brisaNix.LaunchHeaderCreator");
	/**
	 * Flags that take a value; parse consumes the argument after any of them. Filled by
	 * initUsedArgs, which loadArgs calls before parse.
	 */
	HashSet<String> usedFlags = new HashSet<String>();
	/**
	 * Maps each dashed argument to its value, or to null when it takes no value or comes last.
	 */
	Map<String,String> options = new HashMap<String,String>();
	boolean argsError = false;
	URI containerPath;
	/**
	 * Arguments without a leading dash, listed by loadArgs in its warning.
	 */
	List<String> listErrorArgs = new ArrayList<String>();
	/**
	 * Static fields filled by checkArgs and read by launch; containerDir and containerID are set
	 * only when their option has a non-blank value.
	 */
	static String containerDir;
	static String containerID;
	static String headerTemplate;
	File header;
	File headerTemplateFile;
	File containerFile;
	/**
	 * main creates one instance per run, so this list starts empty; launch does not clear it.
	 */
	List<String> allRelativeFilePaths = new ArrayList<String>();
	public static void main(String [] args){
		long startTime = System.currentTimeMillis();
		LaunchHeaderCreator hc = new LaunchHeaderCreator ();
		// launch runs only when loadArgs returns true; otherwise the usage warning is the only
		// output.
		if(hc.loadArgs(args)){
			hc.launch();
			long endTime = System.currentTimeMillis();
			LOGGER.info("Header document processing completed in " + (endTime - startTime) + " milliseconds");
		}
	}

	public void launch(){
		
		String basicHeaderNS = "http://www.eurofiling.info/eu/fr/esrs/Header/BasicHeader";
		Boolean isNewHeader = false;
		
		if ((headerTemplate == null) || headerTemplate.equals(""))
			isNewHeader = true;
		
		Boolean isValid = false;

		String root = "";
		try {
			containerFile = new File(containerDir);
			// When the container directory does not exist, launch neither builds a header nor logs
			// anything.
			if(containerFile.exists()){
				containerPath = containerFile.toURI();
				header = new File(containerDir + File.separator + "header.xml");
				if (header.exists())
					header.delete();
				// The old header is deleted before listing so it is not counted among the
				// container's files.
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

					try {
						if (headerTemplateFile != null) {
							root = xml.getRootName(headerTemplateFile);
							String schemaLoc = null;
								// Takes the last .xsd location among the space-separated namespace
								// and location tokens of the template root's xsi:schemaLocation.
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
							
							if (headerTemplateFile != null)
								copyFile(headerTemplateFile,header);
							
							if (isNewHeader){
								header = new File(containerDir + File.separator + "header.xml");
								if(!header.exists())
									header.createNewFile();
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
								// The template's own prefix for the BasicHeader namespace is
								// reused; bh is declared only when the template has none.
								nSPrefix = xml.getNSPrefix(basicHeaderNS);
								if (nSPrefix == null){
									xml.addNSPrefix("xmlns:bh",basicHeaderNS);
									nSPrefix = "bh";
								}
							}

							Node basicHeaderNode = xml.getNode(xml.getNamespaceURI(),"BasicHeaderOnly");

							if (basicHeaderNode == null) {
								basicHeaderNode = xml.addParentNode(root,"BasicHeaderOnly");
							}

							// Earlier ReportDataContext and File entries from the template are
							// removed before fresh ones are added.
							xml.deleteNodes(basicHeaderNS, "ReportDataContext");
							xml.deleteNodes(basicHeaderNS, "File");

								
							parent = xml.addParentNode(basicHeaderNode.getNodeName(),nSPrefix+":"+"ReportDataContext");
							xml.addNode(parent, nSPrefix+":"+"ReportReferenceID", containerID);

							for(int z=0; z<allRelativeFilePaths.size(); z++){
								parent = xml.addParentNode(basicHeaderNode.getNodeName(),nSPrefix+":"+"File");
								if (parent != null)
									xml.addNode(parent, nSPrefix+":"+"FilePath", allRelativeFilePaths.get(z));
							}

							// A failed write is only logged, so launch still returns normally.
							try {
								xml.writeXml(header);
							} catch (TransformerException e) {
								LOGGER.severe("An error occurred in creating the header.xml document. " + e.toString());
							}
						}
						else LOGGER.severe("The header template " + headerTemplateFile.getPath() + " is not valid.");
					} catch (IOException e) {
						LOGGER.severe ("An error occurred in parsing document " +header.getPath() + ". " + e.toString());
					} catch (SAXException e) {
						LOGGER.severe ("An error occurred in parsing document " +header.getPath() + ". " + e.toString());
					} catch (ParserConfigurationException e) {
						LOGGER.severe ("An error occurred in parsing document " +header.getPath() + ". " + e.toString());
					}
				}
			}
		} catch (IOException e) {
			LOGGER.severe("Unable to access file(s) located at " + containerDir + ". " + e.toString());
		}
	}

	/**
	 * Rejects the arguments and logs usage when either parse found stray arguments or checkArgs
	 * produced any message.
	 */
	public boolean loadArgs(String [] args) {
		initUsedArgs ();

		boolean resFlag = false;
		boolean parseError = parse(args);
		String resStr = checkArgs();
		if (parseError)
			resStr = resStr + "Unexpected arguments: " + listErrorArgs + "\n";
		// An empty message means -c and -cid were both given with non-blank values and nothing
		// else.
		if (resStr.length() == 0){
			resFlag = true;
		}
		else {
			LOGGER.warning("Syntax error. Use with params:\n" + resStr );
			resFlag = false;
		}
		return resFlag;
	}

	/**
	 * Only these three flags consume a following value in parse.
	 */
	public void initUsedArgs (){
		usedFlags.add("-h");
		usedFlags.add("-c");
		usedFlags.add("-cid");
	}

	public String checkArgs(){
		String strRes = "";
		String param;
		String message;

		// With no dashed arguments at all, only the general usage line is returned.
		if (options == null || options.isEmpty()){
			message = "-c containerdirectory -cid container id -h header template ";
			strRes = strRes + message;
		}
		else{

			param = "-c";
			message = "Missing parameter -c. Use: -c container directory\n";
			// A blank or whitespace-only value counts as missing; a present value is stored
			// trimmed.
			if(options.get(param) != null && options.get(param).trim().length() != 0  )
				containerDir = options.get(param).trim();
			else
				strRes = strRes + message;

			param = "-cid";
			message = "Missing parameter -cid. Use: -cid container id\n";
			if(options.get(param) != null && options.get(param).trim().length() != 0  )
				containerID = options.get(param).trim();
			else
				strRes = strRes + message;

			param = "-h";
			// -h is optional: absent, or last with no value, it leaves headerTemplate null, which
			// makes launch write a new skeleton header; a value of only spaces trims to empty with
			// the same effect.
			if(options.containsKey(param) && (options.get(param) != null) )
				headerTemplate = options.get(param).trim();
			else
				headerTemplate = null;
		}		
		return strRes;
	}

	private boolean parse(String []args){
		for (int n=0; n<args.length; n++) {
			// An empty argument has no dash, so it is collected as an error.
			if (args[n].startsWith("-")) {
				String name = args[n];
				String value = null;
				// A known flag takes the next argument even if it starts with a dash, so "-c -cid
				// 7" stores "-cid" under -c and then reports "7" as unexpected. A dashed name not
				// in usedFlags is stored with null and takes nothing.
				if (usedFlags.contains(args[n])) {
					if (n < args.length - 1){
						n++;
						value = args[n];
					}
				} 
				// A repeated flag overwrites its earlier value.
				options.put(name, value); 
			}
			else {
				listErrorArgs.add(args[n]);
				argsError=true;
			}
		}
		// Arguments without a dash are collected as errors, and loadArgs reports them.
		return argsError;
	}
	
	/**
	 * Generates a list of files inside the container directory 
	 * Given a File, this function fetches all files inside all directories and stores their paths,
	 * relative to the container directory, in allRelativeFilePaths
	 * @param file, a container directory 
	 * @throws IOException
	 */
	private void listFiles(File file) throws IOException{
		if (file.exists() && (file.listFiles() != null))
		{
			File[] fileNames = file.listFiles();
			for(int i=0; i<fileNames.length; i++){
				if (!fileNames[i].isDirectory())
				{
					URI absolutePath = fileNames[i].toURI();
					// Paths are relative to containerPath, which launch sets before calling
					// listFiles; a file at container/sub/a.xml yields sub/a.xml.
					URI relativePath = containerPath.relativize(absolutePath);
					allRelativeFilePaths.add(relativePath.toString());
				}
				else
					listFiles (fileNames[i]);
			}
		}
	}
	

	/**
	 * Copies the source file to the given destination filepath
	 * 
	 * @param A source file 
	 * @param the destination file path
	 * @throws IOException
	 */
	public void copyFile( File source, File dest ) throws IOException {
		// Overwrites dest; try-with-resources closes both streams even when a read or write fails.
		try (InputStream inStream = new FileInputStream(source);
				OutputStream outStream = new FileOutputStream(dest)) {
			byte[] buffer = new byte[1024];

			int length;
			//copy the file content in bytes 
			while ((length = inStream.read(buffer)) > 0){
				outStream.write(buffer, 0, length);
			}
		}
	}

	/**
	 * Returns the double extension when the dot before the last one lies after the last slash:
	 * "a/b.tar.gz" gives ".tar.gz", while "dir.v1/H.xsd" gives ".xsd" because its earlier dot
	 * precedes the slash; no dot gives an empty string.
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
