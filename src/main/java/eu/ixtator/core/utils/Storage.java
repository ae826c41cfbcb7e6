package eu.ixtator.core.utils;

/**
 * A mutable holder, e.g. for a value changed inside a lambda.
 */
public final class Storage<T> {
	/**
	 * Public and mutable so that a lambda can change it.
	 */
	public T value;
	
	public Storage(T value) {
		this.value = value;
	}
}
