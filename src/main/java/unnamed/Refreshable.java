package unnamed;

/**
 * Interface for object listeners for balance changes
 *
 */
public interface Refreshable
{
	/**
	 * Called after a balance change. MoneyForm registers in its constructor and removes itself in
	 * goBack.
	 */
	void refresh(); 
}
