// Replaces a class of the helper library es.dratafen.skeleton, which can't be had.
package es.dratafen.skeleton.util.connection;

/**
 * Told how many bytes of an upload have been sent so far, out of the total.
 */
public interface ProgressUpdateListener {

	void progressUpdate(int actualProgress, int maxProgress);
}
