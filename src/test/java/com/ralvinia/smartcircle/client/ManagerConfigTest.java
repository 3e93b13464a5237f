/*
 * Covers the path from a manager on the LAN to applied settings. A fake manager answers TLV
 * requests on PEER:22333, UDPServer learns of it from an announcement, and ConfigService then asks
 * for its version and config through TCPClient, saves the config and applies it through
 * SettingsFacade. Other tests check TCPClient's state after a refused connection, that a restart
 * of ConfigService leaves one worker, and how SettingsFacade converts and resets values. The fake
 * manager's threads end when the try-with-resources blocks close its server socket.
 */
package com.ralvinia.smartcircle.client;

import static com.ralvinia.smartcircle.client.LanPeer.PEER;
import static com.ralvinia.smartcircle.client.LanPeer.tlv;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.ralvinia.smartcircle.client.external.TCPClient;
import com.ralvinia.smartcircle.client.external.UDPServer;
import com.ralvinia.smartcircle.client.idlearmed.services.AppGuardService;
import com.ralvinia.smartcircle.client.idlearmed.services.ConfigService;
import com.ralvinia.smartcircle.client.settings.SettingsFacade;
import com.ralvinia.smartcircle.core.DeviceList;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

/** ConfigService asks the manager found on the LAN for its config over TCPClient and applies it. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class ManagerConfigTest {

    /**
     * The config the fake manager hands out; the tests check each of its three values once it is
     * applied.
     */
    private static final String CONFIG = "{\"smsSend\":true,\"smsNumber1\":\"5550100\",\"sirenSoundEnabled\":false}";

    /** The manager's TCP side on PEER:22333: its version (7) and config for each request; asked tags are counted. */
    private static Thread serve(ServerSocket server, Map<Integer, Integer> asked) {
        // An accept loop with one thread per connection, so a client may keep its connection open
        // across several requests; once the server is closed, accept throws, isClosed turns true
        // and the loop ends.
        Thread thread = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket s = server.accept();
                    new Thread(() -> {
                        try (Socket c = s) {
                            while (true) {
                                // Reads requests one after another until the stream ends or
                                // breaks, and the exception then ends this connection's thread.
                                Map.Entry<Integer, byte[]> request = LanPeer.read(c.getInputStream());
                                // Counts each request tag, starting from 1; the map is shared
                                // between threads, so callers pass a concurrent one.
                                asked.merge(request.getKey(), 1, Integer::sum);
                                // The version request 0x205D gets 0x205E with 7 as four big-endian
                                // bytes, the config request 0x205F gets 0x2060 with CONFIG's text,
                                // and any other tag gets an empty 0x20B0.
                                byte[] reply = request.getKey() == 0x205D ? tlv(0x205E, 7)
                                        : request.getKey() == 0x205F ? tlv(0x2060, CONFIG)
                                        : tlv(0x20B0, new byte[0]);
                                c.getOutputStream().write(reply);
                            }
                        } catch (Exception end) {
                        }
                    }).start();
                } catch (Exception closed) {
                }
            }
        });
        thread.start();
        return thread;
    }

    @Test
    public void configServiceRestartedWhileItsWorkerWaitsLeavesOneWorker() throws Exception {
        Application app = LanPeer.startManaged();
        // The first instance is started and destroyed at once, while its worker may still be
        // waiting, and only then does a second one start.
        AppHost.run(app, ConfigService.class).destroy();
        ServiceController<ConfigService> config = AppHost.run(app, ConfigService.class);
        // Only one worker loop may be left running after the restart.
        AppHost.assertLoops(ConfigService.class, 1);
        config.destroy();
    }

    @Test
    public void deviceThatRefusesGivesNoReply() throws Exception {
        TCPClient tcp = new TCPClient();
        // A version request whose value is sixteen zero bytes.
        byte[] request = tlv(0x205D, new byte[16]);
        try (ServerSocket server = new ServerSocket(22333, 50, InetAddress.getByName(PEER))) {
            serve(server, new ConcurrentHashMap<>());
            tcp.sendCommand(InetAddress.getByName(PEER), request);
            // The fake manager answers the version request with tag 0x205E.
            assertEquals(0x205E, tcp.getResponseTag());
            // nothing listens on 127.0.0.2: the connect is refused, and the manager's reply is not shown again
            tcp.sendCommand(InetAddress.getByName("127.0.0.2"), request);
            // After the refused connect, both the tag and the value read as empty, so a caller
            // cannot mistake the earlier reply for this one.
            assertEquals(0, tcp.getResponseTag());
            assertNull(tcp.getResponseValue());
        }
    }

    @Test
    public void newerManagerConfigIsSavedAndApplied() throws Exception {
        Application app = LanPeer.startManaged();
        Map<Integer, Integer> asked = new ConcurrentHashMap<>();
        ServiceController<UDPServer> udp = AppHost.run(app, UDPServer.class);
        ServiceController<ConfigService> config = null;
        // The same announcement as in LanDiscoveryTest: type 5 and a MAC inside a 0x1001 packet.
        byte[] manager = tlv(0x1001, tlv(0x2001, new byte[] {1}), tlv(0x2002, new byte[] {5}),
                tlv(0x200D, new byte[] {0x0A, 0x0B, 0x0C, 0x0D, 0x0E, 0x0F}));
        try (ServerSocket server = new ServerSocket(22333, 50, InetAddress.getByName(PEER));
                DatagramSocket peer = new DatagramSocket(new InetSocketAddress(PEER, 0))) {
            serve(server, asked);
            // The announcement is resent until UDPServer lists a manager, because the first ones
            // may arrive before the server has bound its port.
            LanPeer.await(20, () -> {
                peer.send(new DatagramPacket(manager, manager.length, InetAddress.getByName(PEER), 22333));
                return DeviceList.getInstance().getDevicesManagerCount() > 0;
            });
            // AppGuardService starts counted so far, so that a restart caused by the config can be
            // told apart from earlier starts.
            long guardStarts = LanPeer.starts(app, AppGuardService.class);
            config = AppHost.run(app, ConfigService.class);
            ConfigService service = config.get();
            // ConfigService checks every two minutes; the test wakes it instead of waiting
            LanPeer.await(20, () -> {
                // notifyAll must be called while holding the service's monitor, or it throws
                // IllegalMonitorStateException; it is repeated every round until the version is
                // seen.
                synchronized (service) {
                    service.notifyAll();
                }
                // The wait ends once the manager's version, 7, is recorded as the current one.
                return SettingsFacade.getIntSetting(app, "configCurrentVersion") == 7;
            });
            // The config text is stored unchanged in the configManager file of the app's files
            // folder, and its version in the setting of the same name.
            assertEquals(CONFIG, new String(Files.readAllBytes(new File(app.getFilesDir(), "configManager").toPath())));
            assertEquals(7, SettingsFacade.getIntSetting(app, "configManager"));
            assertTrue(SettingsFacade.getBooleanSetting(app, "smsSend"));
            assertEquals("5550100", SettingsFacade.getStringSetting(app, "smsNumber1"));
            assertFalse(SettingsFacade.getBooleanSetting(app, "sirenSoundEnabled"));
            // config.updated reached ConfigAndSettingsReceiver, which restarts the app guard
            LanPeer.await(5, () -> LanPeer.starts(app, AppGuardService.class) > guardStarts);
        } finally {
            // config is still null if the test fails before the service starts.
            if (config != null) {
                config.destroy();
            }
            udp.destroy();
        }
    }

    @Test
    public void numbersAndFlagsGivenAsTextOrDecimalAreApplied() throws Exception {
        Application app = AppHost.start(AppHost.SUPPORTED_SDK);
        // The values arrive as strings, a decimal number and a null: "3" gives 3, 60.0 gives 60,
        // "true" gives true, and null gives an empty string.
        SettingsFacade.applySettingsFromJSONObject(app, new JSONObject("{\"alarmDelay\":\"3\",\"sirenTimeout\":60.0,"
                + "\"smsSend\":\"true\",\"geoFenceUUID\":null,\"smsNumber1\":\"5550100\"}"), (byte) 1);
        assertEquals(3, SettingsFacade.getIntSettingAsString(app, "alarmDelay"));
        assertEquals(60, SettingsFacade.getIntSettingAsString(app, "sirenTimeout"));
        assertTrue(SettingsFacade.getBooleanSetting(app, "smsSend"));
        assertEquals("", SettingsFacade.getStringSetting(app, "geoFenceUUID"));
        assertEquals("5550100", SettingsFacade.getStringSetting(app, "smsNumber1"));
    }

    @Test
    public void resetToDefaultsUndoesAnAppliedConfig() throws Exception {
        Application app = AppHost.start(AppHost.SUPPORTED_SDK);
        // CONFIG turns the siren sound off and sets a number, and the reload below must restore
        // both.
        SettingsFacade.applySettingsFromJSONObject(app, new JSONObject(CONFIG), (byte) 1);
        SettingsFacade.reloadSettingsFromResources(app);
        // True and empty are what the resources give after the reload, undoing the false and the
        // number that were applied.
        assertTrue(SettingsFacade.getBooleanSetting(app, "sirenSoundEnabled"));
        assertEquals("", SettingsFacade.getStringSetting(app, "smsNumber1"));
    }
}
