package network;

import renvoTro.BackupMetaContainer;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Backup specific message utilities.
 */
public class ProtocolBackup {
	

	
	/**
	 * Returns metadata parsed from a message.
	 * 
	 * @param msg - text message document
     * @return - backup metadata
     * @throws - IllegalArgumentException if process failed
	 */
	public static BackupMetaContainer parseRequest(Document msg) throws IllegalArgumentException {
		if (msg.getRootElement().getName().compareTo("backupRequest") != 0)
			throw new IllegalArgumentException();
		return new BackupMetaContainer(msg.getRootElement().element("backup"));
	}
	
	
	/**
	 * Creates a simple request byte array out of a backup metadata XML document.
	 * 
	 * @param meta - backup metadata
	 * @return - request document
	 */
	public static byte[] createRequest(BackupMetaContainer meta) {
		Document metaXml = meta.getXmlDocument();
		Element root = metaXml.getRootElement();
		Document request = DocumentHelper.createDocument();
		Element reqRoot = request.addElement("backupRequest");
		reqRoot.add(root);
		return request.asXML().getBytes();
	}
}
