/*
 * Progress callback that receives an int size in two directions.
 */
package ch.ixvano.data;

public interface ProgressListener {
	public void onProgressUp(int size);
	public void onProgressDown(int size);
}
