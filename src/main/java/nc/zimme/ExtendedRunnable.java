/*
 * An abstract Runnable that keeps its constructor arguments in params for subclasses, with a run
 * that does nothing unless overridden.
 */
package nc.zimme;

abstract class ExtendedRunnable implements Runnable {

	public Object[] params;

	public ExtendedRunnable( Object... params ) {
		this.params = params;
	}

	public void run() {}
}
