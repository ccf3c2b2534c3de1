package ch.ixvevan.json;

/**
 * Called on the UI thread once JSONCodeChecker has its answer: 0 when the code is right.
 */
public interface CodeAsyncTaskCompleteListener {
	public void onCodeTaskComplete(int result, String code);
}
