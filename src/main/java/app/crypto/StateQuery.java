package app.crypto;

/**
 * A key of the card runtime: its size in bits, its type, and whether its values are set.
 */
public interface StateQuery {
	
	/**
	 * Implementations reset whatever state the other queries report.
	 */
	public void clearKey();
	
	public short getSize();

	public byte getType();

	public boolean isInitialized();
	
}
