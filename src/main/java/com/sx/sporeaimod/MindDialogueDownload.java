/*
 * Receives an export bundle into a hidden partial directory under a root and, once every file
 * checks out, moves that directory atomically to a destination named for the request. For each
 * file, in index order, calls must go `start`, then `chunk` as often as needed, then `finish`;
 * `publish` comes last. Each file is hashed with SHA-256 as it is written and loses its .tmp
 * suffix only when its size and hash match. The last file must be manifest.json, whose identity
 * and volume list must match the key and the received volumes. Any failure marks the object failed
 * so that later calls throw, and `close` deletes everything it created unless `publish` succeeded.
 */
package com.sx.sporeaimod;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

public final class MindDialogueDownload implements AutoCloseable {
    private record FileInfo(String name, long bytes, String hash) {

    }

    /**
     * `partial` is the hidden staging directory; `destination` is the final directory it is
     * renamed to.
     */
    private final Path partial, destination;
    private final MindDialogueJournal.Key key;
    private final long maxBytes;
    private final List<FileInfo> completed = new ArrayList<>();
    /**
     * Every path this object created inside `partial`, so `close` can remove them.
     */
    private final List<Path> owned = new ArrayList<>();
    private FileChannel current;
    private MessageDigest digest;
    private FileInfo file;
    private Path temporary;
    /**
     * `written` counts bytes of the open file and `total` counts bytes of finished files; their
     * sum is what `maxBytes` limits.
     */
    private long written, total;
    /**
     * Stays -1 until the first header sets the file count; every later header must repeat that
     * count.
     */
    private int expectedFiles = -1;
    private boolean failed, published, closed;

    public MindDialogueDownload(Path root, MindDialogueJournal.Key key, UUID request, long maxBytes) throws IOException {
        this.key = Objects.requireNonNull(key);
        Objects.requireNonNull(request);
        if (maxBytes < 1L) throw new IllegalArgumentException("download limit");
        this.maxBytes = maxBytes;
        root = root.toAbsolutePath().normalize();
        if (Files.isSymbolicLink(root))
            throw new IOException("symbolic download directory");
        Files.createDirectories(root);
        // The name joins the first 8 characters of the mind UUID with the full request id, so each
        // request gets its own directory.
        this.destination = root.resolve("mind-" + key.mind().toString().substring(0, 8) + "-" + request);
        if (Files.exists(destination, LinkOption.NOFOLLOW_LINKS))
            throw new IOException("download destination already exists");
        this.partial = root.resolve(".memory-" + request + ".partial");
        // `createDirectory` fails if the directory already exists, so two downloads never share a
        // staging directory.
        Files.createDirectory(partial);
    }

    public Path destination() {
        return destination;
    }

    public long receivedBytes() {
        return total + written;
    }

    private void requireOpen() throws IOException {
        if (failed || closed || published) throw new IOException("download no longer active");
    }

    private IOException fail(String reason) {
        failed = true;
        return new IOException(reason);
    }

    public void start(int index, int count, String name, long bytes, String sha256) throws IOException {
        requireOpen();
        // Comparing against `maxBytes - total` avoids overflowing `total + bytes`. For example,
        // with limit 100, total 60 and bytes 50, 50 > 40 throws the size-limit message that the
        // client maps to storage_limit.
        if (bytes >= 0L && bytes > maxBytes - total)
            throw fail("download size limit");
        // The header must be for the next file (index equal to the number finished) with no file
        // open. The count must be between 2 and 65536, so a bundle always holds at least one
        // volume plus the manifest.
        if (current != null || index != completed.size() || count < 2 || count > 65536 || index >= count || expectedFiles != -1 && count != expectedFiles || bytes < 0L || bytes > maxBytes - total || sha256 == null || !sha256.matches("[0-9a-f]{64}") || name == null)
            throw fail("invalid download header");
        // the last file is the manifest, the others are numbered volumes
        String expected = index == count - 1 ? "manifest.json" : String.format(Locale.ROOT, "dialogue-%05d.zip", index + 1);
        if (!expected.equals(name))
            throw fail("invalid download filename");
        expectedFiles = count;
        file = new FileInfo(name, bytes, sha256);
        written = 0L;
        try {
            digest = MessageDigest.getInstance("SHA-256");
            temporary = partial.resolve(name + ".tmp");
            // The temporary path is recorded before the channel is opened, so `close` can delete
            // it even if writing never completes.
            owned.add(temporary);
            current = FileChannel.open(temporary, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE, LinkOption.NOFOLLOW_LINKS);
        } catch (IOException e) {
            failed = true;
            throw e;
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public void chunk(long offset, byte[] bytes) throws IOException {
        requireOpen();
        // Chunks must be contiguous and non-empty: the offset must equal the bytes written so far,
        // the length must be at most `CHUNK_BYTES`, and no chunk may run past the declared file
        // size.
        if (current == null || bytes == null || bytes.length < 1 || bytes.length > MindDialogueTransferRules.CHUNK_BYTES || offset != written || bytes.length > file.bytes() - written)
            throw fail("invalid download offset or size");
        try {
            ByteBuffer buffer = ByteBuffer.wrap(bytes);
            while (buffer.hasRemaining()) current.write(buffer);
            digest.update(bytes);
            written += bytes.length;
        } catch (IOException e) {
            failed = true;
            throw e;
        }
    }

    public void finish() throws IOException {
        requireOpen();
        if (current == null || written != file.bytes())
            throw fail("incomplete download file");
        try {
            // Forces the data to disk before checking the hash and renaming, so a verified file is
            // also fully written.
            current.force(true);
            current.close();
            current = null;
            // Lowercase hex, the same form the header regex requires.
            String observed = HexFormat.of().formatHex(digest.digest());
            if (!observed.equals(file.hash()))
                throw fail("download checksum mismatch");
            Path target = partial.resolve(file.name());
            owned.add(target);
            // The rename happens only after the hash matches, so inside `partial` a name without
            // .tmp only ever holds verified content.
            Files.move(temporary, target, StandardCopyOption.ATOMIC_MOVE);
            completed.add(file);
            total += written;
            written = 0L;
            file = null;
        } catch (IOException e) {
            failed = true;
            throw e;
        }
    }

    public Path publish() throws IOException {
        requireOpen();
        // Every file announced by the headers must be finished and none may still be open.
        if (current != null || completed.size() != expectedFiles || completed.isEmpty())
            throw fail("incomplete download bundle");
        try {
            Path index = partial.resolve("manifest.json");
            byte[] bytes;
            try (InputStream input = Files.newInputStream(index, LinkOption.NOFOLLOW_LINKS)) {
                // Reads one byte past the 16 MiB limit, so an oversized manifest is detected
                // without reading it whole.
                bytes = input.readNBytes(16 * 1024 * 1024 + 1);
            }
            if (bytes.length > 16 * 1024 * 1024)
                throw fail("oversized download index");
            JsonObject json = JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8)).getAsJsonObject();
            if (!key.mind().toString().equals(json.get("mind").getAsString()) || !key.player().toString().equals(json.get("player").getAsString()))
                throw fail("download identity mismatch");
            JsonArray files = json.getAsJsonArray("volumes");
            // The volumes list covers every file except the manifest itself and is compared in
            // order against `completed`.
            if (files.size() != completed.size() - 1)
                throw fail("download index count mismatch");
            for (int i = 0; i < files.size(); i++) {
                JsonObject j = files.get(i).getAsJsonObject();
                FileInfo expected = completed.get(i);
                if (!expected.name().equals(j.get("name").getAsString()) || expected.bytes() != j.get("bytes").getAsLong() || !expected.hash().equals(j.get("sha256").getAsString()))
                    throw fail("download index mismatch");
            }
            if (Files.exists(destination, LinkOption.NOFOLLOW_LINKS))
                throw fail("download destination already exists");
            // The whole directory moves in one atomic step, so the destination never appears half
            // filled.
            Files.move(partial, destination, StandardCopyOption.ATOMIC_MOVE);
            published = true;
            return destination;
        } catch (IOException e) {
            failed = true;
            throw e;
        } catch (RuntimeException e) {
            failed = true;
            throw new IOException("invalid download index", e);
        }
    }

    /**
     * Repeated calls do nothing. Unless the bundle was published, it deletes each owned file and
     * then the staging directory, tries every deletion, and throws the last error it met.
     */
    @Override
    public void close() throws IOException {
        if (closed) return;
        closed = true;
        IOException failure = null;
        if (current != null)
            try {
                current.close();
            } catch (IOException e) {
                failure = e;
            }
        if (!published) {
            for (Path path : owned) try {
                Files.deleteIfExists(path);
            } catch (IOException e) {
                failure = e;
            }
            try {
                Files.deleteIfExists(partial);
            } catch (IOException e) {
                failure = e;
            }
        }
        if (failure != null) throw failure;
    }
}
