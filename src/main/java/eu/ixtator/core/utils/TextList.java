package eu.ixtator.core.utils;

import java.util.List;

import net.md_5.bungee.api.ChatColor;

import org.bukkit.entity.Player;

/**
 * Shows a list to a player in pages of 8 lines under a header.
 */
public final class TextList {
	private static final int PAGE = 8;
	
	private final Player player;
	private final String header;
	private final ChatColor frame;
	private final ChatColor text;
	private final List<String> lines;
	
	/**
	 * @param header shown above each page, '&' colour codes allowed; %page% becomes "page/pages"
	 * @param frame colour of the header
	 * @param text colour of the lines
	 */
	public TextList(Player player, String header, ChatColor frame, ChatColor text, List<String> lines) {
		this.player = player;
		this.header = header;
		this.frame = frame;
		this.text = text;
		this.lines = lines;
	}
	
	/** Shows one page; a page out of range shows the nearest one. */
	public final void show(int page) {
		// Ceiling division, at least 1: 17 lines give 3 pages, and 0 lines give 1 page.
		int pages = Math.max(1, (lines.size() + PAGE - 1) / PAGE);
		// A page of 0 or below shows page 1; one past the end shows the last page.
		page = Math.min(Math.max(page, 1), pages);
		// The frame colour comes first, so '&' codes in the header can override it.
		player.sendMessage(frame + ChatColor.translateAlternateColorCodes('&', header.replace("%page%", page + "/" + pages)));
		// Page 3 of 17 lines covers index 16 only. An empty list shows just the header.
		for (String line : lines.subList((page - 1) * PAGE, Math.min(page * PAGE, lines.size())))
			player.sendMessage(text + line);
	}
}
