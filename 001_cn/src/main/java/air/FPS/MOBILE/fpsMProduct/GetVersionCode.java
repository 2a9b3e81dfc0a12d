/*
 * Prints a fixed version string to standard output when run directly.
 */
package air.FPS.MOBILE.fpsMProduct;

public class GetVersionCode {
	public static void main(String[] args ) {
		System.out.println( "0.9.35");
	}
	
}
