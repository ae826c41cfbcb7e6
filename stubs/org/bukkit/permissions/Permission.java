// Stand-in for Bukkit's Permission: a named node and the child nodes it grants (true) or denies
package org.bukkit.permissions;

import java.util.LinkedHashMap;
import java.util.Map;

public class Permission {
	private final String name;
	private final Map<String, Boolean> children = new LinkedHashMap<>();

	/**
	 * Description and default are dropped.
	 */
	public Permission(String name, String description, PermissionDefault def, Map<String, Boolean> children) {
		this.name = name;
		if (children != null)
			this.children.putAll(children);
	}

	public String getName() {
		return name;
	}

	public Map<String, Boolean> getChildren() {
		return children;
	}
}
