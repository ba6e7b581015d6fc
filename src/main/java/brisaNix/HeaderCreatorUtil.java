package brisaNix;

import java.io.IOException;
import java.util.logging.Logger;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.xml.sax.SAXException;

/**
 *	Takes a container path directory and the header template document for input
 *  
 *  Parameters of doHeaderCreation:
 *  	- containerDir: full container directory path (where header.xml will be)
 *  	- headerTemplate: header template file path 
 *  	- containerID : container id
 *  Creates a header.xml document located in the given container
 */

public class HeaderCreatorUtil {
	private static Logger LOGGER = Logger.getLogger("brisaNix.HeaderCreatorUtil");
	/**
	 * Each setter writes straight into this one HeaderCreator, so its file list builds up across
	 * calls.
	 */
	HeaderCreator headerCreator = new HeaderCreator();
	/**
	 * Null until doHeaderCreation has run once. Afterwards it is false only when createHeader
	 * returned without an exception.
	 */
	Boolean errorFlag;


	public HeaderCreatorUtil (){}

	public void doHeaderCreation (String containerDir, String headerTemplate,String containerID) {
		setContainerDir(containerDir);
		setHeaderTemplate(headerTemplate);
		setContainerID(containerID);

		try {
			// createHeader also returns normally when the container is missing or the template is
			// invalid, so a false flag and the success message do not prove header.xml was
			// written.
			headerCreator.createHeader();
			errorFlag=false;
			LOGGER.info("Header document successfully created at " + containerDir);
		} catch (SAXException e) {
			LOGGER.severe ("An error occurred in parsing document " +headerTemplate + ". " + e.toString());
			errorFlag=true;
		} catch (ParserConfigurationException e) {
			LOGGER.severe ("An error occurred in parsing document " +headerTemplate + ". " + e.toString());
			errorFlag=true;
		} catch (TransformerException e) {
			LOGGER.severe("An error occurred in creating the header.xml document. " + e.toString());
			errorFlag=true;
		} catch (IOException e) {
			LOGGER.severe ("An error occurred in parsing document " +headerTemplate + ". " + e.toString());
			errorFlag=true;
		}
	}


	public void setContainerDir(String containerDir) {
		headerCreator.containerDir = containerDir;
	}

	public void setHeaderTemplate(String headerTemplate) {
		headerCreator.headerTemplate = headerTemplate;
	}

	public void setContainerID(String containerID) {
		headerCreator.containerID = containerID;
	}

	public Boolean isErrorFlag() { return errorFlag;	}
}
