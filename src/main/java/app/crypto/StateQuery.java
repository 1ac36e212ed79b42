package app.crypto;

/**
 * State queries.
 */
public interface StateQuery {
	
	/**
	 * Implementations reset whatever state the other queries report.
	 */
	public void clearState();
	
	public short readCounter();

	public byte readMode();

	public boolean isReady();
	
}
