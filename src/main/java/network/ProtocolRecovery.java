package network;

import renvoTro.BackupMetaContainer;

import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Fragment poll specific message utilities.
 */
public class ProtocolRecovery {
	
	
	public static String ROOT = "fragmentPoll";
	public static String RESPONSE = "fragmentResponse";
	private static final String FN = "fileName";
	private static final String FR = "fragment";
	
	public static final int UNKNOWN = 0;
	/** Poll for the fragments of one backup, the request carries its metadata. */
	public static final int FULL_REQUEST = 1;
	/** Poll for all backups whose file name contains a string. */
	public static final int FILENAME_REQUEST = 2;
	
	
	/**
	 * Creates a poll for the fragments of one backup.
	 * 
	 * @param meta - backup metadata
	 * @return byte[] - message
	 */
	public static byte[] buildRequest(BackupMetaContainer meta) {
		Document request = DocumentHelper.createDocument();
		Element root = request.addElement(ROOT);
		root.add(meta.getXmlDocument().getRootElement());
		return request.asXML().getBytes();
	}
	
	
	/**
	 * Creates a poll for all backups whose file name contains the given string.
	 * 
	 * @param filename - substring of the file name, "" for all backups
	 * @return byte[] - message
	 */
	public static byte[] buildRequest(String filename) {
		Document request = DocumentHelper.createDocument();
		request.addElement(ROOT).addElement(FN).setText(filename);
		return request.asXML().getBytes();
	}
	
	
	/**
	 * Returns the type of a poll.
	 * 
	 * @param msg - text message document
	 * @return - FULL_REQUEST, FILENAME_REQUEST or UNKNOWN
	 */
	public static int getRequestType(Document msg) {
		Element root = msg.getRootElement();
		if (root.getName().compareTo(ROOT) != 0)
			return UNKNOWN;
		if (root.element(BackupMetaContainer.ROOT) != null)
			return FULL_REQUEST;
		if (root.element(FN) != null)
			return FILENAME_REQUEST;
		return UNKNOWN;
	}
	
	
	/**
	 * Returns metadata parsed from a poll or a response.
	 * 
	 * @param msg - text message document
	 * @return - backup metadata
	 */
	public static BackupMetaContainer getMeta(Document msg) {
		return new BackupMetaContainer(msg.getRootElement().element(BackupMetaContainer.ROOT));
	}
	
	
	/**
	 * Returns the file name searched for by a poll.
	 * 
	 * @param msg - text message document
	 * @return - file name substring
	 */
	public static String getFilename(Document msg) {
		return msg.getRootElement().elementText(FN);
	}
	
	
	/**
	 * Creates the response to a poll: the metadata of a backup and the names 
	 * of its fragments stored on this host.
	 * 
	 * @param meta - backup metadata
	 * @param fragmentNames - names of the locally stored fragments
	 * @return byte[] - message
	 */
	public static byte[] buildResponse(BackupMetaContainer meta, String[] fragmentNames) {
		Document response = DocumentHelper.createDocument();
		Element root = response.addElement(RESPONSE);
		root.add(meta.getXmlDocument().getRootElement());
		for (String name : fragmentNames)
			root.addElement(FR).setText(name);
		return response.asXML().getBytes();
	}
	
	
	/**
	 * Returns the fragment names listed in a response.
	 * 
	 * @param msg - response document
	 * @return - fragment names
	 */
	public static String[] getFragments(Document msg) {
		List<Element> elements = msg.getRootElement().elements(FR);
		String[] names = new String[elements.size()];
		for (int i=0; i < names.length; i++)
			names[i] = elements.get(i).getTextTrim();
		return names;
	}
}
