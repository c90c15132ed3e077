/*
 * Shares the x positions of three stats columns with every implementing class.
 */
package unnamed;

public interface Constants {

	int[] statsColumnX = new int[] {3, 226, 341};

}
