/*
 * Keeps CCH structures in a Lucene directory, each next to a manifest that records the key it was
 * built for and the length and checksum of its files, and coordinates writers and readers through
 * two sets of names guarded by this object's lock. A writer claims a name with begin, which clears
 * old files, then writes the files, calls commit to hash them into a manifest that is renamed into
 * place, and calls end to drop the claim and record the reader it opened. A reader calls open,
 * which claims the name while it reads the manifest, compares it with the key and hashes every
 * expected file again before opening anything. A failed check counts as rejected and deletes the
 * files unless a hold on them exists. closed releases holds, and collectGarbage deletes names that
 * are superseded, orphaned or unreadable.
 */
package io.pelralix.graph.cch;

import java.io.Closeable;
import java.io.IOException;
import java.nio.file.NoSuchFileException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.LongAdder;

import org.apache.lucene.codecs.CodecUtil;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.store.ChecksumIndexInput;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.IOContext;
import org.apache.lucene.store.IndexInput;
import org.apache.lucene.store.IndexOutput;
import org.apache.lucene.util.IOUtils;

/**
 * A directory of CCH structures that outlive the searcher they were built for.
 *
 * <p>Each structure is written next to a manifest recording the key it was built for and the length
 * and checksum of every file. {@link #open} trusts a structure only after the manifest matches the
 * key and every file matches what the manifest recorded; anything else is deleted and rebuilt.
 */
public final class CchPersistentStore implements Closeable {

    /** Knows the store a searcher's segments are cached under. */
    @FunctionalInterface
    public interface Locator {
        /** The store, or null when nothing is cached. */
        CchPersistentStore storeFor(IndexReader reader) throws IOException;

        /** A locator that caches nothing. */
        Locator NONE = reader -> null;
    }

    /**
     * Written into the manifest header; readManifest accepts only versions from START to CURRENT,
     * both 0 here.
     */
    static final String MANIFEST_CODEC_NAME = "PelralixCchPersisted";
    static final int MANIFEST_VERSION_START = 0;
    static final int MANIFEST_VERSION_CURRENT = MANIFEST_VERSION_START;
    /** The manifest's suffix, so one is recognisable without reading it. */
    static final String MANIFEST_EXTENSION = "ccp";

    private final Directory directory;
    /**
     * Decides whether close also closes the directory.
     */
    private final boolean ownsDirectory;
    /**
     * Incremented once for each failed verifyAndOpen, whatever the cause.
     */
    private final LongAdder rejected = new LongAdder();

    /** Names currently open, and how many. */
    private final Map<String, Integer> open = new HashMap<>();
    /** Names being written or checked, so no two threads delete each other's files. */
    private final Set<String> pending = new HashSet<>();

    public CchPersistentStore(Directory directory, boolean ownsDirectory) {
        this.directory = directory;
        this.ownsDirectory = ownsDirectory;
    }

    public Directory directory() {
        return directory;
    }

    /** How many stored structures were found unusable and discarded. */
    public long rejectedCount() {
        return rejected.sum();
    }

    /**
     * Opens the structure stored under {@code name}, or null when there is none, when it is being
     * written or checked, or when it does not match {@code key} or the files its manifest recorded.
     */
    CchReader open(CchPersistentKey key, String name, boolean withMetric) {
        // Checking and claiming happen in one locked step, so two concurrent opens of one name
        // cannot both verify it; the second returns null at once instead of waiting, as does any
        // open while begin holds the name.
        synchronized (this) {
            if (pending.contains(name)) {
                return null;
            }
            pending.add(name);
        }
        try {
            // Verification runs outside the lock, so hashing large files does not block begin, end
            // or closed on other names.
            return verifyAndOpen(key, name, withMetric);
        } finally {
            // The claim is dropped on every exit, including an Error that verifyAndOpen does not
            // catch.
            synchronized (this) {
                pending.remove(name);
            }
        }
    }

    private CchReader verifyAndOpen(CchPersistentKey key, String name, boolean withMetric) {
        String manifest = manifestName(name);
        try {
            // Failing to list the directory is treated as there being no structure: nothing is
            // counted as rejected and nothing is deleted.
            if (exists(manifest) == false) {
                return null;
            }
        } catch (IOException e) {
            return null;
        }
        CchReader reader = null;
        try {
            // readManifest throws on a bad header, footer or checksum, and that lands in the catch
            // below like any mismatch.
            Manifest read = readManifest(manifest);
            if (key.matches(read.digest) == false || key.group().equals(read.group) == false) {
                throw new IOException("stored structure [" + name + "] describes something else");
            }

            // Only the files this caller needs are checked, for example only the first two when
            // withMetric is false, while any other files the manifest lists are left unread.
            List<String> expected = expectedFiles(name, withMetric);
            for (String file : expected) {
                long[] recorded = read.files.get(file);
                if (recorded == null) {
                    throw new IOException("stored structure [" + name + "] does not list [" + file + "]");
                }
                // Index 0 is the length and index 1 the checksum, the order commit records them
                // in.
                verify(file, recorded[0], recorded[1]);
            }

            // The reader is opened only after every file has passed, so a structure that fails any
            // check is never opened.
            reader = withMetric ? CchReader.open(directory, name) : CchReader.openStructure(directory, name);
            synchronized (this) {
                // Each successful open adds one hold, which must be returned through closed before
                // begin will accept this name again.
                open.merge(name, 1, Integer::sum);
            }
            return reader;
        } catch (IOException | RuntimeException e) {
            // Wrong, or damaged. Either way a cache cannot be allowed to fail a search, and whoever
            // is about to write this name must not find its files already opened under it.
            IOUtils.closeWhileHandlingException(reader);
            rejected.increment();
            synchronized (this) {
                // The name is still in pending at this point, so begin cannot claim it between
                // this check and the delete.
                if (open.containsKey(name) == false) {
                    deleteAll(name);
                }
            }
            return null;
        }
    }

    /**
     * Claims {@code name} for writing, deleting whatever was stored under it, unless it is being
     * written, checked or is open.
     */
    synchronized boolean begin(String name) {
        // A name is refused while it is being written or checked, or while any hold on it exists,
        // because the next step deletes its files.
        if (pending.contains(name) || open.containsKey(name)) {
            return false;
        }
        // Any previous manifest is removed before new data is written, so until commit renames a
        // new one into place nothing vouches for the partial files.
        deleteAll(name);
        pending.add(name);
        return true;
    }

    /**
     * Commits what was written under {@code name}: records each file's length and checksum in a
     * manifest, which is renamed into place once it is written and synced.
     */
    void commit(CchPersistentKey key, String name, boolean withMetric) throws IOException {
        // writePersisted calls this between begin and end; the files are synced before they are
        // measured, so the recorded lengths and checksums describe data already made durable.
        List<String> files = expectedFiles(name, withMetric);
        directory.sync(files);

        Map<String, long[]> recorded = new LinkedHashMap<>();
        for (String file : files) {
            try (IndexInput in = directory.openInput(file, IOContext.READONCE)) {
                // retrieveChecksum reads the checksum stored in each file's codec footer instead
                // of hashing the file, so every file must end in a codec footer; verify later
                // hashes the whole file and compares it against this value.
                recorded.put(file, new long[] {in.length(), CodecUtil.retrieveChecksum(in)});
            }
        }

        // collectGarbage groups files by the text before their first dot, so as long as name has
        // no dot the temp file falls under the same name and is deleted with it, as deleteAll also
        // does.
        String temp = name + ".ccp_tmp";
        boolean success = false;
        try {
            try (IndexOutput out = directory.createOutput(temp, IOContext.DEFAULT)) {
                // Layout: header, digest length and bytes, group, segment count and names, file
                // count, then for each file its name, length and checksum, then the footer;
                // readManifest must read in exactly this order.
                CodecUtil.writeHeader(out, MANIFEST_CODEC_NAME, MANIFEST_VERSION_CURRENT);

                byte[] digest = key.digest();
                out.writeVInt(digest.length);
                out.writeBytes(digest, digest.length);
                out.writeString(key.group());
                out.writeVInt(key.segments().size());
                for (String segment : key.segments()) {
                    out.writeString(segment);
                }

                out.writeVInt(recorded.size());
                for (var file : recorded.entrySet()) {
                    out.writeString(file.getKey());
                    out.writeVLong(file.getValue()[0]);
                    // The length is written as a VLong since it is never negative, and the
                    // checksum as a fixed-width long.
                    out.writeLong(file.getValue()[1]);
                }

                CodecUtil.writeFooter(out);
            }
            // The temp file is synced before the rename, so a manifest under its final name always
            // has durable contents.
            directory.sync(List.of(temp));
            // Renamed only now that every file it vouches for is there: a manifest that looked
            // finished over data that was not is exactly what it exists to rule out.
            directory.rename(temp, manifestName(name));
            // Syncing the directory metadata makes the rename itself durable.
            directory.syncMetaData();
            success = true;
        } finally {
            // Only the temp file is removed here; the structure's own files stay until end, given
            // committed false, deletes them.
            if (success == false) {
                IOUtils.deleteFilesIgnoringExceptions(directory, temp);
            }
        }
    }

    /** Finishes a write begun by {@link #begin}, which also unblocks readers waiting on {@code pending}. */
    synchronized void end(String name, boolean opened, boolean committed) {
        pending.remove(name);
        if (opened) {
            // Records the hold of the reader writePersisted opened, so no begin or collectGarbage
            // deletes its files while it is in use.
            open.merge(name, 1, Integer::sum);
        }
        // A failed write may have left files behind that no manifest vouches for.
        if (committed == false && opened == false) {
            deleteAll(name);
        }
    }

    /** Releases one hold on an opened structure. */
    synchronized void closed(String name) {
        // A count of 2 drops to 1 and a count of 1 removes the name; a name with no hold is left
        // untouched, so extra calls never produce a negative count.
        open.computeIfPresent(name, (n, count) -> count <= 1 ? null : count - 1);
    }

    /**
     * Deletes stored structures that are neither kept, being written or checked, nor open, when they
     * have no readable manifest, belong to {@code group}, or cover segments not in {@code live}.
     *
     * @param keep the one that was just written, so a reader waiting for it cannot be told there is
     *     nothing there
     */
    public synchronized void collectGarbage(Set<String> live, String group, String keep) {
        String[] all;
        try {
            // A listing failure abandons the whole pass silently.
            all = directory.listAll();
        } catch (IOException e) {
            return;
        }
        Map<String, List<String>> byName = new HashMap<>();
        for (String file : all) {
            // For example, the manifest and temp file of a dot-free name both group under that
            // name, because only the text before the first dot is kept.
            int dot = file.indexOf('.');
            String base = dot < 0 ? file : file.substring(0, dot);
            byName.computeIfAbsent(base, b -> new ArrayList<>()).add(file);
        }

        for (var entry : byName.entrySet()) {
            String name = entry.getKey();
            if (name.equals(keep) || pending.contains(name) || open.containsKey(name)) {
                continue;
            }
            boolean delete;
            // Any group without a manifest is deleted, including files that some other code put in
            // this directory.
            if (entry.getValue().contains(manifestName(name)) == false) {
                // Without its manifest nothing can vouch for these files, so nothing can use them
                // either.
                delete = true;
            } else {
                try {
                    Manifest manifest = readManifest(manifestName(name));
                    // One of the same group is superseded by the one kept, and one whose segment is
                    // gone is only wasting space.
                    delete = manifest.group.equals(group)
                        || (live != null && live.containsAll(manifest.segments) == false);
                } catch (IOException | RuntimeException e) {
                    // A manifest that cannot be read is a write that did not finish.
                    delete = true;
                }
            }
            if (delete) {
                IOUtils.deleteFilesIgnoringExceptions(directory, entry.getValue());
            }
        }
    }

    /** The total size of the files in the directory. */
    public long sizeInBytes() {
        // Counts every file, including temp files and unverified ones; a file that disappears
        // between listing and measuring is skipped, and a listing failure returns whatever was
        // summed so far, possibly 0.
        long total = 0;
        try {
            for (String file : directory.listAll()) {
                try {
                    total += directory.fileLength(file);
                } catch (IOException swallow) {
                }
            }
        } catch (IOException swallow) {
        }
        return total;
    }

    @Override
    public void close() throws IOException {
        // Open holds and pending names are not consulted; only an owned directory is closed.
        if (ownsDirectory) {
            directory.close();
        }
    }

    // ---- manifest --------------------------------------------------------------------------

    private boolean exists(String file) throws IOException {
        // Checks by scanning the whole listing instead of opening the file, so a missing file is
        // simply false rather than an exception.
        for (String existing : directory.listAll()) {
            if (existing.equals(file)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A file left behind by an interrupted write must not impersonate the real thing, but the
     * manifest's own codec footer is no guarantee: it vouches for itself, not for what it was
     * written alongside. So re-read the file and hash it, against whatever was recorded.
     */
    private void verify(String file, long length, long checksum) throws IOException {
        try (IndexInput in = directory.openInput(file, IOContext.READONCE)) {
            // The length is compared first, which rejects a truncated or extended file without
            // reading it.
            if (in.length() != length) {
                throw new IOException("[" + file + "] is " + in.length() + " bytes but was written as " + length);
            }
            // checksumEntireFile also throws when the file disagrees with its own footer; the
            // comparison after it catches a file that is self-consistent but not the one recorded.
            long actual = CodecUtil.checksumEntireFile(in);
            if (actual != checksum) {
                throw new IOException("[" + file + "] has checksum " + actual + " but was written with " + checksum);
            }
        } catch (NoSuchFileException e) {
            // Mapped to a plain IOException so the caller treats a missing file as a failed check
            // like any other.
            throw new IOException("[" + file + "] is missing", e);
        }
    }

    /**
     * files maps each file name to {length, checksum}, in the order commit writes them.
     */
    private record Manifest(byte[] digest, String group, Set<String> segments, Map<String, long[]> files) {
    }

    private Manifest readManifest(String manifest) throws IOException {
        try (IndexInput raw = directory.openInput(manifest, IOContext.READONCE)) {
            // The whole manifest is hashed before anything is parsed, so a damaged count or length
            // is rejected before it can drive the loops below.
            CodecUtil.checksumEntireFile(raw);
        }
        try (ChecksumIndexInput in = directory.openChecksumInput(manifest)) {
            CodecUtil.checkHeader(in, MANIFEST_CODEC_NAME, MANIFEST_VERSION_START, MANIFEST_VERSION_CURRENT);

            int digestLength = in.readVInt();
            // Bounds the allocation: only lengths from 1 to 64 are accepted.
            if (digestLength <= 0 || digestLength > 64) {
                throw new IOException("implausible digest length " + digestLength);
            }
            byte[] digest = new byte[digestLength];
            in.readBytes(digest, 0, digestLength);

            String group = in.readString();
            int segmentCount = in.readVInt();
            Set<String> segments = new HashSet<>();
            for (int i = 0; i < segmentCount; i++) {
                segments.add(in.readString());
            }

            int fileCount = in.readVInt();
            Map<String, long[]> files = new HashMap<>();
            for (int i = 0; i < fileCount; i++) {
                String file = in.readString();
                files.put(file, new long[] {in.readVLong(), in.readLong()});
            }

            // checkFooter confirms that the parse ended right at the footer and that the running
            // checksum matches the stored one.
            CodecUtil.checkFooter(in);
            return new Manifest(digest, group, segments, files);
        }
    }

    // ---- housekeeping ----------------------------------------------------------------------

    private void deleteAll(String name) {
        // Removes every file a structure under this name could have, including manifest and temp
        // file, ignoring any that are missing; every caller holds this object's lock.
        List<String> files = new ArrayList<>(List.of(CchFormat.fileNames(name)));
        files.add(manifestName(name));
        files.add(name + ".ccp_tmp");
        IOUtils.deleteFilesIgnoringExceptions(directory, files);
    }

    private static List<String> expectedFiles(String name, boolean withMetric) {
        String[] all = CchFormat.fileNames(name);
        // Without the metric only the structure's first two files are needed.
        return withMetric ? List.of(all) : List.of(all[0], all[1]);
    }

    /** The manifest's file name for {@code name}. */
    static String manifestName(String name) {
        // For example, a name n gives the manifest n.ccp.
        return name + "." + MANIFEST_EXTENSION;
    }
}
