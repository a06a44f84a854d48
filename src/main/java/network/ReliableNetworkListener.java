package network;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import main.ConfigurationReader;
import main.RepositoryAdministrator;

import org.apache.log4j.Logger;

/**
 * TCP server of a repository host. It takes fragments uploaded by other hosts
 * and serves stored fragments to hosts recovering a backup.
 * Each connection starts with one header line, "upload: NAME" or "download: NAME".
 */
public class ReliableNetworkListener extends Thread implements Closeable {
	
	
	private final String UPLOAD = "upload: ";
	private final String DOWNLOAD = "download: ";
	/** Length of the fragment suffix after the backup name, "d" or "c" and five digits. */
	private final int SUFFIX = 6;
	private ServerSocket server;
	private volatile boolean running = true;
	
	
	private ReliableNetworkListener() throws IOException {
		server = new ServerSocket(ConfigurationReader.getCfg().getPort());
		Logger.getLogger("qbackup.repository").info("Listening for fragments on port " + server.getLocalPort());
		start();
	}
	
	
	/**
	 * Creates a listener on the configured port and starts it.
	 * 
	 * @return - running listener
	 * @throws IOException - if the port cannot be opened
	 */
	public static ReliableNetworkListener getFactory() throws IOException {
		return new ReliableNetworkListener();
	}
	
	
	@Override
	public void close() throws IOException {
		running = false;
		server.close();
	}
	
	
	@Override
	public void run() {
		while (running) {
			try {
				final Socket socket = server.accept();
				new Thread() {
					@Override
					public void run() {
						serve(socket);
					}
				}.start();
			} catch (IOException ex) {
				if (running)
					Logger.getLogger("qbackup.repository").warn("Error accepting connection.");
			}
		}
	}
	
	
	/**
	 * Reads the header of a connection and hands it to the upload or download.
	 * 
	 * @param socket - accepted connection
	 */
	private void serve(Socket socket) {
		try {
			String header = readHeader(socket.getInputStream());
			if (header.startsWith(UPLOAD)) {
				String name = header.substring(UPLOAD.length());
				if (name.length() > SUFFIX
						&& RepositoryAdministrator.isRegistered(name.substring(0, name.length() - SUFFIX))) {
					new FanInClient(name, socket);
					return;
				}
				Logger.getLogger("qbackup.repository").warn("Fragment of unregistered backup refused: " + name);
			} else if (header.startsWith(DOWNLOAD)) {
				sendFragment(header.substring(DOWNLOAD.length()), socket.getOutputStream());
			}
		} catch (IOException ex) {
			Logger.getLogger("qbackup.repository").warn("Error serving connection. " + ex.getMessage());
		}
		try {
			socket.close();
		} catch (IOException ex) {
		}
	}
	
	
	/**
	 * Reads one line byte by byte, so that nothing of the data behind it is consumed.
	 */
	private String readHeader(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) > -1 && b != '\n')
			line.write(b);
		return line.toString("UTF-8").trim();
	}
	
	
	/**
	 * Copies a stored fragment to the stream.
	 */
	private void sendFragment(String name, OutputStream out) throws IOException {
		InputStream in = RepositoryAdministrator.getInputStream(name);
		byte[] buff = new byte[1024];
		int n;
		try {
			while ((n = in.read(buff)) > 0)
				out.write(buff, 0, n);
		} finally {
			in.close();
		}
		out.flush();
	}
}
