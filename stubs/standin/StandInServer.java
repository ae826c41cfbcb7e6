// Stand-in for a Bukkit server (the host): loads the plug-in, ticks, reads console lines, prints what players see
package standin;

import com.vexsoftware.votifier.model.Vote;
import com.vexsoftware.votifier.model.VotifierEvent;

import java.io.*;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;
import java.util.logging.*;
import java.util.stream.Stream;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.*;
import org.bukkit.entity.Player;
import org.bukkit.event.*;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.permissions.Permission;
import org.bukkit.plugin.*;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

/** The server, its plugin manager, scheduler and console in one; see main for the console lines. */
public class StandInServer implements Server, PluginManager, BukkitScheduler, ConsoleCommandSender {
	/** Packages the host shares with every plug-in it loads. */
	private static final String[] HOST = { "org.bukkit.", "com.vexsoftware.", "eu.ixtator.importer.", "standin." };
	private static final Logger LOG = Logger.getLogger("Server");
	/** Every printed line, in order. */
	public final List<String> output = Collections.synchronizedList(new ArrayList<>());
	private final File root;
	private final boolean importer;
	private final List<Plugin> plugins = new CopyOnWriteArrayList<>();
	private final List<Registration> handlers = new CopyOnWriteArrayList<>();
	private final Map<String, Permission> permissions = new ConcurrentHashMap<>();
	private final Map<String, Set<String>> granted = new ConcurrentHashMap<>();
	private final Map<UUID, String> names = new ConcurrentHashMap<>();
	private final List<P> online = new CopyOnWriteArrayList<>();
	private final List<Task> tasks = new CopyOnWriteArrayList<>();
	private final AtomicInteger ids = new AtomicInteger();
	private final BlockingQueue<Runnable> queue = new LinkedBlockingQueue<>();
	private final ExecutorService pool = Executors.newCachedThreadPool();
	private final Handler log = new StreamHandler() {
		{
			setLevel(Level.ALL);
		}

		public void publish(LogRecord r) {
			Throwable t = r.getThrown();
			print("[" + r.getLevel() + "] [" + r.getLoggerName() + "] " + getFormatter().formatMessage(r) + (t == null ? "" : ": " + t));
		}
	};
	private volatile long tick;
	private volatile boolean running;
	private Thread main;

	private record Registration(Plugin plugin, Listener listener, Method method, EventPriority priority) {
	}

	private final class Task implements Runnable {
		final int id = ids.incrementAndGet();
		final Plugin plugin;
		final Runnable task;
		final long period;
		final boolean async;
		volatile long due;
		volatile boolean cancelled;

		Task(Plugin plugin, Runnable task, long delay, long period, boolean async) {
			this.plugin = plugin;
			this.task = task;
			this.period = period == 0 ? 1 : period;
			this.async = async;
			due = tick + Math.max(1, delay);
		}

		public void run() {
			if (!cancelled)
				try {
					task.run();
				} catch (Throwable e) {
					LOG.log(Level.WARNING, "Task #" + id + " for " + plugin.getName() + " generated an exception", e);
				}
		}
	}

	/** A player the server has seen; its UUID is an offline-mode server's. */
	private class Off implements OfflinePlayer {
		final String name;
		final UUID id;

		Off(String name, UUID id) {
			this.name = name;
			this.id = id;
		}

		public UUID getUniqueId() {
			return id;
		}

		public String getName() {
			return name;
		}

		public boolean isOnline() {
			return getPlayer(id) != null;
		}
	}

	private final class P extends Off implements Player {
		P(String name) {
			super(name, uuid(name));
		}

		public void sendMessage(String message) {
			print("[to " + name + "] " + message);
		}

		public boolean hasPermission(String node) {
			return StandInServer.this.hasPermission(name, node);
		}
	}

	/** Loads classes child-first, but for the host's packages, as a plug-in class loader does. */
	private static final class Loader extends URLClassLoader {
		Loader(URL url) {
			super(new URL[] { url }, StandInServer.class.getClassLoader());
		}

		protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
			synchronized (getClassLoadingLock(name)) {
				Class<?> c = findLoadedClass(name);
				if (c == null && Stream.of(HOST).noneMatch(name::startsWith))
					try {
						c = findClass(name);
					} catch (ClassNotFoundException e) {
						// the parent's
					}
				return c != null ? c : super.loadClass(name, resolve);
			}
		}

		public URL getResource(String name) {
			URL url = findResource(name);
			return url != null ? url : super.getResource(name);
		}
	}

	public StandInServer(File root, boolean importer) {
		this.root = root;
		this.importer = importer;
		root.mkdirs();
		try {
			for (String line : Files.readAllLines(cache().toPath())) {
				String[] w = line.split(" ", 2);
				names.put(UUID.fromString(w[0]), w[1]);
			}
		} catch (IOException e) {
			// no names seen yet
		}
	}

	/** Loads the plug-in of the plugin.yml on the classpath (after the Importer), enables them and starts ticking. */
	public void start() {
		try {
			Logger rootLogger = Logger.getLogger("");
			for (Handler h : rootLogger.getHandlers())
				if (h instanceof ConsoleHandler)
					rootLogger.removeHandler(h);
			rootLogger.addHandler(log);
			Bukkit.setServer(this);
			if (importer) {
				JavaPlugin.prepare(this, new PluginDescriptionFile(new StringReader("name: Importer\nversion: 1.0")), new File(root, "plugins/Importer"));
				plugins.add(new JavaPlugin() {
				});
			}
			URL yml = StandInServer.class.getClassLoader().getResource("plugin.yml");
			PluginDescriptionFile description;
			try (Reader r = new InputStreamReader(yml.openStream(), StandardCharsets.UTF_8)) {
				description = new PluginDescriptionFile(r);
			}
			String location = yml.toString();
			Loader loader = new Loader(new URL(location.substring(0, location.length() - "plugin.yml".length())));
			JavaPlugin.prepare(this, description, new File(root, "plugins/" + description.getName()));
			plugins.add((Plugin) loader.loadClass(description.getMain()).getConstructor().newInstance());
		} catch (IOException | ReflectiveOperationException e) {
			throw new IllegalStateException("Could not load the plug-in", e);
		}
		running = true;
		main = new Thread(this::loop, "Server thread");
		main.setDaemon(true);
		main.start();
		onMain(() -> plugins.forEach(this::enable));
	}

	/** Runs one console line on the main thread; returns once it has run. */
	public void line(String line) {
		onMain(() -> {
			try {
				handle(line);
			} catch (Throwable e) {
				LOG.log(Level.SEVERE, "Could not run '" + line + "'", e);
			}
		});
	}

	/** Disables the plug-ins, then stops the main thread and the workers. */
	public void stop() {
		if (!running)
			return;
		onMain(() -> {
			for (int i = plugins.size() - 1; i >= 0; i--)
				disablePlugin(plugins.get(i));
		});
		running = false;
		try {
			main.join();
			pool.shutdown();
			pool.awaitTermination(5, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		Logger.getLogger("").removeHandler(log);
	}

	/** Console of the current directory's server; --no-importer leaves the Importer out. */
	public static void main(String[] args) throws IOException {
		StandInServer server = new StandInServer(new File("").getAbsoluteFile(), !Arrays.asList(args).contains("--no-importer"));
		server.start();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line; (line = in.readLine()) != null && !line.trim().equals("stop");)
			server.line(line);
		server.stop();
		System.exit(0);
	}

	private void handle(String line) {
		if (line.isBlank())
			return;
		String[] w = line.split(" ", 3);
		switch (w[0]) {
		case "join" -> {
			if (player(w[1]) == null) {
				P p = new P(w[1]);
				remember(p.name, p.id);
				online.add(p);
				callEvent(new PlayerJoinEvent(p));
			}
		}
		case "quit" -> {
			P p = player(w[1]);
			if (p != null) {
				callEvent(new PlayerQuitEvent(p));
				online.remove(p);
			}
		}
		case "perm" -> granted.computeIfAbsent(w[1].toLowerCase(), k -> ConcurrentHashMap.newKeySet()).add(w[2].toLowerCase());
		case "votifier" -> {
			Vote vote = new Vote();
			vote.setUsername(w[1]);
			vote.setServiceName(w[2]);
			vote.setTimeStamp(String.valueOf(System.currentTimeMillis() / 1000));
			callEvent(new VotifierEvent(vote));
		}
		case "as" -> dispatchCommand(online(w[1]), w[2]);
		case "tab" -> tab(w[1].equalsIgnoreCase("console") ? this : online(w[1]), w[2]);
		default -> dispatchCommand(this, line);
		}
	}

	private void tab(CommandSender sender, String line) {
		String[] w = line.split(" ", -1);
		PluginCommand c = command(w[0]);
		// Without a completer, or when the completer returns null, this prints an empty list,
		// unlike Bukkit, whose default completion offers the names of online players.
		List<String> list = w.length > 1 && c != null && c.getTabCompleter() != null
				? c.getTabCompleter().onTabComplete(sender, c, w[0], Arrays.copyOfRange(w, 1, w.length)) : null;
		print("[tab] " + (list == null ? "" : String.join(", ", list)));
	}

	private void loop() {
		while (running) {
			long end = System.nanoTime() + 50_000_000, now = ++tick;
			for (Task t : tasks)
				if (t.due <= now) {
					if (t.period > 0)
						t.due += t.period;
					else
						tasks.remove(t);
					if (t.async)
						pool.execute(t);
					else
						t.run();
				}
			try {
				for (Runnable r; (r = queue.poll(end - System.nanoTime(), TimeUnit.NANOSECONDS)) != null;)
					r.run();
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	private void onMain(Runnable r) {
		if (Thread.currentThread() == main) {
			r.run();
			return;
		}
		if (!running)
			throw new IllegalStateException("The server is not running");
		FutureTask<Void> f = new FutureTask<>(r, null);
		queue.add(f);
		try {
			f.get();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private void enable(Plugin p) {
		p.getLogger().info("Enabling " + p.getName() + " v" + p.getDescription().getVersion());
		try {
			((JavaPlugin) p).setEnabled(true);
		} catch (Throwable e) {
			LOG.log(Level.SEVERE, "Error occurred while enabling " + p.getName(), e);
			disablePlugin(p);
		}
	}

	private void print(String line) {
		line = ChatColor.stripColor(line);
		synchronized (output) {
			output.add(line);
			System.out.println(line);
		}
	}

	private File cache() {
		return new File(root, "usercache.txt");
	}

	private static UUID uuid(String name) {
		return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
	}

	private void remember(String name, UUID id) {
		if (!name.equals(names.put(id, name)))
			synchronized (names) {
				try {
					Files.write(cache().toPath(), names.entrySet().stream().map(e -> e.getKey() + " " + e.getValue()).toList());
				} catch (IOException e) {
					LOG.log(Level.WARNING, "Could not save " + cache(), e);
				}
			}
	}

	private P player(String name) {
		return online.stream().filter(p -> p.name.equalsIgnoreCase(name)).findFirst().orElse(null);
	}

	private P online(String name) {
		P p = player(name);
		if (p == null)
			throw new IllegalArgumentException(name + " is not online");
		return p;
	}

	private PluginCommand command(String label) {
		for (Plugin p : plugins) {
			PluginCommand c = p.isEnabled() ? ((JavaPlugin) p).getCommand(label) : null;
			if (c != null)
				return c;
		}
		return null;
	}

	/** Whether the named player holds the node: granted, or a child (true) of a granted registered permission. */
	public boolean hasPermission(String name, String node) {
		// Permission defaults are not consulted, so a node registered with default true is held
		// here only if it was granted, unlike Bukkit, where every player holds such a node.
		for (String held : granted.getOrDefault(name.toLowerCase(), Set.of()))
			if (implies(held, node, 0))
				return true;
		return false;
	}

	private boolean implies(String held, String node, int depth) {
		Permission p = permissions.get(held.toLowerCase());
		// A child mapped to false grants nothing here, whereas Bukkit makes such a child an
		// explicit denial.
		return held.equalsIgnoreCase(node) || p != null && depth < 32
				&& p.getChildren().entrySet().stream().anyMatch(c -> Boolean.TRUE.equals(c.getValue()) && implies(c.getKey(), node, depth + 1));
	}

	// Server

	public BukkitScheduler getScheduler() {
		return this;
	}

	public PluginManager getPluginManager() {
		return this;
	}

	public OfflinePlayer getOfflinePlayer(String name) {
		P p = player(name);
		if (p != null)
			return p;
		UUID id = uuid(name);
		remember(name, id);
		return new Off(name, id);
	}

	public OfflinePlayer getOfflinePlayer(UUID id) {
		Player p = getPlayer(id);
		return p != null ? p : new Off(names.get(id), id);
	}

	public Player getPlayer(UUID id) {
		return online.stream().filter(p -> p.id.equals(id)).findFirst().orElse(null);
	}

	public Collection<? extends Player> getOnlinePlayers() {
		return Collections.unmodifiableList(online);
	}

	/** Runs the command of an enabled plug-in; any other command line prints as [server] LINE. */
	public boolean dispatchCommand(CommandSender sender, String line) {
		String[] w = line.split(" ");
		PluginCommand c = command(w[0]);
		// Any line that no enabled plug-in's command claims is only printed and reported as
		// handled, whereas Bukkit passes it to its command map and answers an unknown command with
		// a message.
		if (c == null) {
			print("[server] " + line);
			return true;
		}
		try {
			// Calls the executor directly, with no permission test and no usage message on a false
			// result, unlike Bukkit's PluginCommand, which tests the command's permission first
			// and sends its usage when the executor returns false.
			return c.getExecutor().onCommand(sender, c, w[0], Arrays.copyOfRange(w, 1, w.length));
		} catch (Throwable e) {
			LOG.log(Level.SEVERE, "Unhandled exception executing command '" + line + "' in plugin " + c.getPlugin().getName(), e);
			return false;
		}
	}

	public ConsoleCommandSender getConsoleSender() {
		return this;
	}

	public int broadcastMessage(String message) {
		online.forEach(p -> p.sendMessage(message));
		sendMessage(message);
		return online.size() + 1;
	}

	// Console sender

	public void sendMessage(String message) {
		print("[console] " + message);
	}

	public boolean hasPermission(String permission) {
		return true;
	}

	public String getName() {
		return "CONSOLE";
	}

	// Plugin manager

	public void registerEvents(Listener listener, Plugin plugin) {
		// Throws IllegalStateException here, where Bukkit throws IllegalPluginAccessException.
		if (!plugin.isEnabled())
			throw new IllegalStateException("Plugin attempted to register " + listener + " while not enabled");
		Set<Method> methods = new HashSet<>(Arrays.asList(listener.getClass().getMethods()));
		methods.addAll(Arrays.asList(listener.getClass().getDeclaredMethods()));
		for (Method m : methods) {
			EventHandler h = m.getAnnotation(EventHandler.class);
			if (h != null && m.getParameterCount() == 1 && Event.class.isAssignableFrom(m.getParameterTypes()[0])) {
				m.setAccessible(true);
				handlers.add(new Registration(plugin, listener, m, h.priority()));
			}
		}
	}

	public void callEvent(Event event) {
		// The ignoreCancelled flag of EventHandler is never read, so a cancelled event still
		// reaches every matching handler, unlike Bukkit, which skips handlers that set that flag.
		handlers.stream().filter(h -> h.method().getParameterTypes()[0].isInstance(event)).sorted(Comparator.comparing(Registration::priority)).forEach(h -> {
			try {
				h.method().invoke(h.listener(), event);
			} catch (Exception e) {
				LOG.log(Level.SEVERE, "Could not pass event " + event.getClass().getSimpleName() + " to " + h.plugin().getName(),
						e instanceof InvocationTargetException i ? i.getCause() : e);
			}
		});
	}

	/** Calls onDisable, then cancels the plug-in's tasks and unregisters its listeners. */
	public void disablePlugin(Plugin plugin) {
		if (!plugin.isEnabled())
			return;
		plugin.getLogger().info("Disabling " + plugin.getName() + " v" + plugin.getDescription().getVersion());
		try {
			((JavaPlugin) plugin).setEnabled(false);
		} catch (Throwable e) {
			LOG.log(Level.SEVERE, "Error occurred while disabling " + plugin.getName(), e);
		}
		cancel(t -> t.plugin == plugin);
		handlers.removeIf(h -> h.plugin() == plugin);
	}

	public Plugin getPlugin(String name) {
		return plugins.stream().filter(p -> p.getName().equals(name)).findFirst().orElse(null);
	}

	public boolean isPluginEnabled(String name) {
		Plugin p = getPlugin(name);
		return p != null && p.isEnabled();
	}

	public void addPermission(Permission permission) {
		if (permissions.putIfAbsent(permission.getName().toLowerCase(), permission) != null)
			throw new IllegalArgumentException("The permission " + permission.getName() + " is already defined!");
	}

	public void removePermission(String name) {
		permissions.remove(name.toLowerCase());
	}

	public Permission getPermission(String name) {
		return permissions.get(name.toLowerCase());
	}

	// Scheduler

	public int schedule(Plugin plugin, Runnable task, long delay, long period, boolean async) {
		// Throws IllegalStateException here, where Bukkit's scheduler throws
		// IllegalPluginAccessException.
		if (!plugin.isEnabled())
			throw new IllegalStateException("Plugin attempted to register task while disabled");
		Task t = new Task(plugin, task, delay, period, async);
		tasks.add(t);
		return t.id;
	}

	public void cancelTask(int id) {
		cancel(t -> t.id == id);
	}

	private void cancel(Predicate<Task> which) {
		for (Task t : tasks)
			if (which.test(t)) {
				t.cancelled = true;
				tasks.remove(t);
			}
	}
}
