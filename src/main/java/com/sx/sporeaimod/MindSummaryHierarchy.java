/*
 * Builds a multi-level tree of merged summaries over the level-1 raw sources listed by
 * MindCompactionSummaryStore. Each merged node is a checksummed canonical JSON file under
 * levels/l-NN in the store's merge directory. load checks every level-2 and higher file against a
 * plan recomputed from its children and returns an Index, which proposes the next merge, gathers
 * recall candidates and lists export parts. Writing a merge takes two steps: prepare writes a
 * temporary file and records the expected per-level frontiers in heads, and Prepared.publish moves
 * the file into place only while its start still matches that record. Attempt markers limit
 * retries of non-local plans to one per hour.
 */
package com.sx.sporeaimod;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;

public final class MindSummaryHierarchy {
	/**
	 * Caps the total node count of one Index and the file count listed from one level directory;
	 * going over throws IOException instead of truncating.
	 */
	private static final int MAX_NODES = 100_000;
	private final MindCompactionSummaryStore originals;
	private final Mover mover;
	/**
	 * Level-1 nodes come from raw sources and have empty claims, rawCount 0 and null metadata, so
	 * their claims are read from disk on demand. Merged nodes carry parsed claims and metadata,
	 * and their id is the hash of their exact file bytes.
	 */
	private record Node(String id, int level, MindCompactionSource.Cursor from, MindCompactionSource.Cursor to,
		Path path, List<MindCompactionSummary.Claim> claims, int rawCount, MindCompactionSummaryStore.Metadata metadata) {}

	/**
	 * Performs the final publish move; the public constructor supplies an atomic Files.move.
	 */
	@FunctionalInterface interface Mover { void move(Path source, Path target) throws IOException; }
	/**
	 * Maps each scope to the frontier cursor per level that the next publish must start from;
	 * prepare fills it and publish advances it. Access order plus the 256-entry cap evicts the
	 * least recently used scope, and a publish for an evicted scope then fails with "merge
	 * frontier changed". Only touched inside blocks synchronized on this hierarchy, which matters
	 * because an access-ordered get also reorders the map.
	 */
	private final Map<Scope, Map<Integer, MindCompactionSource.Cursor>> heads = new LinkedHashMap<>(16, 0.75F, true) {
		@Override protected boolean removeEldestEntry(Map.Entry<Scope, Map<Integer, MindCompactionSource.Cursor>> e) {
			return size() > 256;
		}
	};

	public MindSummaryHierarchy(Path root) { this(root, (s, t) -> Files.move(s, t, StandardCopyOption.ATOMIC_MOVE)); }
	MindSummaryHierarchy(Path root, Mover mover) {
		this.originals = new MindCompactionSummaryStore(root); this.mover = mover;
	}
	/**
	 * Uses isInterrupted, so the thread's interrupt flag stays set for callers.
	 */
	private static void check(BooleanSupplier cancelled) throws InterruptedIOException {
		if (cancelled.getAsBoolean() || Thread.currentThread().isInterrupted()) throw new InterruptedIOException("merge cancelled");
	}
	/**
	 * Reads at most maximum + 1 bytes, so an oversized file is detected without reading it whole.
	 * For example, with maximum 32768 a 40000-byte file yields 32769 bytes and throws. Symbolic
	 * links and non-regular files are rejected before opening.
	 */
	private static byte[] bytes(Path path, int maximum) throws IOException {
		if (Files.isSymbolicLink(path) || !Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS))
			throw new IOException("invalid merge file");
		final byte[] bytes;
		try (var input = Files.newInputStream(path, LinkOption.NOFOLLOW_LINKS)) {
			bytes = input.readNBytes(maximum + 1);
		}
		if (bytes.length > maximum) throw new IOException("oversized merge file");
		return bytes;
	}
	/**
	 * The text must be strict UTF-8 and must equal Gson's compact form plus one newline, so any
	 * reformatting is rejected. sha256 is then removed and compared with the hash of the remaining
	 * compact object. A missing sha256 key causes a RuntimeException, which is reported as invalid
	 * metadata.
	 */
	private static JsonObject decode(byte[] data) throws IOException {
		try {
			var text = StandardCharsets.UTF_8.newDecoder()
				.onMalformedInput(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(data)).toString();
			var json = JsonParser.parseString(text).getAsJsonObject();
			if (!(json + "\n").equals(text)) throw new IOException("noncanonical merge file");
			var digest = json.remove("sha256").getAsString();
			if (!digest.equals(MindSummaryMergeRules.hash(json.toString().getBytes(StandardCharsets.UTF_8))))
				throw new IOException("merge checksum");
			return json;
		} catch (RuntimeException exception) { throw new IOException("invalid merge metadata", exception); }
	}
	/**
	 * Mutates the argument and must get an object without sha256. The key is appended last, so
	 * decode's removal restores the exact hashed key order.
	 */
	private static byte[] encode(JsonObject json) {
		json.addProperty("sha256", MindSummaryMergeRules.hash(json.toString().getBytes(StandardCharsets.UTF_8)));
		return (json + "\n").getBytes(StandardCharsets.UTF_8);
	}
	/**
	 * Base 36, left-padded with zeros, so 1296 with width 6 becomes "000100".
	 */
	private static String pad(long value, int width) {
		var text = Long.toString(value, 36); return "0".repeat(width - text.length()) + text;
	}
	/**
	 * The fixed widths make name order match cursor order for non-negative values, which the sort
	 * in files relies on. For example, sequence 36 and offset 0 give
	 * "m-0000000000010-000000.json".
	 */
	private static String name(MindCompactionSource.Cursor from) {
		return "m-" + pad(from.sequence(), 13) + "-" + pad(from.utf8Offset(), 6) + ".json";
	}
	private static JsonArray cursor(MindCompactionSource.Cursor cursor) {
		var array = new JsonArray(); array.add(cursor.sequence()); array.add(cursor.utf8Offset()); return array;
	}
	/**
	 * longValueExact and intValueExact throw ArithmeticException on fractions or out-of-range
	 * numbers, and load wraps that as an IOException. Offsets above 65536 are refused.
	 */
	private static MindCompactionSource.Cursor cursor(JsonElement element) {
		var array = element.getAsJsonArray();
		if (array.size() != 2) throw new IllegalArgumentException("merge cursor");
		var sequence = array.get(0).getAsBigDecimal().longValueExact();
		var offset = array.get(1).getAsBigDecimal().intValueExact();
		if (offset > 65_536) throw new IllegalArgumentException("merge offset");
		return new MindCompactionSource.Cursor(sequence, offset);
	}
	/**
	 * Resolves levels and then l-NN (for example l-03 for level 3) below the store's merge
	 * directory, creating missing parts only when create is true. Returns null when the store has
	 * no merge directory, or when a part is absent and not created. Each part must be a non-link
	 * directory whose real path stays under the merge directory's real path.
	 */
	private Path directory(Scope scope, int level, boolean create) throws IOException {
		var parent = originals.mergeDirectory(scope.key(), scope.boundary());
		if (parent == null) return null;
		var root = parent.toRealPath();
		for (var part : List.of("levels", String.format(Locale.ROOT, "l-%02d", level))) {
			parent = parent.resolve(part);
			if (create && !Files.exists(parent, LinkOption.NOFOLLOW_LINKS)) Files.createDirectory(parent);
			if (Files.isSymbolicLink(parent)) throw new IOException("symbolic merge directory");
			if (!Files.exists(parent, LinkOption.NOFOLLOW_LINKS)) return null;
			if (!Files.isDirectory(parent, LinkOption.NOFOLLOW_LINKS) || !parent.toRealPath().startsWith(root))
				throw new IOException("merge directory escaped");
		}
		return parent;
	}
	/**
	 * A name that fails the strict 13+6 base-36 pattern, or a count reaching MAX_NODES, aborts the
	 * listing instead of being skipped. The name sort gives chain order, which load needs because
	 * each file must start where the previous one ended.
	 */
	private static List<Path> files(Path directory) throws IOException {
		var result = new ArrayList<Path>(); if (directory == null) return result;
		try (var stream = Files.newDirectoryStream(directory, "m-*.json")) {
			for (var path : stream) {
				if (result.size() >= MAX_NODES || !path.getFileName().toString().matches("m-[0-9a-z]{13}-[0-9a-z]{6}\\.json"))
					throw new IOException("merge catalog limit or filename");
				result.add(path);
			}
		}
		result.sort(Comparator.comparing(path -> path.getFileName().toString())); return result;
	}
	/**
	 * In-memory snapshot of one scope. levels is indexed by level number with slot 0 unused, and
	 * nodes maps every id across all levels. highest starts at 1 and ends as the highest level
	 * holding a merged file, because load walks levels upward.
	 */
	public final class Index {
		private final Scope scope; private final Map<String, Node> nodes = new LinkedHashMap<>();
		private final List<List<Node>> levels = new ArrayList<>();
		/**
		 * lastRaw is the largest rawCount recorded by any merged node, and latestAt is the newest
		 * generatedAt among them.
		 */
		private int rawCount, mergedCount, highest = 1, lastRaw; private long latestAt;
		private boolean backoff;
		private Index(Scope scope) { this.scope = scope;
			for (int level = 0; level <= MindSummaryMergeRules.MAX_LEVEL; level++) levels.add(new ArrayList<>()); }
		public int rawCount() { return rawCount; }
		public int mergedCount() { return mergedCount; }
		public int highestLevel() { return highest; }
		public int lastMergeRawCount() { return lastRaw; }
		public long lastAt() { return latestAt; }
		public boolean backoff() { return backoff; }
		public int localCount() { return (int) nodes.values().stream()
			.filter(node -> node.level() > 1 && node.metadata().publicModel().equals("local-exact-union")).count(); }
		/**
		 * Returns the end of the last node at a level, or the position just past the fence when
		 * the level is empty; for example, fence 41 gives (42,0). A merge into a level must start
		 * exactly here.
		 */
		private MindCompactionSource.Cursor frontier(int level) {
			var values = levels.get(level);
			return values.isEmpty() ? new MindCompactionSource.Cursor(scope.boundary().afterSequence() + 1L, 0)
				: values.get(values.size() - 1).to();
		}
		/**
		 * Level-1 claims are re-read and validated against the scope on every call; merged nodes
		 * reuse the claims parsed at load.
		 */
		private MindSummaryMergeRules.Source source(Node node) throws IOException {
			var claims = node.claims();
			if (node.level() == 1) claims = originals.readMergeSource(new MindCompactionSummaryStore.MergeSource(
				node.path(), node.id(), node.from(), node.to()), scope.key(), scope.boundary()).summary().claims();
			return new MindSummaryMergeRules.Source(node.id(), node.level(), scope.key(), scope.boundary(), node.from(), node.to(), claims);
		}
		/**
		 * Walks from maximumLevel down to 2 and returns the first plan that is local or allowed by
		 * canAttempt. backoff is reset per call and set when a plan was held back by a recent
		 * attempt marker. It can stay true even when a lower level later returns a plan.
		 */
		public Optional<MindSummaryMergeRules.Plan> next(int group, int maximumLevel, int aggregateLimit, long now) throws IOException {
			if (group < 2 || group > 8 || maximumLevel < 2 || maximumLevel > MindSummaryMergeRules.MAX_LEVEL || now < 0L)
				throw new IllegalArgumentException("merge settings");
			backoff=false;
			for (var level = maximumLevel; level >= 2; level--) {
				// Candidates for level L are the level L-1 nodes, and target is where level L
				// currently ends.
				var values = levels.get(level - 1); var target = frontier(level);
				var retain = level == 2 ? 16 : 2;
				var retainedStart = 0;
				// Skips children that start before the target, because level L already covers
				// them.
				while (retainedStart < values.size()
					&& MindSummaryMergeRules.compare(values.get(retainedStart).from(), target) < 0) retainedStart++;
				// Keeps the newest 16 raw sources (building level 2) or the newest 2 nodes (higher
				// levels) unmerged. For example, 30 raw sources, 10 already covered and group 4
				// give 30-16-10=4, so sources 10 to 13 are offered.
				var mergeable = values.size() - retain - retainedStart;
				if (mergeable < group) continue;
				var candidates = new ArrayList<MindSummaryMergeRules.Source>();
				for (var index = retainedStart; index < retainedStart + group; index++) candidates.add(source(values.get(index)));
				var plan = MindSummaryMergeRules.select(candidates, level, 0, group, aggregateLimit, target);
				if (plan.isEmpty()) continue;
				if (MindSummaryMergeRules.local(plan.get()).isPresent() || canAttempt(plan.get(), now)) return plan;
				backoff=true;
			} return Optional.empty();
		}
		/**
		 * The plan is still valid only if it has the same scope, starts at its level's frontier,
		 * every child id is still loaded, and a plan recomputed from those children equals it.
		 */
		private boolean current(MindSummaryMergeRules.Plan plan) throws IOException {
			if (!plan.batch().key().equals(scope.key()) || !plan.batch().boundary().equals(scope.boundary())
				|| !frontier(plan.level()).equals(plan.batch().from())) return false;
			var children = new ArrayList<MindSummaryMergeRules.Source>();
			for (var child : plan.children()) {
				var node = nodes.get(child.id()); if (node == null) return false; children.add(source(node));
			}
			return MindSummaryMergeRules.plan(children, plan.level()).equals(plan);
		}
		/**
		 * Walks from the highest level down, newest first, picking up to 16 merged nodes. A node
		 * is skipped when its range lies inside one already picked; for example, a level-2 node
		 * 50..60 is skipped after a level-3 node 42..90. Level 1 is never included.
		 */
		public List<MindCompactionRecall.Candidate> candidates() {
			var selected = new ArrayList<Node>(); var result = new ArrayList<MindCompactionRecall.Candidate>();
			for (var level = highest; level >= 2 && selected.size() < 16; level--)
				for (var index = levels.get(level).size() - 1; index >= 0
					&& selected.size() < 16; index--) {
					var node = levels.get(level).get(index);
					if (selected.stream().anyMatch(parent -> MindSummaryMergeRules.compare(parent.from(), node.from()) <= 0
						&& MindSummaryMergeRules.compare(parent.to(), node.to()) >= 0)) continue;
					selected.add(node); var hint = "raw #" + node.from().sequence() + "..#" + node.to().sequence();
					for (var claim : node.claims()) result.add(new MindCompactionRecall.Candidate(claim, node.level(), hint));
				} return List.copyOf(result);
		}
		public List<MindCompactionSummaryStore.ExportPart> exports(long generation, BooleanSupplier cancelled) throws IOException {
			var result = new ArrayList<MindCompactionSummaryStore.ExportPart>();
			for (var node : nodes.values()) if (node.level() > 1) {
				check(cancelled); var end = new MindCompactionSource.Cursor(generation, 0);
				if (MindSummaryMergeRules.compare(node.to(), end) > 0) continue;
				var bytes = MindSummaryHierarchy.bytes(node.path(), 32768);
				if (!MindSummaryMergeRules.hash(bytes).equals(node.id()))
					throw new IOException("merge changed during export capture");
				result.add(new MindCompactionSummaryStore.ExportPart("f-"
					+ Long.toString(scope.boundary().afterSequence(), 36) + "/levels/"
					+ node.path().getParent().getFileName() + "/" + node.path().getFileName(),
					node.path(), bytes.length, node.id()));
			} return List.copyOf(result);
		}
	}

	public Index load(MindDialogueJournal.Key key, MindCompactionBoundaryRules.Boundary boundary) throws IOException {
		return load(key, boundary, () -> false);
	}
	/**
	 * Raw sources become level 1 first, then each level's files are checked in name order. Any
	 * violation throws, and no file is skipped.
	 */
	public Index load(MindDialogueJournal.Key key, MindCompactionBoundaryRules.Boundary boundary, BooleanSupplier cancelled) throws IOException {
		var scope = new Scope(key, boundary); var index = new Index(scope);
		for (var source : originals.mergeSources(key, boundary, cancelled)) {
			if (index.nodes.size() >= MAX_NODES) throw new IOException("merge catalog limit");
			var node = new Node(source.id(), 1, source.from(), source.to(), source.path(), List.of(), 0, null);
			index.nodes.put(node.id(), node); index.levels.get(1).add(node);
		}
		index.rawCount = index.levels.get(1).size();
		// Frontier grows as nodes are added, so each level must be one contiguous chain starting
		// just past the fence.
		for (var level = 2; level <= MindSummaryMergeRules.MAX_LEVEL; level++) for (var path : files(directory(scope, level, false))) {
			check(cancelled); if (index.nodes.size() >= MAX_NODES) throw new IOException("merge catalog limit");
			try {
			var bytes = bytes(path, 32768);
			var json = decode(bytes);
			if (!json.keySet().equals(Set.of("v", "kind", "mind", "player", "epoch", "fence", "level",
				"from", "to", "rawCount", "at", "language", "model", "revision", "children", "inputSha256", "summary"))
				|| json.get("v").getAsInt() != 1 || !json.get("kind").getAsString().equals("summary_merge")
				|| !json.get("mind").getAsString().equals(key.mind().toString())
				|| !json.get("player").getAsString().equals(key.player().toString())
				|| !json.get("epoch").getAsString().equals(boundary.epoch().toString())
				|| json.get("fence").getAsLong() != boundary.afterSequence()
				|| json.get("level").getAsInt() != level) throw new IOException("merge identity");
			var children = new ArrayList<MindSummaryMergeRules.Source>();
			for (var element : json.getAsJsonArray("children")) {
				var child = index.nodes.get(element.getAsString());
				// Children must already be loaded, so they come from the level below; a ninth
				// child throws.
				if (child == null || children.size() >= 8) throw new IOException("missing merge child");
				children.add(index.source(child));
			}
			var plan = MindSummaryMergeRules.plan(children, level);
			var from = cursor(json.get("from")); var to = cursor(json.get("to"));
			if (!from.equals(plan.batch().from()) || !to.equals(plan.batch().to())
				|| !from.equals(index.frontier(level)) || !name(from).equals(path.getFileName().toString())
				|| !json.get("inputSha256").getAsString().equals(plan.batch().sha256()))
				throw new IOException("merge source chain");
			var raw = json.get("rawCount").getAsBigDecimal().intValueExact();
			// prepare stores the raw count current at that time, so a valid file can never record
			// more raw sources than exist now.
			if (raw < 0 || raw > index.rawCount) throw new IOException("merge raw generation");
			var metadata = new MindCompactionSummaryStore.Metadata(json.get("at").getAsLong(),
				json.get("language").getAsString(), json.get("model").getAsString(), json.get("revision").getAsLong());
			var summary = MindSummaryMergeRules.parseContent(json.get("summary").toString(), plan);
			// The id covers the full file, including sha256 and the newline, which is the same
			// value exports compares against.
			var id = MindSummaryMergeRules.hash(bytes);
			var node = new Node(id, level, from, to, path, summary.claims(), raw, metadata);
			if (index.nodes.put(id, node) != null) throw new IOException("duplicate merge id");
			index.levels.get(level).add(node); index.mergedCount++; index.highest = level;
			index.lastRaw = Math.max(index.lastRaw, raw); index.latestAt = Math.max(index.latestAt, metadata.generatedAt());
			} catch (RuntimeException exception) { throw new IOException("invalid merged summary", exception); }
		} return index;
	}

	/**
	 * Checks against a fresh load, not a cached Index.
	 */
	public boolean isCurrent(MindSummaryMergeRules.Plan plan) throws IOException {
		return load(plan.batch().key(), plan.batch().boundary()).current(plan);
	}
	/**
	 * With no directory or no marker, an attempt is allowed. Otherwise at must not precede the
	 * recorded time and must be at least 3,600,000 ms later. For example, last 1,000,000 rejects
	 * 4,599,999 and accepts 4,600,000.
	 */
	public boolean canAttempt(MindSummaryMergeRules.Plan plan, long at) throws IOException {
		if (at < 0L) throw new IllegalArgumentException("merge clock");
		var directory = directory(new Scope(plan.batch().key(), plan.batch().boundary()), plan.level(), false);
		if (directory == null) return true;
		var marker = directory.resolve("attempt-" + plan.batch().sha256() + ".json");
		if (!Files.exists(marker, LinkOption.NOFOLLOW_LINKS)) return true;
		var json = decode(bytes(marker, 1024));
		if (!json.keySet().equals(Set.of("v", "digest", "at")) || json.get("v").getAsInt() != 1
			|| !json.get("digest").getAsString().equals(plan.batch().sha256()))
			throw new IOException("merge attempt identity");
		var last = json.get("at").getAsBigDecimal().longValueExact();
		if (last < 0L) throw new IOException("merge attempt clock");
		return at >= last && at - last >= 3_600_000L;
	}
	/**
	 * Returns false without writing when throttled. The marker is written to a temporary file and
	 * atomically replaces any previous one, and the finally clause removes the temporary file when
	 * the write or move fails.
	 */
	public boolean noteAttempt(MindSummaryMergeRules.Plan plan, long at) throws IOException {
		if (!canAttempt(plan, at)) return false;
		var directory = directory(new Scope(plan.batch().key(), plan.batch().boundary()), plan.level(), true);
		if (directory == null) throw new IOException("missing merge source directory");
		var json = new JsonObject(); json.addProperty("v", 1); json.addProperty("digest", plan.batch().sha256());
		json.addProperty("at", at);
		var target = directory.resolve("attempt-" + plan.batch().sha256() + ".json");
		var temporary = directory.resolve(".attempt-" + UUID.randomUUID() + ".tmp");
		try { write(temporary, encode(json)); Files.move(temporary, target,
				StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
		} finally { Files.deleteIfExists(temporary); }
		return true;
	}
	/**
	 * CREATE_NEW refuses an existing path, the loop covers partial writes, and force(true) flushes
	 * data and metadata before the caller renames.
	 */
	private static void write(Path path, byte[] data) throws IOException {
		try (var channel = FileChannel.open(path, StandardOpenOption.CREATE_NEW,
			StandardOpenOption.WRITE, LinkOption.NOFOLLOW_LINKS)) {
			var buffer = ByteBuffer.wrap(data); while (buffer.hasRemaining()) channel.write(buffer);
			channel.force(true);
		}
	}

	/**
	 * Checks the summary against the plan, reloads and requires the plan to still be current, and
	 * builds JSON with exactly the key set load demands. The file is named after the batch start.
	 * The caller must then publish or close the returned object.
	 */
	public Prepared prepare(MindSummaryMergeRules.Plan plan, MindCompactionSummary summary,
		MindCompactionSummaryStore.Metadata metadata) throws IOException {
		if (!summary.sourceSha256().equals(plan.batch().sha256()))
			throw new IllegalArgumentException("merge summary digest");
		MindSummaryMergeRules.parseContent(summary.toJson(), plan);
		var index = load(plan.batch().key(), plan.batch().boundary());
		if (!index.current(plan)) throw new IOException("stale merge plan");
		var scope = index.scope;
		var json = new JsonObject(); json.addProperty("v", 1); json.addProperty("kind", "summary_merge");
		json.addProperty("mind", scope.key().mind().toString()); json.addProperty("player", scope.key().player().toString());
		json.addProperty("epoch", scope.boundary().epoch().toString());
		json.addProperty("fence", scope.boundary().afterSequence()); json.addProperty("level", plan.level());
		json.add("from", cursor(plan.batch().from())); json.add("to", cursor(plan.batch().to()));
		json.addProperty("rawCount", index.rawCount()); json.addProperty("at", metadata.generatedAt());
		json.addProperty("language", metadata.language()); json.addProperty("model", metadata.publicModel());
		json.addProperty("revision", metadata.personalityRevision());
		var children = new JsonArray(); plan.children().forEach(child -> children.add(child.id()));
		json.add("children", children); json.addProperty("inputSha256", plan.batch().sha256());
		json.add("summary", JsonParser.parseString(summary.toJson()));
		var bytes = encode(json);
		// Matches the read limit in load and exports, so any published file can be read back.
		if (bytes.length > 32768)
			throw new IOException("merged summary too large");
		var directory = directory(scope, plan.level(), true);
		var target = directory.resolve(name(plan.batch().from()));
		var temporary = directory.resolve(".merge-" + UUID.randomUUID() + ".tmp");
		// Overwrites any earlier snapshot for this scope, so an older Prepared is checked against
		// these newer frontiers.
		synchronized (this) {
			var expected = new HashMap<Integer, MindCompactionSource.Cursor>();
			for (var level = 2; level <= MindSummaryMergeRules.MAX_LEVEL; level++) expected.put(level, index.frontier(level));
			heads.put(scope, expected);
		}
		try {
			write(temporary, bytes); return new Prepared(scope, plan.level(), plan.batch().from(),
				plan.batch().to(), target, temporary, bytes);
		} catch (IOException exception) { Files.deleteIfExists(temporary); throw exception; }
	}

	public final class Prepared implements AutoCloseable {
		private final Scope scope; private final int level; private final MindCompactionSource.Cursor from, to;
		private final Path file, temporary; private final byte[] data; private boolean closed;
		private Prepared(Scope scope, int level, MindCompactionSource.Cursor from, MindCompactionSource.Cursor to,
			Path file, Path temporary, byte[] data) { this.scope = scope; this.level = level; this.from = from; this.to = to;
			this.file = file; this.temporary = temporary; this.data = data; }
		public Path file() { return file; }
		/**
		 * Returns false when current says no, or when the target already holds identical bytes.
		 * Different bytes mean a conflict. Otherwise the start must equal the recorded head, and
		 * the head advances to to after the move, so the next merge at this level can publish. Any
		 * IOException drops the scope's heads, so later publishes fail until another prepare. The
		 * finally clause always closes, which deletes the temporary file.
		 */
		public boolean publish(BooleanSupplier current) throws IOException {
			synchronized (MindSummaryHierarchy.this) {
				if (closed) throw new IllegalStateException("closed merge preparation");
				try {
					if (!current.getAsBoolean()) return false;
					if (Files.exists(file, LinkOption.NOFOLLOW_LINKS)) {
						if (!Arrays.equals(data, bytes(file, 32768)))
							throw new IOException("conflicting merged range");
						return false;
					}
					var expected = heads.get(scope); if (expected == null || !from.equals(expected.get(level)))
						throw new IOException("merge frontier changed"); mover.move(temporary, file);
					expected.put(level, to); return true;
				} catch (IOException exception) { heads.remove(scope); throw exception; }
				finally { close(); }
			}
		}
		/**
		 * Idempotent; after a successful move the temporary file is already gone.
		 */
		@Override public void close() throws IOException { if (!closed) { closed = true; Files.deleteIfExists(temporary); } }
	}
	/**
	 * Key plus boundary; record equality makes it the heads map key.
	 */
	private record Scope(MindDialogueJournal.Key key, MindCompactionBoundaryRules.Boundary boundary) {}
}
