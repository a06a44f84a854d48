package reedSolomon;

import java.io.Closeable;
import java.io.Flushable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Allows to calculate checksum fragments and recover lost data from a set of 
 * fragments and checksums.
 * The methods in this class work purely on streams and use local storage.
 */
public class ReedSolomonLocal {

	
	/**
	 * Uses GF(2^16), matching read and write, which move one 16-bit symbol as two bytes.
	 */
	public static void calculateChecksums(Iterable<InputStream> ins, Iterable<OutputStream> outs, int m){
	   calculateChecksums(ins, outs, m,16);
	}
	/**
     * Calculates m checksums for the fragments stored as streams.
     * Inputs must be exactly the same size, which is also the size of the checksums.
     * 
     * @param ins Iterable object of (input) streams to use as fragments. It is iterated once per
     * checksum, and each iteration must hand out fresh streams from the fragments' start, as
     * FileFragmentInputStream does; the streams are closed after each checksum.
     * @param outs Iterable object of (output) streams to use for storing checksums.
     * @param m Number of checksums to calculate.
     * @param w use GF(2^w) to calculate checksums
     */
	public static void calculateChecksums(Iterable<InputStream> ins, Iterable<OutputStream> outs, int m, int w) {
		iField f = new GaloisField(w);
		VandermondeMatrix vm = new VandermondeMatrix(w);
		Iterator<OutputStream> oit = outs.iterator();
		// Checksum i uses the i-th Vandermonde row, and each getNextRow call advances, so outs
		// must be in checksum order.
		for (int i = 0; i < m; i++) {
			ArrayList<InputStream> lin = new ArrayList<InputStream>();
			for (InputStream in : ins) lin.add(in);
			OutputStream out = oit.next();
			calculateChecksumFile(lin,out, vm.getNextRow(),f);
			closeStreams(lin);
			try {
				out.flush();
				out.close();
			} catch (IOException ex) {
				Logger.getLogger(ReedSolomonLocal.class.getName()).log(Level.SEVERE, null, ex);
			}
		}
	}
	private static void calculateChecksumFile(ArrayList<InputStream> in, OutputStream out, int[] VandermondeRow, iField f) {
		try {			
        	while (true) {
				int sum = 0;
				for (int i = 0; i < in.size(); i++) {
					int r = read(in.get(i));
					// Stops at the first input that ends and drops the partial sum, which is why
					// all inputs must be the same length.
					if (r == -1) return;
					sum = f.add(sum, f.multiply(VandermondeRow[i], r));
				} 
				write(out,sum);
        	}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
     * Recovers lost data.
     * The input must be an iterable object consisting both of streams that contain the
     * original fragments (possibly valid and complete) and streams that contain the checksum
     * fragments. The number of streams that are not null must be at least the size of the
     * original data.
     * The iterator must first return the n streams with data, followed by the m streams
     * with checksums.
     * The output streams at the positions of the missing fragments will have the
     * recovered data written to them.
     * If more than the required number of fragments are found fragments will be taken from
     * the front of the array, so the order of the arrays is important.
     * At the end the outputstreams will automatically be flushed and closed.
     * 
     * @param ins IterableObject containing n fragments follows by the m checksum inputs.
     * @param outs Iterable object with OutputStreams. The Output must be previous position in
     * the stream of the fragments.
     * @param n Number of fragments the original data was fragmented in.
     * @param m Number of checksum fragments
     * @throws Exception when not enough data is available for recovery
	 */
	public static void recover(Iterable<InputStream> ins, Iterable<OutputStream> outs, int n, int m) throws Exception {
	    recover(ins, outs, n, m, 16);
	}
	private static void recover(Iterable<InputStream> ins, Iterable<OutputStream> outs, int n, int m, int w) throws Exception {

		ArrayList<InputStream> available = new ArrayList<InputStream>();		
		ArrayList<OutputStream> missing = new ArrayList<OutputStream>();
		int[][] A = new int[n][n];
		
		Iterator<InputStream> inIter = ins.iterator();
		Iterator<OutputStream> outIter = outs.iterator();
		 
		VandermondeMatrix vm = new VandermondeMatrix(w);
		Matrix matrix = new Matrix(new GaloisField(w));

		for (int i = 0; i < n; i++) {
			InputStream in = inIter.next();
			OutputStream out = outIter.next();
			// missing keeps one slot per data fragment, null where the data survived, so index i
			// always refers to fragment i.
			if (in != null) {
				available.add(in);
				// A surviving data fragment contributes a unit row, since its symbol equals
				// fragment i directly.
				A[available.size() - 1][i] = 1;
				missing.add(null);
			} else {
				missing.add(out);
			}
			
		}		
		for (int i = 0; i < m && available.size() < n; i++) {
			// The row is taken before the null check so the row count stays aligned with the
			// checksum index even when a checksum stream is absent.
			int[] vrow = vm.getNextRow();
			InputStream in = inIter.next();
			
			if (in != null) {
				available.add(in);			
				// Copied because getNextRow returns the same array and changes it on the next
				// call.
				System.arraycopy(vrow, 0, A[available.size() - 1], 0, n);
			}

		}		
		//non recoverable error; can not recover
		if (available.size() < n) throw new Exception("Not enough data to recover.");
		
		
		int[][] inv = matrix.eliminate(A);
		int[] E = new int[n];
		
		while (true) {
			for (int i = 0; i < n; i++) {
				E[i] = read(available.get(i));
			} 
			// The end of input is judged by the first available stream only.
			if (E[0] == -1) {
				flushStreams(outs);
				closeStreams(outs);
				closeStreams(ins);
				return;
			}
			// D holds one symbol per original fragment; only the missing ones are written.
			int[] D = matrix.multiplyByVector(inv, E);
		
			for (int i = 0; i < n; i++)	{
				if (missing.get(i) != null) {
					write(missing.get(i), D[i]);
				}
			}

		}
	}
	
	/**
	 * Null entries are skipped and close errors are ignored so every remaining stream is still
	 * handled.
	 */
	private static void closeStreams(Iterable<? extends Closeable> streams) {
		for (Closeable stream: streams) {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException ex) {}
			}
		}
	}
	
	private static void flushStreams(Iterable<? extends Flushable> streams) {
		for (Flushable stream: streams) {
			if (stream != null) {
				try {
					stream.flush();
				} catch (IOException ex) {}
			}			
		}
	}

	/**
	 * Packs two bytes big-endian, so 0x12, 0x34 gives 0x1234. A missing second byte counts as 0,
	 * which pads an odd-length stream.
	 */
	private static int read(InputStream in) throws IOException {

		int b0 = in.read();
		if (b0 == -1) return -1;
		int b1 = in.read();
		b1= Math.max(0, b1);
		return b0<<8 ^ b1;

	}

	private static void write(OutputStream out,int bb) throws IOException {

		int b0 = bb >>8;
		// Clears the high byte: for 0x1234, b0 = 0x12 and b1 = 0x1234 ^ 0x1200 = 0x34.
		int b1 = (b0<<8 ^ bb);

		out.write(b0);
		out.write(b1);

	}
}
