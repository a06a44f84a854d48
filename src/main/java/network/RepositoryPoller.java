package network;

import renvoTro.BackupMetaContainer;
import renvoTro.RepoHost;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Vector;

import main.ConfigurationReader;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;

/**
 * Sends requests to the repository hosts on the management address
 * and collects their answers.
 */
public class RepositoryPoller {
	
	
	/** Time to collect answers, in milliseconds. */
	private final int WAIT = 1000;
	private final int BUFF_SIZE = 2000;
	
	
	/**
	 * Asks all hosts to register a new backup.
	 * 
	 * @param meta - backup metadata
	 * @return - every host that answered
	 */
	public RepoHost[] pollForNewBackup(BackupMetaContainer meta) {
		ArrayList<RepoHost> hosts = new ArrayList<RepoHost>();
		for (byte[][] answers : poll(ProtocolBackup.createRequest(meta)).values()) {
			for (byte[] answer : answers) {
				try {
					hosts.add(new RepoHost(new String(answer, "UTF-8")));
				} catch (Exception ex) {
					Logger.getLogger("qbackup").warn("Malformed answer to backup request.");
				}
			}
		}
		return hosts.toArray(new RepoHost[hosts.size()]);
	}
	
	
	/**
	 * Returns the backups stored on the hosts whose file name contains the given string.
	 * 
	 * @param filename - substring of the file name, "" for all backups
	 * @return - distinct backup metadata, an empty array if nothing was found
	 */
	public BackupMetaContainer[] pollForFilename(String filename) {
		LinkedHashSet<BackupMetaContainer> metas = new LinkedHashSet<BackupMetaContainer>();
		for (byte[][] answers : poll(ProtocolRecovery.buildRequest(filename)).values()) {
			for (byte[] answer : answers) {
				Document doc = parse(answer);
				if (doc != null)
					metas.add(ProtocolRecovery.getMeta(doc));
			}
		}
		return metas.toArray(new BackupMetaContainer[metas.size()]);
	}
	
	
	/**
	 * Returns the hosts that store fragments of a backup.
	 * 
	 * @param meta - backup metadata
	 * @return - fragment name mapped to the addresses of the hosts that hold it
	 */
	public HashMap<String, Vector<InetAddress>> pollForFragments(BackupMetaContainer meta) {
		HashMap<String, Vector<InetAddress>> result = new HashMap<String, Vector<InetAddress>>();
		for (Map.Entry<InetAddress, byte[][]> entry : poll(ProtocolRecovery.buildRequest(meta)).entrySet()) {
			for (byte[] answer : entry.getValue()) {
				Document doc = parse(answer);
				if (doc == null)
					continue;
				for (String fragment : ProtocolRecovery.getFragments(doc)) {
					if (!result.containsKey(fragment))
						result.put(fragment, new Vector<InetAddress>());
					if (!result.get(fragment).contains(entry.getKey()))
						result.get(fragment).add(entry.getKey());
				}
			}
		}
		return result;
	}
	
	
	/**
	 * Asks all hosts to delete a backup. No answer is expected.
	 * 
	 * @param meta - backup metadata
	 */
	public void delete(BackupMetaContainer meta) {
		DatagramSocket socket = null;
		try {
			socket = new DatagramSocket();
			send(socket, ProtocolDelete.buildRequest(meta));
		} catch (IOException ex) {
			Logger.getLogger("qbackup").error("Unable to send delete request. " + ex.getMessage());
		} finally {
			if (socket != null)
				socket.close();
		}
	}
	
	
	/**
	 * Sends a request and collects the answers for a fixed time.
	 * 
	 * @param request - message
	 * @return - the rebuilt answers by sender address
	 */
	private HashMap<InetAddress, byte[][]> poll(byte[] request) {
		HashMap<InetAddress, ArrayList<byte[]>> packets = new HashMap<InetAddress, ArrayList<byte[]>>();
		DatagramSocket socket = null;
		try {
			socket = new DatagramSocket();
			send(socket, request);
			long end = System.currentTimeMillis() + WAIT;
			long left;
			while ((left = end - System.currentTimeMillis()) > 0) {
				DatagramPacket p = new DatagramPacket(new byte[BUFF_SIZE], BUFF_SIZE);
				socket.setSoTimeout((int)left);
				try {
					socket.receive(p);
				} catch (SocketTimeoutException ex) {
					break;
				}
				if (!packets.containsKey(p.getAddress()))
					packets.put(p.getAddress(), new ArrayList<byte[]>());
				byte[] data = new byte[p.getLength()];
				System.arraycopy(p.getData(), p.getOffset(), data, 0, data.length);
				packets.get(p.getAddress()).add(data);
			}
		} catch (IOException ex) {
			Logger.getLogger("qbackup").error("Error polling repository hosts. " + ex.getMessage());
		} finally {
			if (socket != null)
				socket.close();
		}
		HashMap<InetAddress, byte[][]> answers = new HashMap<InetAddress, byte[][]>();
		FragmentManager fm = new FragmentManager();
		for (Map.Entry<InetAddress, ArrayList<byte[]>> entry : packets.entrySet()) {
			try {
				answers.put(entry.getKey(), fm.mergeFragments(entry.getValue().toArray(new byte[0][])));
			} catch (RuntimeException ex) {
				Logger.getLogger("qbackup").warn("Malformed answer from " + entry.getKey().getHostAddress());
			}
		}
		return answers;
	}
	
	
	private void send(DatagramSocket socket, byte[] request) throws IOException {
		DatagramPacket p = new DatagramPacket(request, request.length, 
				ConfigurationReader.getCfg().getSocketAddress());
		socket.send(p);
	}
	
	
	private Document parse(byte[] answer) {
		try {
			return DocumentHelper.parseText(new String(answer, "UTF-8"));
		} catch (DocumentException ex) {
		} catch (IOException ex) {
		}
		Logger.getLogger("qbackup").warn("Malformed answer to fragment poll.");
		return null;
	}
}
