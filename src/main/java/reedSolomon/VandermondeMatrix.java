package reedSolomon;

/**
 * Represents a Vandermonde Matrix which allows for the
 * calculation of checksums or data recovery.
 * The calculation of the matrix happens on the fly.
 * It is based on the V[i][j] = x[i]^j.
 */
public class VandermondeMatrix {

	private int n;
	private int[] xi;
	private int[] row;
	private iField f;
	private boolean first = true;
	int pos = 0;

	public VandermondeMatrix(int w) {
	    // Parsed as 1 << (w - 1) because minus binds tighter; w = 16 gives 32768 columns.
	    this(w, 1<<w-1);	    
	}
	
	public VandermondeMatrix(int w, int n) {
		this.n = n;
		f = new GaloisField(w);
		xi = new int[n];
		row = new int[n];
		for (int i = 0; i < n; i++) {
			xi[i] = i + 1;
			row[i] = 1;
		}
	}
	/**
	 * Returns the next row of the Vandermonde Matrix.
	 * 
	 * @return Array containing the values of the row.
	 */
	public int[] getNextRow() {
        
		// The first row is all ones, and the k-th call returns xi^(k-1). The same array is changed
		// and returned each time.
		if (first){
            first = false;
            
			return row;
        }

		for (int i = 0; i < n; i++) {
			row[i] = f.multiply(row[i], xi[i]);	
		}
		
		return row;

	}

}
