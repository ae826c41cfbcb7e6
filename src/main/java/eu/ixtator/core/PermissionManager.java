package eu.ixtator.core;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;
import org.bukkit.plugin.PluginManager;

/**
 * Collects the permission nodes under one base and registers them, with base.* granting them all.
 */
public final class PermissionManager {
	private final String base;
	private final PermissionDefault def;
	/** Full node → description */
	private final Map<String, String> nodes = new LinkedHashMap<>();
	/** Children of base.*: the own nodes and the added ones */
	private final Map<String, Boolean> children = new LinkedHashMap<>();
	
	/**
	 * @param op whether operators hold the nodes by default (else nobody does)
	 */
	public PermissionManager(String base, boolean op) {
		this.base = base;
		this.def = op ? PermissionDefault.OP : PermissionDefault.FALSE;
	}
	
	/**
	 * The node is relative to the base unless it already starts with it ("pvlistener.reward.vip").
	 */
	public final void register(String node, String description) {
		// The prefix test includes the dot. With base "pvlistener", "pvlistener.help" stays as it
		// is, while "help" and also a bare "pvlistener" get the base put in front.
		String full = node.startsWith(base + ".") ? node : base + "." + node;
		nodes.put(full, description);
		// The same node registered twice keeps one entry, with the latest description.
		children.put(full, true);
	}
	
	public final void addChildren(Map<String, Boolean> children) {
		// Added children keep their own true or false; a node put again overrides the earlier
		// value.
		this.children.putAll(children);
	}
	
	/**
	 * Registers the own nodes and base.* with the server (a node already registered is left as it
	 * is) and returns every node granted by base.*, base.* included.
	 */
	public final Map<String, Boolean> complete() {
		PluginManager pm = Bukkit.getServer().getPluginManager();
		// Own nodes get no children. base.* gets a copy of children, so later additions don't
		// change what was registered.
		nodes.forEach((node, description) -> add(pm, new Permission(node, description, def, new LinkedHashMap<>())));
		add(pm, new Permission(base + ".*", "Grants every " + base + " permission", def, new LinkedHashMap<>(children)));
		// base.* goes only into the returned map, never into its own children.
		Map<String, Boolean> all = new LinkedHashMap<>(children);
		all.put(base + ".*", true);
		return all;
	}
	
	private static final void add(PluginManager pm, Permission permission) {
		// A node that already exists is kept with its earlier description and default, so a second
		// complete() doesn't add a duplicate.
		if (pm.getPermission(permission.getName()) == null)
			pm.addPermission(permission);
	}
}
