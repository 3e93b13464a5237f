/*
 * Holds test helpers shared by the LAN tests: bringing the app into managed mode through its own
 * screens, counting service starts, and writing and reading TLV records on the manager side.
 * Packets are built with the tlv overloads, which nest when finished records are passed as values.
 * They are read back through the app's own TLVParser, with callbacks that collect tags in the
 * order they arrive.
 */
package com.ralvinia.smartcircle.client;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.ralvinia.smartcircle.client.ui.SetupWizActivity;
import com.ralvinia.smartcircle.client.ui.TermsActivity;
import com.ralvinia.smartcircle.tlv.TLVParser;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * The manager device on the LAN (JOBS.md: a TLV peer in the test), and the app set up in managed
 * mode the way the setup wizard does it. The peer speaks TLVParser's format over plain sockets.
 * PEER is the address ./test.sh puts on the namespace's loopback interface: it is not a loopback
 * address and not one the phone advertises, so UDPServer takes its packets as a peer's.
 */
final class LanPeer {

    /**
     * Used as the manager's address for both UDP and TCP; the tests bind to it as a local address.
     */
    static final String PEER = "192.0.2.1";

    private LanPeer() {
    }

    /** Terms agreed, device admin skipped: the wizard chooses managed mode and starts the LAN services. */
    static Application startManaged() {
        Application app = AppHost.start(AppHost.SUPPORTED_SDK);
        // The screens are driven by calling their click handlers directly, with no view passed.
        AppHost.follow(TermsActivity.class).termsAgree(null);
        AppHost.follow(SetupWizActivity.class).skipAdminClicked(null);
        return app;
    }

    /** How many times the app asked to start the service of that class. */
    static long starts(Application app, Class<?> type) {
        // Counts every start intent the shadow application has recorded for that class, including
        // earlier ones, so callers compare against a count taken before.
        return shadowOf(app).getAllStartedServices().stream().filter(i -> type.getName().equals(i.getComponent().getClassName())).count();
    }

    /** One TLV record: two tag bytes, the size (one byte up to 128, else 0x82 and two bytes), the value. */
    static byte[] tlv(int tag, byte[]... values) {
        // The values are joined first so that the size covers all of them; tlv(0x1001, a, b) wraps
        // two finished records.
        ByteArrayOutputStream value = new ByteArrayOutputStream();
        for (byte[] v : values) {
            value.write(v, 0, v.length);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The tag goes out high byte first, and write keeps only the low eight bits of each int.
        out.write(tag >> 8);
        out.write(tag);
        // A 200-byte value gets 0x82, 0x00 and then 0xC8 as its size; a 5-byte value gets only
        // 0x05.
        if (value.size() > 128) {
            out.write(0x82);
            out.write(value.size() >> 8);
        }
        out.write(value.size());
        out.write(value.toByteArray(), 0, value.size());
        return out.toByteArray();
    }

    static byte[] tlv(int tag, String value) {
        // String.getBytes uses the platform's default charset.
        return tlv(tag, value.getBytes());
    }

    static byte[] tlv(int tag, int value) {
        // Four bytes, big-endian: 7 becomes 00 00 00 07.
        return tlv(tag, new byte[] {(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value});
    }

    /** Reads one record from the stream: the tag as key, the value. */
    static Map.Entry<Integer, byte[]> read(InputStream in) throws Exception {
        Map<Integer, byte[]> record = new LinkedHashMap<>();
        // The parser's callback fills a map and only its first entry is returned; if the parser
        // reports no record, next() throws NoSuchElementException.
        TLVParser.parseTLV(null, in, 0, (InetAddress addr, int tag, int length, byte[] data) -> record.put(tag, data));
        return record.entrySet().iterator().next();
    }

    /** Every record inside the value of a record (a 0x1001 packet's body). */
    static Map<Integer, byte[]> records(byte[] value) throws Exception {
        Map<Integer, byte[]> records = new LinkedHashMap<>();
        // A tag repeated inside the value keeps only its last data, since the map is keyed by tag.
        TLVParser.parseTLV(null, value, value.length, 1, (InetAddress addr, int tag, int length, byte[] data) -> records.put(tag, data));
        return records;
    }

    /** Polls until the condition gives a value other than null or false, idling the main looper each round. */
    static <T> T await(int seconds, Callable<T> condition) throws Exception {
        // The deadline is fixed at the start, and the sleep is in the update clause, so each round
        // waits 100 ms after its check.
        for (long end = System.currentTimeMillis() + seconds * 1000L; System.currentTimeMillis() < end; Thread.sleep(100)) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = condition.call();
            // A condition may return a Boolean or any other object; null and false both mean keep
            // waiting.
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
        }
        // Always fails with "timed out", so the return below is never reached.
        assertNotNull("timed out", null);
        return null;
    }
}
