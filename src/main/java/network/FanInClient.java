package network;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;

import main.RepositoryAdministrator;

import org.apache.log4j.Logger;

public class FanInClient extends Thread {
	
	
	private Socket socket;
	private int port;
	private String fragmentName;	

	
	public FanInClient(final String fragmentName, Socket socket) {
		Logger.getLogger("qbackup.repository").info("Client started for fragment " + fragmentName);
		this.socket = socket;
		this.fragmentName = fragmentName;
		start();
	}
	
	
	/**
	 * Timeout setting is not supported; does nothing.
	 * 
	 * @param timeout - in milliseconds
	 * @throws SocketException - if cannot set timeout
	 */
	public void setTimeout(int timeout) throws SocketException {

	}
	
	
	public int getPort() {
		return port;
	}
	
	
	@Override
	public void run() {	
		processFragment(socket);
	}
	
	
	/**
	 * Reads fragment data from socket and writes it to file.
	 * 
	 * @param socket 
	 */
	private void processFragment(Socket socket) {
		try {
			InputStream in = socket.getInputStream();
			OutputStream out = RepositoryAdministrator.getOutputStream(fragmentName);
			writeToFile(in, out);
			socket.close();
		} catch (IOException ex) {
			Logger.getLogger("qbackup.repository").warn("Error receiving fragment.");
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}
	
	
	/**
	 * Copies data from input stream to output stream.
	 * Closes both streams, and deletes the fragment if the copy broke off.
	 * 
	 * @param input - input stream
	 * @param output- output stream
	 */
	private void writeToFile(InputStream input, OutputStream output) {
		InputStream in = new BufferedInputStream(input);
		OutputStream out = new BufferedOutputStream(output);
		int n = 0;
		boolean complete = false;
		try {
			while ((n = in.read()) > -1)
				out.write(n);
			complete = true;
		} catch (IOException ex) {
			// streams are closed below, and the part received is dropped
			Logger.getLogger("qbackup.repository").warn("Error receiving fragment " + fragmentName + ", dropped.");
		} finally {
			try {
				in.close();
			} catch (IOException ex) {
				Logger.getLogger("qbackup.repository").warn("Error receiving fragment. Error closing network input.");
			}
			try {
				out.close();
			} catch (IOException ex) {
				Logger.getLogger("qbackup.repository").warn("Error receiving fragment. Error closing file output.");
			}
		}
		if (!complete)
			RepositoryAdministrator.deleteFragment(fragmentName);
	}
}
