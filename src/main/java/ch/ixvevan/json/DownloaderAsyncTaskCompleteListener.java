/*
 * DownloaderData calls this on the UI thread once syncing ends.
 */
package ch.ixvevan.json;

public interface DownloaderAsyncTaskCompleteListener {
	public void onDownloaderTaskComplete();	
}
