package reedSolomon;

import java.util.Arrays;

/**
 * This class allows to perform finite field arithmetic on GF(2^w) fields
 * where w can be 4, 8 or 16 (giving fields of order 16, 256 or 65536).
 * GF(2^32) would need tables of 2^32 entries, more than an array holds, and is refused.
 * The class uses two lookup tables for logarithm and inverse logarithm to
 * perform computation on the field.
 */
public class GaloisField implements iField {

	
	private int[] gflog;
	private int[] gfilog;
	private long gpoly;
	private int gpoly4 = 0x13;//0001 0011
	private int gpoly8 = 0x11d;//0001 0001 1101
	private int gpoly16 = 0x1100b;//0001 0001 0000 0000 1011
	private long gpoly32 = 0x100400007L; //1 0000 0000 0100 0000 0000 0000 0000 0111 
	private int gpoly64;
	private int w; //log base 2 of field size

	public GaloisField(int w) {
		this.w = w;
		int num = 1;
		int fieldSize = 1 << w;		
		switch (w) {
		case 4: gpoly = gpoly4;break;
		case 8: gpoly = gpoly8;break;
		case 16: gpoly = gpoly16;break;
		case 32: gpoly = gpoly32;break;
		case 64: throw new UnsupportedOperationException("Galois Field size not supported.");
		default: throw new IllegalArgumentException("Galois Field size of 2^" + w + " not supported.");
		}
		// 1 << 32 wraps to 1 in an int, and tables of 2^32 entries would not fit in an array.
		if (w == 32) throw new UnsupportedOperationException("Galois Field size not supported.");
		gflog = new int[fieldSize];
		gfilog = new int[fieldSize];
		// Builds the tables by repeated doubling; when bit w becomes set, the value is reduced by
		// XOR with gpoly. For w = 4 this gives 1, 2, 4, 8, then 16 ^ 0x13 = 3. gflog[0] is never
		// set.
		for (int log = 0; log < fieldSize - 1; log++) {
			gflog[num] = log;
			gfilog[log] = num;
			num = num << 1;
			if ((num & fieldSize) != 0)	num = (int)(num ^ gpoly);
		}

	}

	/**
	 * Prints the log and inverse log tables used.
	 */
	public void printTables() {
		System.out.println("gflog: " + Arrays.toString(gflog));
		System.out.println("gfilog: " + Arrays.toString(gfilog));
	}
	public int add(int a, int b) {
		// In characteristic 2, addition and subtraction are both XOR.
		return a ^ b;
	}

	public int substract(int a, int b) {
		return a ^ b;
	}
	public int multiply(int a,int b) {
		if (a == 0 || b == 0) return 0;
		
		// Exponents add modulo 2^w - 1, the period of gfilog; for w = 8, 200 + 100 wraps to 45.
		return gfilog[mod(gflog[a] + gflog[b], (1 << w) - 1)];
	}
	public int divide(int a,int b) {
		if (a == 0) return 0;
		return gfilog[mod(gflog[a] - gflog[b], (1 << w) - 1)];
	}

	/**
	 * Java % keeps the dividend's sign, so a negative result is shifted up: mod(-3, 15) = 12.
	 */
	private static int mod(int a, int b){
		int result = a % b;
		if (result < 0)result = b + result;
		return result;
	}

}
