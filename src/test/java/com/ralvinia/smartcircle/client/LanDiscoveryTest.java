/*
 * Checks the app's LAN side in managed mode: the advertise service's packets, the id it falls back
 * to when there is no Wi-Fi MAC, the UDP server's listener count after a failed bind, how Device
 * probes a peer over TCP, and how the UDP and TCP servers record a manager and report it. Packets
 * are built and parsed with LanPeer's TLV helpers. The peer side uses PEER or other loopback-range
 * addresses, so the app sees it as another host. Services started here are destroyed in finally
 * blocks so that their sockets are free for the next test.
 */
package com.ralvinia.smartcircle.client;

import static com.ralvinia.smartcircle.client.LanPeer.PEER;
import static com.ralvinia.smartcircle.client.LanPeer.tlv;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.util.Base64;

import com.ralvinia.smartcircle.client.external.TCPServer;
import com.ralvinia.smartcircle.client.external.UDPAdvertise;
import com.ralvinia.smartcircle.client.external.UDPServer;
import com.ralvinia.smartcircle.client.main.StateMachine;
import com.ralvinia.smartcircle.client.main.VersionAndBuildFacade;
import com.ralvinia.smartcircle.client.settings.SettingsFacade;
import com.ralvinia.smartcircle.core.Device;
import com.ralvinia.smartcircle.core.DeviceList;

import java.io.ByteArrayInputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowWifiInfo;

/** Advertising and discovery, with the manager peer on the namespace's own addresses. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class LanDiscoveryTest {

    @Test
    public void advertiseCopyCarriesTheDeviceTlvs() throws Exception {
        try (DatagramSocket copy = new DatagramSocket(new InetSocketAddress("127.0.0.1", 33322))) {
            copy.setSoTimeout(5000);
            Application app = LanPeer.startManaged();
            // Set before the service starts, so that the state byte checked below is built with
            // armed mode on.
            SettingsFacade.updateBooleanSetting(app, "armedMode", true);
            ServiceController<UDPAdvertise> advertise = AppHost.run(app, UDPAdvertise.class);
            try {
                DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
                copy.receive(packet);
                // The whole datagram is one 0x1001 record whose value holds the device's tag
                // records.
                Map.Entry<Integer, byte[]> outer = LanPeer.read(new ByteArrayInputStream(packet.getData(), 0, packet.getLength()));
                assertEquals(0x1001, (int) outer.getKey());
                Map<Integer, byte[]> tags = LanPeer.records(outer.getValue());
                assertArrayEquals(new byte[] {1}, tags.get(0x2001));
                assertArrayEquals(new byte[] {1}, tags.get(0x2002));
                // The MAC tag carries the six raw bytes that savedMAC holds in Base64.
                assertArrayEquals(Base64.decode(SettingsFacade.getStringSetting(app, "savedMAC"), Base64.NO_WRAP), tags.get(0x200D));
                assertEquals(6, tags.get(0x200D).length);
                // The state tag is a single byte equal to StateMachine's current state, and with
                // armed mode on, bit 4 (value 16) is expected to be set.
                assertArrayEquals(new byte[] {(byte) StateMachine.getState()}, tags.get(0x201F));
                assertEquals(1 << 4, tags.get(0x201F)[0] & (1 << 4));
                // The version tag is the version text as bytes, with no terminator.
                assertEquals(VersionAndBuildFacade.getVersion(app), new String(tags.get(0x2056)));
                // not yet assigned: no location key
                assertFalse(tags.containsKey(0x2049));
            } finally {
                advertise.destroy();
            }
        }
    }

    @Test
    public void unreadableWifiMacGivesTheAndroidIdAsTheDeviceId() throws Exception {
        Application app = LanPeer.startManaged();
        // A fixed Android id is put in place so the fallback has a value to work from once the
        // Wi-Fi MAC reads as null.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        WifiInfo noMac = ShadowWifiInfo.newInstance();
        shadowOf(noMac).setMacAddress(null);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(noMac);
        ServiceController<UDPAdvertise> advertise = AppHost.run(app, UDPAdvertise.class);
        try {
            // The service fills savedMAC while it runs; the test waits up to ten seconds for it.
            LanPeer.await(10, () -> !SettingsFacade.getStringSetting(app, "savedMAC").isEmpty());
            // the 12 base-41 digits of the fallback, the same id the app reports everywhere
            assertEquals(12, UDPAdvertise.getWiFiMAC(app).length());
            assertEquals(UDPAdvertise.getWiFiMAC(app), com.ralvinia.smartcircle.client.utils.Device.MACPlainUpper(app));
        } finally {
            advertise.destroy();
        }
    }

    @Test
    public void startAgainAfterAFailedOpenKeepsOneListener() throws Exception {
        Application app = LanPeer.startManaged();
        ServiceController<UDPServer> udp;
        // the port is taken when the service starts, so its socket stays unopened; then it is started again
        try (DatagramSocket taken = new DatagramSocket(22333)) {
            udp = AppHost.run(app, UDPServer.class);
            // A second start command, with start id 2, reaches the same running service.
            udp.startCommand(0, 2);
        }
        try {
            // Exactly one listening loop must be running after both starts.
            AppHost.assertLoops(UDPServer.class, 1);
        } finally {
            udp.destroy();
        }
    }

    @Test
    public void deviceGoneQuietIsProbedOnAFreshConnection() throws Exception {
        // a device of type 2 sends its clock on each TCP connect; it talks on UDP for 2 s, then goes dark
        Device dev = new Device(InetAddress.getByName(PEER));
        // A one-connection fake device on PEER:33322 accepts once, writes eight zero bytes and
        // closes; if the server is closed first, accept throws and the thread ends quietly.
        try (ServerSocket server = new ServerSocket(33322, 50, InetAddress.getByName(PEER))) {
            new Thread(() -> {
                try (Socket s = server.accept()) {
                    s.getOutputStream().write(new byte[8]);
                } catch (Exception closed) {
                }
            }).start();
            // Device type 2 is set before ping, so the probe follows the behaviour for that type.
            dev.parseTag(null, 0x2002, 1, new byte[] {2});
            dev.ping();
            // The sleep sits in the update clause, so the twenty UDP sightings, 100 ms apart,
            // cover about two seconds.
            for (int i = 0; i < 20; i++, Thread.sleep(100)) {
                dev.parseTag(null, 0x2002, 1, new byte[] {2});
            }
        }
        try {
            // By now the server is closed and no more sightings arrive; three seconds are left for
            // the next probe to fail.
            Thread.sleep(3000);
            assertTrue(dev.getNotRespondingTCP());
        } finally {
            // terminate stops the device's probing so it does not outlive the test.
            dev.terminate();
        }
    }

    @Test
    public void deviceHeardFromANewAddressKeepsBeingProbed() throws Exception {
        // a device of type 8 is heard from 127.0.0.2, then, its address changed, from 127.0.0.3
        InetAddress first = InetAddress.getByName("127.0.0.2"), moved = InetAddress.getByName("127.0.0.3");
        // Two Device objects with the same type and MAC but different addresses stand for the same
        // device seen twice.
        Device dev = new Device(first), again = new Device(moved);
        for (Device d : new Device[] {dev, again}) {
            d.parseTag(null, 0x2002, 1, new byte[] {8});
            d.parseTag(null, 0x200D, 6, new byte[] {1, 2, 3, 4, 5, 7});
        }
        try (ServerSocket server = new ServerSocket(33322, 50, moved)) {
            // The accept below waits at most ten seconds for a probe; after that it throws and the
            // test fails.
            server.setSoTimeout(10000);
            // Inserting the second sighting under its new address must keep the first object: a
            // query by the new address returns dev, not again.
            DeviceList.getInstance().insertDevice(first, dev);
            DeviceList.getInstance().insertDevice(moved, again);
            assertSame(dev, DeviceList.getInstance().queryDevice(moved));
            // the kept device goes on probing, now at its new address
            server.accept().close();
        } finally {
            dev.terminate();
        }
    }

    @Test
    public void managerPacketFillsTheDeviceList() throws Exception {
        Application app = LanPeer.startManaged();
        ServiceController<UDPServer> udp = AppHost.run(app, UDPServer.class);
        ServiceController<TCPServer> tcp = AppHost.run(app, TCPServer.class);
        // A manager announcement: type 5 and a MAC wrapped in a 0x1001 packet, the same layout the
        // advertise test reads.
        byte[] manager = tlv(0x1001, tlv(0x2001, new byte[] {1}), tlv(0x2002, new byte[] {5}),
                tlv(0x200D, new byte[] {0x0A, 0x0B, 0x0C, 0x0D, 0x0E, 0x0F}));
        // The same layout with another MAC, sent from 127.0.0.1.
        byte[] fromLoopback = tlv(0x1001, tlv(0x2001, new byte[] {1}), tlv(0x2002, new byte[] {5}),
                tlv(0x200D, new byte[] {1, 2, 3, 4, 5, 6}));
        try (DatagramSocket peer = new DatagramSocket(new InetSocketAddress(PEER, 0));
                DatagramSocket local = new DatagramSocket(new InetSocketAddress("127.0.0.1", 0))) {
            InetAddress phone = InetAddress.getByName(PEER);
            // a packet from this machine's loopback is the phone's own and is dropped
            local.send(new DatagramPacket(fromLoopback, fromLoopback.length, InetAddress.getByName("127.0.0.1"), 22333));
            // The manager packet is resent every round, because the first ones may arrive before
            // the UDP server has bound its port; the wait ends as soon as a manager is listed, or
            // after twenty seconds.
            LanPeer.await(20, () -> {
                peer.send(new DatagramPacket(manager, manager.length, phone, 22333));
                return DeviceList.getInstance().getDevicesManagerCount() > 0;
            });
            // Only PEER is listed as a manager, so the loopback packet sent first was not added.
            assertEquals(Arrays.asList(phone), DeviceList.getInstance().getListManagersIPAddress());
            // A manager is not counted among the plain devices.
            assertEquals(0, DeviceList.getInstance().getDevicesCount());

            // the manager list over TCP (0x20B3) names the peer
            try (Socket s = new Socket("127.0.0.1", 22333)) {
                // The request has an empty value; the reply's value is the four bytes of PEER's
                // IPv4 address.
                s.getOutputStream().write(tlv(0x20B3, new byte[0]));
                Map.Entry<Integer, byte[]> reply = LanPeer.read(s.getInputStream());
                assertEquals(0x20B4, (int) reply.getKey());
                assertArrayEquals(phone.getAddress(), reply.getValue());
            }
        } finally {
            // The TCP service is destroyed before the UDP one.
            tcp.destroy();
            udp.destroy();
        }
    }
}
