package network;

import renvoTro.BackupMetaContainer;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Delete specific message utilities.
 */
public class ProtocolDelete {
	
	
	public static String ROOT = "delete";
	

	/**
	 * Creates delete request message out of backup metadata.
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
	 * Returns metadata parsed from a message.
	 * 
	 * @param msg - text message document
	 * @return - backup metadata
	 */
	public static BackupMetaContainer getMeta(Document msg) {
		return new BackupMetaContainer(msg.getRootElement().elements().get(0));
	}
}
