/*
 * Exercises the JsonUtils readers over one shared payload. Scalar, array and date readers must
 * return the value, converted where needed, or a fixed default on a missing key or a mismatched
 * type. Date parsing must also hold up on concurrent threads, and readJsonFile must give null for
 * a missing file.
 */
package broker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONObject;
import org.junit.Test;

/** Each reader gives the value, or its default on a missing key or a wrong type. */
public class JsonUtilsTest {
    private final JSONObject payload = new JSONObject("{\"n\": 2.9, \"s\": \"x\", \"b\": true, \"flags\": [1, 0, 2],"
            + " \"rows\": [[1, 2], [3]], \"date\": \"2026-01-31\", \"o\": {}}");

    @Test
    public void scalarReaders() {
        // The double 2.9 reads as 2 through getInt, so the fraction is dropped rather than
        // rounded.
        assertEquals(2, JsonUtils.getInt(payload, "n"));
        assertEquals(0, JsonUtils.getInt(payload, "missing"));
        // A string value gives the default 0 instead of throwing.
        assertEquals(0, JsonUtils.getInt(payload, "s"));
        assertEquals(2L, JsonUtils.getLong(payload, "n"));
        assertEquals(0L, JsonUtils.getLong(payload, "o"));
        assertEquals(2.9, JsonUtils.getDouble(payload, "n"), 0);
        assertEquals(0, JsonUtils.getDouble(payload, "s"), 0);
        assertTrue(JsonUtils.getBoolean(payload, "b"));
        assertFalse(JsonUtils.getBoolean(payload, "s"));
        assertEquals("x", JsonUtils.getString(payload, "s"));
        assertEquals("", JsonUtils.getString(payload, "missing"));
        // An object under the key still gives the empty string, the same default as a missing key.
        assertEquals("", JsonUtils.getString(payload, "o"));
        assertEquals(0, JsonUtils.getJSONObject(payload, "o").length());
        // getJSONObject's default is null, unlike the scalar readers.
        assertNull(JsonUtils.getJSONObject(payload, "s"));
    }

    @Test
    public void arrayReaders() {
        // Booleans are read from numbers here: of 1, 0 and 2, only 1 reads as true.
        assertArrayEquals(new boolean[] { true, false, false }, JsonUtils.getBooleanArray(payload, "flags"));
        assertArrayEquals(new int[] { 1, 0, 2 }, JsonUtils.getIntArray(payload, "flags"));
        assertArrayEquals(new long[] { 1, 0, 2 }, JsonUtils.getLongArray(payload, "flags"));
        assertArrayEquals(new int[][] { { 1, 2 }, { 3 } }, JsonUtils.getInt2DArray(payload, "rows"));
        assertEquals(0, JsonUtils.getIntArray(payload, "missing").length);
        // A flat array gives an empty 2D array, since its elements are not arrays.
        assertEquals(0, JsonUtils.getInt2DArray(payload, "flags").length);
        assertEquals(0, JsonUtils.getStringArray(payload, "s").length);
    }

    @Test
    public void dateReaders() throws Exception {
        assertEquals(JsonUtils.getDate(payload, "date").getTime(), JsonUtils.getTimeMillis(payload, "date"));
        assertEquals(new java.text.SimpleDateFormat("yyyy-MM-dd").parse("2026-01-31"), JsonUtils.getDate(payload, "date"));
        // getTimeMillis gives 0 where the value is no date.
        assertEquals(0, JsonUtils.getTimeMillis(payload, "s"));
        assertNull(JsonUtils.getDate(payload, "missing"));
        // Unlike the other array readers, getDateArray gives null, both on a missing key and on a
        // value that is not an array.
        assertNull(JsonUtils.getDateArray(payload, "missing"));
        assertNull(JsonUtils.getDateArray(payload, "date"));
    }

    @Test
    public void datesReadOnSeveralThreadsAtOnce() throws Exception {
        // Four threads each parse their own date 2000 times; read.get rethrows a worker's failed
        // assertion, so dates leaking between threads fail the test.
        ExecutorService pool = Executors.newFixedThreadPool(4);
        List<Future<?>> reads = new ArrayList<>();
        for (int t = 1; t <= 4; t++) {
            // t gives each thread different month and day digits, so a date parsed for another
            // thread would not equal expected.
            JSONObject dated = new JSONObject().put("d", "2026-0" + t + "-1" + t);
            java.util.Date expected = new java.text.SimpleDateFormat("yyyy-MM-dd").parse(dated.getString("d"));
            reads.add(pool.submit(() -> {
                for (int i = 0; i < 2000; i++) {
                    assertEquals(expected, JsonUtils.getDate(dated, "d"));
                }
            }));
        }
        for (Future<?> read : reads) {
            read.get();
        }
        pool.shutdown();
    }

    @Test
    public void readJsonFileGivesNullForAMissingFile() {
        // The config file must exist with gameId game1, which the other tests expect; a missing
        // file must give null rather than an exception.
        assertEquals("game1", JsonUtils.readJsonFile("/conf/configBroker.json").getString("gameId"));
        assertNull(JsonUtils.readJsonFile("/conf/missing.json"));
    }
}
