/*
 * Exercises AudioCacheMap with no backing context. It checks which changes reach its
 * statusCallback, what an unknown key reads as, how merge chooses between two maps' records, and
 * how cache paths are made and resolved against the base folder.
 */
package com.almedor.sja_ma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The rules of the cache map that the download, play and sync jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

    private static final String A = "http://localhost:8000/a.mp3";
    private static final String B = "http://localhost:8000/b.ogg?x=1";

    @Test
    public void onlyRealChangesOfStatusOrDownloadedFlagAreTold() {
        AudioCacheMap map = new AudioCacheMap(null);
        List<String> told = new ArrayList<>();
        // Each call to the callback is recorded as "key STATUS", so the order of the notices can
        // be compared.
        map.statusCallback = (key, status) -> told.add(key + " " + status);

        assertEquals(CacheItem.Status.NONE, map.getStatus(A));
        assertFalse(map.contains(A));
        // The first QUEUED is told and its repeat is not. setDownloaded(true) is told with the
        // current status QUEUED, and its repeat is not. DOWNLOADED is told, progress is never
        // told, and setDownloaded(false) is told with DOWNLOADED.
        map.setStatus(A, CacheItem.Status.QUEUED);
        map.setStatus(A, CacheItem.Status.QUEUED);
        map.setDownloaded(A, true);
        map.setDownloaded(A, true);
        map.setStatus(A, CacheItem.Status.DOWNLOADED);
        map.setProgress(A, 1500);
        map.setDownloaded(A, false);

        assertEquals(List.of(A + " QUEUED", A + " QUEUED", A + " DOWNLOADED", A + " DOWNLOADED"),
            told);
        assertTrue(map.contains(A));
        assertFalse(map.isDownloaded(A));
        assertEquals(1500, map.getProgress(A));
        // B was never set, yet the reads return defaults: progress 0, an empty path and status
        // NONE.
        assertEquals(0, map.getProgress(B));
        assertEquals("", map.getPath(B));
        assertEquals(CacheItem.Status.NONE, map.getItem(B).status);
    }

    @Test
    public void mergeTakesTheOtherRecordsUnlessOnlyOursIsDownloaded() {
        AudioCacheMap ours = new AudioCacheMap(null);
        ours.setDownloaded(A, true);
        ours.setStatus(A, CacheItem.Status.DOWNLOADED);
        ours.setStatus(B, CacheItem.Status.QUEUED);
        AudioCacheMap theirs = new AudioCacheMap(null);
        theirs.setStatus(A, CacheItem.Status.NONE);
        theirs.setProgress(B, 700);
        theirs.setDownloaded("c", true);

        // A stays downloaded because only our record of it is downloaded. B takes their NONE and
        // 700, and c, which ours lacks, is added.
        ours.merge(theirs);
        assertEquals(CacheItem.Status.DOWNLOADED, ours.getStatus(A));
        assertTrue(ours.isDownloaded(A));
        assertEquals(CacheItem.Status.NONE, ours.getStatus(B));
        assertEquals(700, ours.getProgress(B));
        assertTrue(ours.isDownloaded("c"));

        theirs.setDownloaded(A, true);
        theirs.setPath(A, "/elsewhere/a.mp3");
        // With both records of A now downloaded, theirs wins and its path replaces ours.
        ours.merge(theirs);
        assertEquals("/elsewhere/a.mp3", ours.getPath(A));
    }

    @Test
    public void pathsLieInTheCacheFolderOnePerUri() {
        AudioCacheMap map = new AudioCacheMap(null);
        String base = map.getBaseDir();
        assertTrue(base, base.endsWith("/Android/data/com.almedor.sja_ma/files/audio_cache"));
        // The extension is kept even past a query, so B with "?x=1" still ends in .ogg. The same
        // URI gives the same path, and another URI with the same file name gives another path.
        String a = map.createPath(A);
        String b = map.createPath(B);
        assertTrue(a, a.startsWith(base + "/") && a.endsWith(".mp3"));
        assertTrue(b, b.endsWith(".ogg"));
        assertEquals(a, map.createPath(A));
        assertNotEquals(map.createPath("http://localhost:8000/other/a.mp3"), a);

        // A relative path is stored as given and read back under the base folder; an absolute one
        // is read back unchanged.
        map.setPath(A, "a.mp3");
        assertEquals(base + "/a.mp3", map.getPath(A));
        assertEquals("a.mp3", map.getItem(A).filePath);
        map.setPath(A, "/sdcard/a.mp3");
        assertEquals("/sdcard/a.mp3", map.getPath(A));
        assertEquals(base + "/a.mp3", new AudioCacheService().getCachedPath("a.mp3"));
    }
}
