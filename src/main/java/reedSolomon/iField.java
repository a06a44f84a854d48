package reedSolomon;

/**
 * The basic arithmetic functions for a field.
 */
public interface iField {
  
  /**
   * Operands and results are field elements encoded as ints.
   */
  public int add(int a, int b);
  public int substract(int a, int b);
  public int multiply(int a,int b);
  public int divide(int a,int b);
}
