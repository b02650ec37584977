package ch.ixvano.data;

/**
 * Used by data tasks to get informed about the transferred data... So a
 * progress bar can be showed while transferring data
 * 
 * 
 */
public interface TransferListener {

	/**
	 * Gets called by the implementing data task for a specified amount of data
	 * being transferred
	 * 
	 * @param bytes
	 *            amount of data transferred
	 * 
	 */
	public void transferred(long bytes);

}
