package eu.ixtator.core;

/**
 * The Taiga plug-ins, each with its SpigotMC resource id (the update checker asks for its newest
 * version).
 */
public enum Plugin {
	/**
	 * The number is the resource id appended to the update address.
	 */
	PVLISTENER(22812);
	
	public final int id;
	
	private Plugin(int id) {
		this.id = id;
	}
}
