// Stand-in for the Importer plug-in's callback
package eu.ixtator.importer;

public abstract class ImporterCallback<T> {
	public abstract void onCall(T result);
}
