package network;

import renvoTro.BackupMetaContainer;
import renvoTro.RepoHost;

import java.io.Closeable;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;

import main.ConfigurationReader;
import main.RepositoryAdministrator;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Management server for control over the host.
 * It listens to repository server multicast address.
 */
public class ManagementServer extends Thread implements Closeable {
	
	
	private ConfigurationReader cfg;
	private MulticastSocket msocket;
	private InetSocketAddress group;
	private final int BUFF_SIZE = 2000;
	private volatile boolean running = true;
	
	public ManagementServer() throws IOException {
		Logger.getLogger("qbackup").info("Starting management server.");
		cfg = ConfigurationReader.getCfg();
		group = cfg.getSocketAddress();
		try {
			msocket = new MulticastSocket(group.getPort());
			msocket.setSoTimeout(0);//inf timeout
            msocket.joinGroup(cfg.getAddress());
		} catch (IOException ex) {
			Logger.getLogger("qbackup").error("Unable to start management server. " + ex.getMessage());
			close();
			throw new IOException("Unable to start management server.");
		}
		start();
	}
	
	
	@Override
	public void close() {
		Logger.getLogger("qbackup").info("Closing management socket.");
		running = false;
		if (msocket == null)
			return;
		try {
			msocket.leaveGroup(group.getAddress());
		} catch (IOException ex) {
		}
		msocket.close();
	}
	
	
	@Override
	public void run() {
		listen();
	}
	
	
	/**
	 * Starts listening for messages from client hosts.
	 */
	private void listen() {
		Logger.getLogger("qbackup").info("Listening for control messages.");
		while(running) {
			try {
				DatagramPacket p = new DatagramPacket(new byte[BUFF_SIZE], BUFF_SIZE);
				msocket.receive(p);
				serveMessage(p);
			} catch (SocketTimeoutException ex) {
			} catch (Exception ex) {
				Logger.getLogger("qbackup").warn("Error processing management message.");
			}
		}
	}
	
	
	/**
	 * Processes received message.
	 * 
	 * @param packet - UDP datagram with message
	 */
	public void serveMessage(DatagramPacket packet) {
		try {
			Logger.getLogger("qbackup").info("Processing message.");
			String message = new String(packet.getData(), "UTF-8").trim();
			Document msg = DocumentHelper.parseText(message);
			Element root = msg.getRootElement();
			if (root == null)
				return;
			byte[][] responses = null;
			String rootName = root.getName();
			if (rootName.compareToIgnoreCase("backupRequest") == 0)
				responses = getBackupResponse(msg, packet.getAddress());
			if (rootName.compareToIgnoreCase("fragmentPoll") == 0)
				responses = getFragmentResponse(msg);
			if (rootName.compareToIgnoreCase("delete") == 0)
				responses = getDeleteResponse(msg);
			//response may require > UDP packet size
			//it may need to be fragmented
			if (responses != null) {
				for (byte[] response : responses) {
					FragmentManager fm = new FragmentManager();
					byte[][] fragments = fm.createFragments(response);
					for (byte[] fragment : fragments) {
                        DatagramPacket p = new DatagramPacket(fragment, 
                        		fragment.length, packet.getSocketAddress());
                        msocket.send(p);
					}
				}
			}
		} catch (DocumentException ex) {
			Logger.getLogger("qbackup").warn("Received malformed message from " + packet.getAddress().getHostAddress());
		} catch (IOException ex) {
			Logger.getLogger("qbackup").warn("Error sending response to " + packet.getAddress().getHostAddress());
		}
	}
	

	/**
	 * Returns response for a backup request (message containing this host
	 * configuration) after registering the backup.
	 * 
	 * @param msg - received message document
	 * @param sender - address of sender host
	 * @return - backup request response
	 */
	private byte[][] getBackupResponse(Document msg, InetAddress sender) {
		try {
			InetAddress address = cfg.getLocalAddress();
			NetworkInterface networkInterface = NetworkInterface.getByInetAddress(address);
			int maskLength = networkInterface.getInterfaceAddresses().get(0).getNetworkPrefixLength();
			int repoSize = cfg.getMaxSize();
			int port = cfg.getPort();
			int repoUsed = getRepoUsed();
			int backupsStored = RepositoryAdministrator.getBackupCount();
			int type = cfg.getType();
			RepoHost host = new RepoHost(address, maskLength, port, repoSize, 
					repoUsed, backupsStored, type);
			BackupMetaContainer meta = ProtocolBackup.parseRequest(msg);
			RepositoryAdministrator.addBackup(meta);
			return new byte[][] {host.getXml().getBytes()};
		} catch (Exception ex) {
			Logger.getLogger("qbackup").warn("Unable to register backup. " + ex.getMessage());
			return null;
		}
	}
	
	
	/**
	 * Returns response for a fragment request.
	 * The response is provided from the metadata for locally stored backups.
	 * 
	 * @param msg - received message document
	 * @return - fragment request response
	 */
	private byte[][] getFragmentResponse(Document msg) {
		BackupMetaContainer[] metas = null;		
		if (ProtocolRecovery.getRequestType(msg) == ProtocolRecovery.FULL_REQUEST)
			metas = new BackupMetaContainer[]{ProtocolRecovery.getMeta(msg)};
		if (ProtocolRecovery.getRequestType(msg) == ProtocolRecovery.FILENAME_REQUEST)
			metas = RepositoryAdministrator.listBackups(ProtocolRecovery.getFilename(msg));
		if (ProtocolRecovery.getRequestType(msg) == ProtocolRecovery.UNKNOWN)
			return null;
		byte[][] result = new byte[metas.length][];
		for (int i=0; i < metas.length; i++) {
			String[] files = RepositoryAdministrator.listFragments(metas[i]);
			result[i] = ProtocolRecovery.buildResponse(metas[i], files);
		}
		return result;
	}
	
	
	/**
	 * Deletes metadata for a backup and its fragments.
	 * Does not return any response.
	 * 
	 * @param msg - received message document
	 */
	private byte[][] getDeleteResponse(Document msg) {
		BackupMetaContainer meta = ProtocolDelete.getMeta(msg);
		RepositoryAdministrator.deleteBackup(meta);
		return null;
	}
	
	
	/**
	 * Returns amount of space used in the repository in MB.
	 * 
	 * @return - used repository space in MB
	 */
	public int getRepoUsed() {
		return (int)((RepositoryAdministrator.getRepositoryUsed() + 500000) / 1000000);
	}
}
