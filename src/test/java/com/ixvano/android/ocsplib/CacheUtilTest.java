/*
 * Exercises CacheUtil's file cache of certificate status. createCache writes at most one file per
 * key into the folder given to init. verifyCertFromCache returns the stored status while the entry
 * is in its period and CACHE_STATUS_NONE otherwise. Once the folder holds more than a hundred
 * files it is trimmed. Each test gets a new TemporaryFolder through setUp, so files from one test
 * never reach another, and all times are built relative to now with in().
 */
package com.ixvano.android.ocsplib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.StandIn;

public class CacheUtilTest {

    /**
     * One week in milliseconds: 7 × 24 × 3600 × 1000 = 604,800,000.
     */
    private static final long WEEK = 7L * 24 * 3600 * 1000;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void setUp() {
        // Runs before each test, so every createCache and verifyCertFromCache call works in this
        // test's own empty folder.
        CacheUtil.init(folder.getRoot());
    }

    /**
     * A negative ms gives a past date, so in(-60_000) is one minute ago.
     */
    private static Date in(long ms) {
        return new Date(System.currentTimeMillis() + ms);
    }

    /**
     * Sorted because File.list gives no fixed order, which lets assertions refer to a file by its
     * position.
     */
    private String[] files() {
        String[] names = folder.getRoot().list();
        Arrays.sort(names);
        return names;
    }

    @Test
    public void entryAnswersWithinItsPeriodAndIsDeletedWhenExpired() throws Exception {
        // StandIn has to be started before caCertificate can be read.
        StandIn.start();
        String key = CacheUtil.generateCacheKey(StandIn.caCertificate());
        // A key is 64 lowercase hex digits, an underscore, then more hex digits.
        assertTrue(key, key.matches("[0-9a-f]{64}_[0-9a-f]+"));
        assertEquals(CacheUtil.CACHE_STATUS_NONE, CacheUtil.verifyCertFromCache(key));

        // thisUpdate one minute ago and nextUpdate one hour ahead put now inside the period, so
        // the entry is stored.
        CacheUtil.createCache(key, CacheUtil.CACHE_STATUS_REVOKED, in(-60_000), in(3_600_000));
        assertEquals(CacheUtil.CACHE_STATUS_REVOKED, CacheUtil.verifyCertFromCache(key));

        // A second createCache for the same key replaces the REVOKED entry; this one lasts only
        // one more second.
        CacheUtil.createCache(key, CacheUtil.CACHE_STATUS_GOOD, in(-60_000), in(1000));
        assertEquals(CacheUtil.CACHE_STATUS_GOOD, CacheUtil.verifyCertFromCache(key));
        // Waits 300 ms past the one-second period, so the next lookup finds the entry expired,
        // answers NONE and deletes its file.
        Thread.sleep(1300);
        assertEquals(CacheUtil.CACHE_STATUS_NONE, CacheUtil.verifyCertFromCache(key));
        assertEquals(0, files().length);

        // nothing is cached outside the answer's period or without a nextUpdate
        CacheUtil.createCache(key, CacheUtil.CACHE_STATUS_GOOD, in(60_000), in(3_600_000));
        // The calls reject, in turn, a thisUpdate one minute in the future, a nextUpdate one
        // minute in the past, and a null nextUpdate.
        CacheUtil.createCache(key, CacheUtil.CACHE_STATUS_GOOD, in(-3_600_000), in(-60_000));
        CacheUtil.createCache(key, CacheUtil.CACHE_STATUS_GOOD, in(-60_000), null);
        assertEquals(0, files().length);
        assertEquals(CacheUtil.CACHE_STATUS_NONE, CacheUtil.verifyCertFromCache(key));
    }

    @Test
    public void createCacheKeepsOneFilePerKeyCappedAtOneWeek() {
        // "ab_1" is a prefix of "ab_12", yet the second write for ab_1 replaces only its own file,
        // which leaves two files.
        CacheUtil.createCache("ab_12", CacheUtil.CACHE_STATUS_REVOKED, in(-60_000), in(3_600_000));
        CacheUtil.createCache("ab_1", CacheUtil.CACHE_STATUS_REVOKED, in(-60_000), in(3_600_000));
        CacheUtil.createCache("ab_1", CacheUtil.CACHE_STATUS_GOOD, in(-60_000), in(7_200_000));
        assertEquals(2, files().length);
        assertEquals(CacheUtil.CACHE_STATUS_GOOD, CacheUtil.verifyCertFromCache("ab_1"));
        assertEquals(CacheUtil.CACHE_STATUS_REVOKED, CacheUtil.verifyCertFromCache("ab_12"));

        // The requested nextUpdate is ten days ahead, past the one-week cap.
        long thisUpdate = System.currentTimeMillis() - 1000;
        long before = System.currentTimeMillis();
        CacheUtil.createCache("ab_1", CacheUtil.CACHE_STATUS_GOOD, new Date(thisUpdate), in(10 * 24 * 3600_000L));
        long after = System.currentTimeMillis();
        String[] names = files(); // "ab_12_..." sorts before "ab_1_..."
        assertEquals(2, names.length);
        // Splitting on '.' and '_' gives "ab", "1", then "0" for this GOOD entry, then thisUpdate
        // in ms, then the end time in ms.
        String[] parts = names[1].split("[._]");
        assertEquals(Arrays.asList("ab", "1", "0", String.valueOf(thisUpdate)), Arrays.asList(parts).subList(0, 4));
        long end = Long.parseLong(parts[4]);
        // The end must be now plus one week, not ten days. Bracketing it with before and after
        // allows for the time the call takes.
        assertTrue(end + " not capped", before + WEEK <= end && end <= after + WEEK);
        assertEquals(CacheUtil.CACHE_STATUS_GOOD, CacheUtil.verifyCertFromCache("ab_1"));
    }

    @Test
    public void moreThanHundredFilesShrinkToFiftyMostRecentlyUsed() {
        long now = System.currentTimeMillis();
        for (int i = 0; i < 100; i++) {
            // A hundred files is not yet over the limit, so none is trimmed, as the count below
            // shows.
            CacheUtil.createCache("k" + i + "_1", CacheUtil.CACHE_STATUS_GOOD, in(-60_000), in(3_600_000));
        }
        File[] all = folder.getRoot().listFiles();
        assertEquals(100, all.length);
        for (File file : all) {
            int i = Integer.parseInt(file.getName().substring(1, file.getName().indexOf('_')));
            // Makes k0 one minute old and k99 a hundred minutes old.
            assertTrue(file.setLastModified(now - (i + 1) * 60_000L)); // k0 newest, k99 oldest
        }
        // a hit marks the oldest as used
        assertEquals(CacheUtil.CACHE_STATUS_GOOD, CacheUtil.verifyCertFromCache("k99_1"));

        // The 101st file triggers a trim to fifty. The new file, k99 (used by the lookup above)
        // and the 48 newest others, k0 to k47, are kept.
        CacheUtil.createCache("new_1", CacheUtil.CACHE_STATUS_GOOD, in(-60_000), in(3_600_000));

        Set<String> kept = new HashSet<>();
        for (String name : files()) {
            // The key's first part, before the underscore, identifies each kept file.
            kept.add(name.substring(0, name.indexOf('_')));
        }
        Set<String> expected = new HashSet<>(Arrays.asList("new", "k99"));
        for (int i = 0; i < 48; i++) {
            expected.add("k" + i);
        }
        assertEquals(expected, kept);
    }
}
