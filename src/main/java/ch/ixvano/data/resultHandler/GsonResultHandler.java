package ch.ixvano.data.resultHandler;

import java.io.File;

/**
 * This class handles all Gson results. A result with status 0 is passed to onSuccessResult, any other status
 * is passed to onErrorResult. If a status in the result is an error then the cache file (if any) will be deleted automatically.
 * The onError method is not used here.
 * 
 * 
 */
public abstract class GsonResultHandler<T> implements ResultHandler<GsonResult<T>>  {

	@Override
	public final void onResult(GsonResult<T> result) {
		if(result.getStatus() == 0) {
			this.onSuccessResult(result);
		} else {
			File cacheFile = result.getCacheFile();
			if(cacheFile != null && cacheFile.exists()) {
				cacheFile.delete();
			}
			this.onErrorResult(result);
		}
	}

	
	public abstract void onErrorResult(GsonResult<T> result);

	public abstract void onSuccessResult(GsonResult<T> result);
	
}
