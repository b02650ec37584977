package ch.ixvano.data.resultHandler;

/**
 * Gets informed on what happened while executing BaseRequestTask and his underlying objects So you should deal with the result
 *
 *
 */
public interface ResultHandler<T> {

	public void onResult(T result);

	public void onError(Error e);

	public void onComplete();

	public void onCancelled();

}
