package reedSolomon;

/**
 * Matrix operations over a finite field.
 * All arithmetic is done by the field given to the constructor.
 */
public class Matrix {

	private iField f;

	public Matrix(iField f) {
		this.f = f;
	}

	/**
	 * Inverts a square matrix by Gauss-Jordan elimination.
	 * The given matrix is left unchanged.
	 * 
	 * @param A square matrix to invert
	 * @return the inverse of A
	 * @throws ArithmeticException if A can not be inverted
	 */
	public int[][] eliminate(int[][] A) {
		int n = A.length;
		int[][] a = new int[n][];
		int[][] inv = new int[n][n];
		for (int i = 0; i < n; i++) {
			a[i] = A[i].clone();
			inv[i][i] = 1;
		}
		for (int col = 0; col < n; col++) {
			// find a row with a non zero pivot and move it into place
			int pivot = col;
			while (pivot < n && a[pivot][col] == 0) pivot++;
			if (pivot == n) throw new ArithmeticException("Matrix can not be inverted.");
			swap(a, col, pivot);
			swap(inv, col, pivot);
			// scale the pivot row to a pivot of 1
			int p = a[col][col];
			for (int j = 0; j < n; j++) {
				a[col][j] = f.divide(a[col][j], p);
				inv[col][j] = f.divide(inv[col][j], p);
			}
			// clear the column in every other row
			for (int i = 0; i < n; i++) {
				int factor = a[i][col];
				if (i == col || factor == 0) continue;
				for (int j = 0; j < n; j++) {
					a[i][j] = f.substract(a[i][j], f.multiply(factor, a[col][j]));
					inv[i][j] = f.substract(inv[i][j], f.multiply(factor, inv[col][j]));
				}
			}
		}
		return inv;
	}

	/**
	 * Multiplies a matrix by a column vector.
	 * 
	 * @param M matrix with as many columns as v has entries
	 * @param v vector
	 * @return M * v
	 */
	public int[] multiplyByVector(int[][] M, int[] v) {
		int[] result = new int[M.length];
		for (int i = 0; i < M.length; i++) {
			int sum = 0;
			for (int j = 0; j < v.length; j++) {
				sum = f.add(sum, f.multiply(M[i][j], v[j]));
			}
			result[i] = sum;
		}
		return result;
	}

	private static void swap(int[][] m, int i, int j) {
		int[] row = m[i];
		m[i] = m[j];
		m[j] = row;
	}
}
