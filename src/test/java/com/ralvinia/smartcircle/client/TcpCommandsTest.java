/*
 * Drives TCPServer over a real loopback socket, as a manager peer would, after
 * LanPeer.startManaged has prepared the app. Commands are built with LanPeer.tlv and replies
 * parsed with LanPeer.read, one reply per command, so several commands share one connection in
 * strict order. The first test checks that assigning, arming and locking change the stored
 * settings. The second fetches the day's metric logs by a name made of the date and a code. Each
 * test destroys the server in finally so the fixed port is free for the next test.
 */
package com.ralvinia.smartcircle.client;

import static com.ralvinia.smartcircle.client.LanPeer.tlv;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.ralvinia.smartcircle.client.alarm.services.GeoService;
import com.ralvinia.smartcircle.client.external.TCPServer;
import com.ralvinia.smartcircle.client.settings.SettingsFacade;

import java.io.OutputStream;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

/** Remote commands on TCP 22333 and the metric log fetch, from a manager peer. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class TcpCommandsTest {

    /**
     * Writes one encoded command and then blocks for exactly one tag-value reply. The socket's 5 s
     * timeout turns a missing reply into a failure instead of a hang.
     */
    private static Map.Entry<Integer, byte[]> send(Socket s, byte[] command) throws Exception {
        OutputStream out = s.getOutputStream();
        out.write(command);
        out.flush();
        return LanPeer.read(s.getInputStream());
    }

    private static void assertReply(int tag, byte[] value, Map.Entry<Integer, byte[]> reply) {
        // Tags are compared as hex strings, so a mismatch reads like the constants in the test,
        // for example 20b9 against 2018.
        assertEquals(Integer.toHexString(tag), Integer.toHexString(reply.getKey()));
        assertArrayEquals(value, reply.getValue());
    }

    @Test
    public void assignArmAndLockOnOneConnection() throws Exception {
        Application app = LanPeer.startManaged();
        ServiceController<TCPServer> tcp = AppHost.run(app, TCPServer.class);
        // The port 22333 is fixed, so the server must already be listening before this connect;
        // AppHost.run has started it.
        try (Socket s = new Socket("127.0.0.1", 22333)) {
            s.setSoTimeout(5000);
            // an assign without the ids is refused, and the connection goes on with the next command
            assertReply(0x20B9, new byte[] {0}, send(s, tlv(0x20B8, tlv(0x2041, "Shop 1"))));
            // The full assign adds the id values under tags 0x2047, 0x2043 and 0x2045, plus three
            // numbers. Only the last number, 13, is checked below, as positionId.
            assertReply(0x20B9, new byte[] {1}, send(s, tlv(0x20B8, tlv(0x2041, "Shop 1"), tlv(0x2047, "ABCDEF-123456"),
                    tlv(0x2043, "F1"), tlv(0x2045, "P2"), tlv(0x20B5, 11), tlv(0x20B6, 12), tlv(0x20B7, 13))));
            assertEquals("ABCDEF-123456", SettingsFacade.getStringSetting(app, "locationKey"));
            assertEquals("F1", SettingsFacade.getStringSetting(app, "fixture"));
            assertEquals("P2", SettingsFacade.getStringSetting(app, "position"));
            assertEquals(13, SettingsFacade.getIntSetting(app, "positionId"));

            // Tag 0x2017 with value 1 arms the device, and the reply under 0x2018 echoes 1.
            assertReply(0x2018, new byte[] {1}, send(s, tlv(0x2017, new byte[] {1})));
            assertTrue(SettingsFacade.getBooleanSetting(app, "armedMode"));

            // Locking with 0x2022 while armed moves the device from armed mode into alarm mode and
            // records ManagerLock as the last event.
            assertReply(0x2023, new byte[] {1}, send(s, tlv(0x2022, new byte[] {1})));
            assertTrue(SettingsFacade.getBooleanSetting(app, "alarmMode"));
            assertFalse(SettingsFacade.getBooleanSetting(app, "armedMode"));
            assertEquals("ManagerLock", SettingsFacade.getStringSetting(app, "LastEventOccurred"));
            // the locked device is tracked: its location service is started
            assertEquals(1, LanPeer.starts(app, GeoService.class));
        } finally {
            tcp.destroy();
        }
    }

    @Test
    public void logFileIsFetchedByItsDayAndCode() throws Exception {
        Application app = LanPeer.startManaged();
        ServiceController<TCPServer> tcp = AppHost.run(app, TCPServer.class);
        // The log name's day is today's date in UTC, formatted yyyyMMdd. The fetch matches only if
        // the app names its files by that same UTC day.
        SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd", Locale.US);
        day.setTimeZone(TimeZone.getTimeZone("UTC"));
        try (Socket s = new Socket("127.0.0.1", 22333)) {
            s.setSoTimeout(5000);
            // disarming is written to the day's action ("Da") and interactions ("Di") logs, assigned or not
            send(s, tlv(0x2017, new byte[] {0}));
            Map.Entry<Integer, byte[]> reply = send(s, tlv(0x2084, day.format(new Date()) + "-metrics-Da"));
            assertEquals(0x2085, (int) reply.getKey());
            // The reply is one record of fields separated by a comma and a space, and its third
            // field must be 2.
            assertEquals("2", new String(reply.getValue()).trim().split(", ")[2]);
            reply = send(s, tlv(0x2084, day.format(new Date()) + "-metrics-Di"));
            // An interactions line is checked only by its field count, which must be 23.
            assertEquals(23, new String(reply.getValue()).trim().split(", ").length);
            // a day with no log gives an empty file
            assertReply(0x2085, new byte[0], send(s, tlv(0x2084, "19990101-metrics-Da")));
        } finally {
            tcp.destroy();
        }
    }
}
