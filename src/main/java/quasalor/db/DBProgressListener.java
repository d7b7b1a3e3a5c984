/*
 * Batch progress callbacks: start with the total, an update after each item, and an end with the
 * count done.
 */
package quasalor.db;

public interface DBProgressListener {
	public void progressStart(int total);
	public void progressUpdate(int done, int total);
	public void progressEnd(int done);
}
