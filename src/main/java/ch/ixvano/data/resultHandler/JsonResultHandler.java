package ch.ixvano.data.resultHandler;

import java.io.File;

/**
 * This class handles all JsonResults. A result with status 0 is passed to onSuccessResult, any other status
 * is passed to onErrorResult. If a status in the JSON result is an error then the cache file (if any) will be deleted automatically.
 * The onError method is not used here.
 * 
 * 
 */
public abstract class JsonResultHandler implements ResultHandler<JsonResult>  {

	@Override
	public final void onResult(JsonResult result) {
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

	
	public abstract void onErrorResult(JsonResult result);

	public abstract void onSuccessResult(JsonResult result);
	
}
