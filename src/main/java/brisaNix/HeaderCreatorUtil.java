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
	 * Each setter writes straight into this one HeaderCreator, which is reused for every call.
	 */
	HeaderCreator headerCreator = new HeaderCreator();
	/**
	 * Null until doHeaderCreation has run once. Afterwards it is false only when createHeader
	 * wrote header.xml.
	 */
	Boolean errorFlag;


	public HeaderCreatorUtil (){}

	public void doHeaderCreation (String containerDir, String headerTemplate,String containerID) {
		setContainerDir(containerDir);
		setHeaderTemplate(headerTemplate);
		setContainerID(containerID);

		try {
			// createHeader returns false when the container is missing or the template is invalid.
			errorFlag = !headerCreator.createHeader();
			if (errorFlag)
				LOGGER.severe("No header document created at " + containerDir);
			else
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
