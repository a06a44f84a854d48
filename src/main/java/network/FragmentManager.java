package network;

import java.net.InetAddress;
import java.util.Collection;
import java.util.HashMap;
import java.util.Random;

public class FragmentManager {
	
	
	private int fragmentSize;
	private String sid;

	
	private static final int DEF_FRAG_SIZE = 1000; //bytes
	private final String HEADER = "fragment: ";
	private final String FIELD = "0000000000";
	private final String FORMAT = HEADER + FIELD + ":" + FIELD + "\n";
	
	
	/**
	 * Constructs fragmentation manager for fragment size of 1000 bytes.
	 */
	public FragmentManager() {
		this(DEF_FRAG_SIZE);
	}
	
	
	/**
	 * Constructs fragmentation manager for given fragment size.
	 * 
	 * @param fragmentsize
	 */
	public FragmentManager(int fragmentsize) {
		fragmentSize = fragmentsize;
        sid = FIELD;
        sid += Integer.toString((new Random()).nextInt(10000));
        try {
        	String adr = "";
        	for (byte b : InetAddress.getLocalHost().getAddress()) {
                adr += Integer.toString(b, 32);
            }        	
        	sid += adr.substring(0, Math.max(0, adr.length() - 2));
        } catch (Exception ex) {}
        sid = sid.substring(sid.length() - FIELD.length());
	}
	
	/**
	 * Fragments a large message into many small messages of similar size. 
	 * Each fragment gets a header containing its sequence number and the source 
	 * identifier, so that the message can be rebuilt at destination host.
	 * 
	 * @param message - message to be fragmented
	 * @return - message fragments
	 */
	public byte[][] createFragments(final byte[] message) {		
		int fragmentCount = (int)Math.ceil((double)message.length / fragmentSize);
		byte[][] result = new byte[fragmentCount][];
		for (int i=0; i < fragmentCount; i++) {
			String fragNo = FIELD + i;
			fragNo = fragNo.substring(fragNo.length() - FIELD.length());
			String header = HEADER + fragNo + ":" + sid + "\n";
			int toCopy = Math.min(fragmentSize, message.length - i * fragmentSize);
			result[i] = new byte[toCopy + FORMAT.length()];
			System.arraycopy(header.getBytes(), 0, result[i], 0, header.length());
			System.arraycopy(message, i * fragmentSize, result[i], header.length(), toCopy);
		}
		return result;
	}
	
	
	/**
	 * Rebuilds fragmented message.
	 * 
	 * @param fragments - message fragments
	 * @return - rebuilt messages
	 */
	public byte[][] mergeFragments(final byte[][] fragments) {
		Collection<byte[][]> values = sortBySid(fragments);
		byte[][] result = new byte[values.size()][];
		int resptr = 0;
		int total = 0;
		for (byte[] fragment : fragments)
			total += fragment.length;
		for (byte[][] messageFragments : values) {
			byte[] message = new byte[total];
			int pos = 0;
			for (byte[] singleFragment : messageFragments) {
				if (singleFragment != null) {
					System.arraycopy(singleFragment, 0, message, pos, singleFragment.length);
					pos += singleFragment.length;
				}
			}
			result[resptr] = new byte[pos];
			System.arraycopy(message, 0, result[resptr], 0, pos);
			resptr ++;
		}
		return result;
	}
	
	
	/**
	 * Sorts message fragments by headers.
	 * 
	 * @param fragments - fragments to be sorted
	 * @return - sorted (rebuilt) messages
	 */
	private Collection<byte[][]> sortBySid(final byte[][] fragments) {
		HashMap<String, byte[][]> m = new HashMap<String, byte[][]>();
		for (int i=0; i < fragments.length; i++) {
			String header = (new String(fragments[i], 0, FORMAT.length()));
			String[] fields = header.split(":");
			byte[] fragment = new byte[fragments[i].length - FORMAT.length()];
			System.arraycopy(fragments[i], FORMAT.length(),  fragment, 0, fragment.length);
			byte[][] entry;
			if (m.containsKey(fields[2]))
				entry = m.get(fields[2]);
			else {
				entry = new byte[fragments.length][];
				m.put(fields[2], entry);
			}
			entry[Integer.parseInt((fields[1]).trim())] = fragment;
		}
		return m.values();
	}
}
