/*
 * Runs a TCP command server as an Android service: onStartCommand sets the running flag, binds a
 * listening socket and starts run(), which accepts clients and gives each its own ServerConnection
 * thread. Each connection feeds incoming TLV records to TLVParser with this service as the
 * TransactionTagParser, so parseTag chooses the action by tag, calls into StateMachine, DeviceList
 * or ActionLog, and returns the reply bytes. The running flag, listening socket, accept thread,
 * connection set and assign fields are all static, so every instance and thread shares them.
 * onDestroy clears the flag, waits for the accept thread and closes the socket; start, stop and
 * isRunning wrap the service calls for other code.
 */
package com.ralvinia.smartcircle.client.external;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.ralvinia.smartcircle.client.logging.ActionLog;
import com.ralvinia.smartcircle.client.logging.RuntimeLog;
import com.ralvinia.smartcircle.client.main.StateMachine;
import com.ralvinia.smartcircle.client.settings.SettingsFacade;
import com.ralvinia.smartcircle.client.utils.Device;
import com.ralvinia.smartcircle.core.DeviceList;
import com.ralvinia.smartcircle.tlv.TLVException;
import com.ralvinia.smartcircle.tlv.TLVParser;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.ConcurrentSkipListSet;

public class TCPServer extends Service implements Runnable, TLVParser.TransactionTagParser {

    /**
     * Checked on every pass of the accept loop and of each connection loop; clearing it in
     * onDestroy ends both, with connection threads leaving once their current read returns or
     * times out.
     */
    private static volatile boolean serviceRunning = false;

    /**
     * Shared listening socket; createSocket only builds one while this is null and destroySocket
     * sets it back to null, so run() can rebuild it with that pair.
     */
    private static ServerSocket mServerSocket = null;

    /**
     * Non-null while the accept thread exists; onStartCommand uses it to skip setup on repeated
     * start commands, and onDestroy joins and clears it.
     */
    private static Thread mServerThread = null;

    /**
     * Holds the live connection threads: each adds itself when it starts and removes itself after
     * closing its socket. A fresh set is made on each setup in onStartCommand.
     */
    private static ConcurrentSkipListSet<ServerConnection> mServerConnections = null;

    //region TagParser Implementation

    TLVParser.TagParser mComplexTagParser = new TLVParser.TagParser() {
        // Called for each nested record inside an assign (tag 0x20B8) payload; it copies the known
        // tags into the static assign fields and ignores any other tag. Text tags are decoded as
        // UTF-8; the three id tags are read as one big-endian int from the first four bytes, and
        // ByteBuffer.getInt throws BufferUnderflowException if fewer than four bytes arrive.
        @Override
        public void parseTag(InetAddress addr, int tag, int length, byte[] value) {
            if (tag == 0x2041) {
                try {
                    locationName = new String(value, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
            if (tag == 0x2043) {
                try {
                    fixtureName = new String(value, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
            if (tag == 0x2045) {
                try {
                    displayName = new String(value, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
            if (tag == 0x2047) {
                try {
                    locationKey = new String(value, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
            if (tag == 0x20B5) {
                ByteBuffer wrapped = ByteBuffer.wrap(value);
                locationId = wrapped.getInt();
            }
            if (tag == 0x20B6) {
                ByteBuffer wrapped = ByteBuffer.wrap(value);
                fixtureId = wrapped.getInt();
            }
            if (tag == 0x20B7) {
                ByteBuffer wrapped = ByteBuffer.wrap(value);
                displayId = wrapped.getInt();
            }
        }
    };
    /**
     * Results of the nested parse for one assign command; parseTag resets them before each parse
     * and then requires all seven to be non-empty or non-zero. Being static, they are shared by
     * every connection thread.
     */
    private static String locationName = "";
    private static String locationKey = "";
    private static String fixtureName = "";
    private static String displayName = "";
    private static int locationId = 0;
    private static int displayId = 0;
    private static int fixtureId = 0;

    //endregion

    //region Connection Implementation

    private class ServerConnection extends Thread implements Comparable<ServerConnection> {
        Socket mSocket = null;
        InetAddress mAddress = null;
        TLVParser.TransactionTagParser mParser = null;

        public ServerConnection(Socket socket, TLVParser.TransactionTagParser parser) {
            mSocket = socket;
            mParser = parser;
            mAddress = mSocket.getInetAddress();
        }

        /**
         * A one-second linger makes close wait up to a second for unsent data; the five-second
         * read timeout makes a blocked read throw SocketTimeoutException, which the run loop
         * ignores so it can check serviceRunning again. Each option has its own try so one failure
         * does not skip the other.
         */
        private void initializeSocket() {
            try {
                mSocket.setSoLinger(true, 1);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            try {
                mSocket.setSoTimeout(5000);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public int compareTo(ServerConnection another) {
            return hashCode() - another.hashCode();
        }

        @Override
        public void run() {
            // Registers first, so the thread is in the set for its whole life, including when
            // stream setup fails.
            mServerConnections.add(this);
            initializeSocket();
            boolean running = true;
            InputStream in = null;
            OutputStream out = null;
            try {
                in = new BufferedInputStream(mSocket.getInputStream());
                out = new BufferedOutputStream(mSocket.getOutputStream());
            }
            catch (Exception e) {
                // Without streams the loop is skipped and the thread goes straight to closing the
                // socket.
                running = false;
                e.printStackTrace();
            }
            // Each pass hands one read to TLVParser with both streams and this connection's
            // parser; a read timeout only restarts the pass, while a TLV error, any other
            // exception or a failed flush ends the connection.
            while (running && serviceRunning) {
                try {
                    TLVParser.parseTLV(mSocket.getInetAddress(), in, out, 0, mParser);
                }
                catch (SocketTimeoutException ste) {
                }
                catch (TLVException te) {
                    break;
                }
                catch (Exception e) {
                    break;
                }
                try {
                    // Flushes after every parse so bytes written into the buffered stream during
                    // it reach the client before the next blocking read.
                    out.flush();
                }
                catch (Exception e) {
                    e.printStackTrace();
                    break;
                }
            }
            // Both halves are shut down before close with errors ignored, since the peer may
            // already be gone; the set removal below runs on every exit path of the loop.
            try {
                mSocket.shutdownOutput();
            }
            catch (Exception e) {
            }
            try {
                mSocket.shutdownInput();
            }
            catch (Exception e) {
            }
            try {
                mSocket.close();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            mServerConnections.remove(this);
        }
    }

    //endregion

    private void createSocket() {
        if (mServerSocket == null) {
            try {
                mServerSocket = new ServerSocket();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            try {
                mServerSocket.setSoTimeout(1000);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            try {
                mServerSocket.bind(new InetSocketAddress("0.0.0.0", 22333));
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void destroySocket() {
        // Closing makes a blocked accept in run() throw, which that loop counts as a failure;
        // setting the field to null lets createSocket build a new one.
        if (mServerSocket != null) {
            try {
                mServerSocket.close();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            mServerSocket = null;
        }
    }

    //region Service Implementation

    @Override
    public IBinder onBind(Intent arg0) {
        // Started-only service; returning null refuses binding.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // Skips setup when startService is called again while the accept thread exists; the flag
        // and set are prepared before the thread starts because run() and the connections read
        // them at once.
        if (mServerThread == null) {
            serviceRunning = true;
            mServerConnections = new ConcurrentSkipListSet<>();
            createSocket();
            try {
                mServerThread = new Thread(this);
                mServerThread.start();
            }
            catch (Exception ex) {
                RuntimeLog.append(ex, this);
            }
            RuntimeLog.append("TcpServer: onCreate called.", this);
        }
        // START_STICKY asks Android to restart the service if its process is killed.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // The flag is cleared before the join, since run() only leaves its loop after seeing it
        // false; interrupt does not break a blocking accept, so the join waits until the current
        // accept returns, at most about a second with the socket timeout.
        serviceRunning = false;
        if (mServerThread != null) {
            mServerThread.interrupt();
            try {
                mServerThread.join();
            }
            catch (Exception ex) {
                RuntimeLog.append(ex, this);
            }
            mServerThread = null;
        }
        // The socket is closed only after the accept thread has stopped, so run() never sees it
        // replaced mid-loop. Connection threads are not joined; they end on their own once they
        // see the cleared flag.
        destroySocket();
        super.onDestroy();
        RuntimeLog.append("JSONQueries: onDestroy called.", this);
    }

    //endregion

    //region Runnable Implementation

    @Override
    public void run() {
        // Counts consecutive accept failures, timeouts included. Every third failure sleeps 100 ms
        // and the sixteenth rebuilds the socket and restarts the count, so with no clients and the
        // one-second timeout the socket is rebuilt about every 16.5 seconds. An accepted client
        // resets the count.
        int counter = 0;
        while (serviceRunning) {
            Socket connectionSocket;
            try {
                connectionSocket = mServerSocket.accept();
                counter = 0;
            }
            catch (Exception e) {
                if (++counter > 15) {
                    destroySocket();
                    createSocket();
                    counter = 0;
                }
                else if (counter % 3 == 0) {
                    try {
                        Thread.sleep(100);
                    }
                    catch (InterruptedException e1) {
                    }
                }
                continue;
            }
            try {
                // Each client gets its own thread with this service as tag parser, so parseTag
                // runs concurrently on those threads.
                Thread thread = new ServerConnection(connectionSocket, this);
                thread.start();
            }
            catch (Exception ex) {
                RuntimeLog.append(ex, this);
            }
        }
    }

    //endregion

    //region TransactionTagParser Implementation

    @Override
    public byte[] parseTag(InetAddress addr, int tag, int length, byte[] value) {
        // Returns the whole reply record for one top-level tag. Nothing is done while the
        // updatingMode setting is on; that case, unknown tags and any exception all fall through
        // to the three bytes {0x10, 0x01, 0}, a record with tag 0x1001 and length zero.
        try {
            if (!SettingsFacade.getBooleanSetting(this, "updatingMode")) {
                if (tag == 0x20B8) {
                    // Each assign is judged on its own fields, not on those of an earlier one.
                    locationName = locationKey = fixtureName = displayName = "";
                    locationId = displayId = fixtureId = 0;
                    TLVParser.parseTLV(addr, value, length, 2, mComplexTagParser);
                    // The assign goes to StateMachine only when all seven fields arrived; the
                    // reply is tag 0x20B9, length 1, with value 1 when passed on or 0 when
                    // incomplete.
                    if (!locationKey.isEmpty() && !locationName.isEmpty() && !fixtureName.isEmpty() && !displayName.isEmpty() && locationId != 0 && displayId != 0 && fixtureId != 0) {
                        StateMachine.takeDecisionOnRemoteAssignCommand(locationName, locationKey, fixtureName, displayName, locationId, displayId, fixtureId);
                        return new byte[]{(byte) (0x20), (byte) (0xB9), 1, 1};
                    }
                    else {
                        return new byte[]{(byte) (0x20), (byte) (0xB9), 1, 0};
                    }
                }
                else if (tag == 0x2017) {
                    // Simple commands pass the raw length and value to StateMachine and always
                    // answer value 1 under the tag one above the request, here 0x2018 for 0x2017;
                    // an exception from StateMachine lands in the catch and gives the default
                    // reply instead.
                    StateMachine.takeDecisionOnRemoteArmingDisarmingCommand(length, value);
                    return new byte[]{(byte) (0x20), (byte) (0x18), 1, 1};
                }
                else if (tag == 0x2019) {
                    StateMachine.takeDecisionOnRemoteEnableDisableAlarmSoundCommand(length, value);
                    return new byte[]{(byte) (0x20), (byte) (0x1A), 1, 1};
                }
                else if (tag == 0x201B) {
                    StateMachine.takeDecisionOnRemoteEnableDisableEmailCommand(length, value);
                    return new byte[]{(byte) (0x20), (byte) (0x1C), 1, 1};
                }
                else if (tag == 0x201D) {
                    StateMachine.takeDecisionOnRemoteEnableDisableSmsCommand(length, value);
                    return new byte[]{(byte) (0x20), (byte) (0x1E), 1, 1};
                }
                else if (tag == 0x2020) {
                    // StateMachine's payload is wrapped in a record with tag 0x2021 and a length
                    // from writeLength; the stream grows past its initial 1000 bytes when needed.
                    byte[] resp = StateMachine.takeDecisionOnRemoteConfigRequestCommand(length, value);
                    ByteArrayOutputStream baos = new ByteArrayOutputStream(1000);
                    DataOutputStream dos = new DataOutputStream(baos);
                    dos.writeShort(0x2021);
                    writeLength(dos, resp.length);
                    dos.write(resp);
                    return baos.toByteArray();
                }
                else if (tag == 0x2022) {
                    StateMachine.takeDecisionOnRemoteEnableDisableLockCommand(length, value);
                    return new byte[]{(byte) (0x20), (byte) (0x23), 1, 1};
                }
                else if (tag == 0x2024) {
                    // Appends two ActionLog entries, codes 11 and 12, stamped with this device's
                    // MAC, the current time, the stored location, fixture and position ids and
                    // both device counts; unlike the other simple commands, the reply echoes tag
                    // 0x2024 itself.
                    ActionLog.getInstance().append(ActionLog.getInstance().generateText(Device.MACPlainUpper(this), System.currentTimeMillis(), 11, SettingsFacade.getIntSetting(this, "locationId"), SettingsFacade.getIntSetting(this, "fixtureId"), SettingsFacade.getIntSetting(this, "positionId"), DeviceList.getInstance().getDevicesCount(), DeviceList.getInstance().getDevicesManagerCount()), ActionLog.getInstance().getAppDir(this), ActionLog.getInstance().generateFilePattern(this));
                    ActionLog.getInstance().append(ActionLog.getInstance().generateText(Device.MACPlainUpper(this), System.currentTimeMillis(), 12, SettingsFacade.getIntSetting(this, "locationId"), SettingsFacade.getIntSetting(this, "fixtureId"), SettingsFacade.getIntSetting(this, "positionId"), DeviceList.getInstance().getDevicesCount(), DeviceList.getInstance().getDevicesManagerCount()), ActionLog.getInstance().getAppDir(this), ActionLog.getInstance().generateFilePattern(this));
                    return new byte[]{(byte) (0x20), (byte) (0x24), 1, 1};
                }
                else if (tag == 0x2047) {
                    StateMachine.takeDecisionOnRemoteSetLocationKeyCommand(length, value);
                    return new byte[]{(byte) (0x20), (byte) (0x48), 1, 1};
                }
                else if (tag == 0x2041) {
                    StateMachine.takeDecisionOnRemoteSetLocationNameCommand(length, value);
                    return new byte[]{(byte) (0x20), (byte) (0x42), 1, 1};
                }
                else if (tag == 0x2043) {
                    StateMachine.takeDecisionOnRemoteSetFixtureCommand(length, value);
                    return new byte[]{(byte) (0x20), (byte) (0x44), 1, 1};
                }
                else if (tag == 0x2045) {
                    StateMachine.takeDecisionOnRemoteSetDisplayCommand(length, value);
                    return new byte[]{(byte) (0x20), (byte) (0x46), 1, 1};
                }
                else if (tag == 0x202C) {
                    StateMachine.takeDecisionOnRemoteSetLocFixPosIds(length, value);
                    return new byte[]{(byte) (0x20), (byte) (0x2D), 1, 1};
                }
                else if (tag == 0x204A) {
                    StateMachine.takeDecisionOnRemoteRemove(length, value);
                    return new byte[]{(byte) (0x20), (byte) (0x4B), 1, 1};
                }
                else if (tag == 0x2084) {
                    // Same wrapping as the config request, with tag 0x2085; for a 300-byte payload
                    // writeLength emits 0x82 0x01 0x2C, so the header is five bytes.
                    byte[] resp = StateMachine.takeDecisionOnRemoteGetLogFile(length, value);
                    ByteArrayOutputStream baos = new ByteArrayOutputStream(1000);
                    DataOutputStream dos = new DataOutputStream(baos);
                    dos.writeShort(0x2085);
                    writeLength(dos, resp.length);
                    dos.write(resp);
                    return baos.toByteArray();
                }
                else if (tag == 0x20AF) { // Get Device List
                    // Each device takes 13 bytes, its key bytes then one flag byte, so the length
                    // is size times 13. Flag bits 0 to 5 mark no TCP, ICMP or UDP response, armed,
                    // alarmed and idle; an armed idle device that answers everything sets bits 3
                    // and 5, giving 0x28.
                    Collection<com.ralvinia.smartcircle.core.Device> col = DeviceList.getInstance().getDeviceCollection();
                    ByteArrayOutputStream baos = new ByteArrayOutputStream(1000);
                    DataOutputStream dos = new DataOutputStream(baos);
                    dos.writeShort(0x20B0);
                    UDPAdvertise.writeLength(dos, col.size() * 13);
                    Iterator<com.ralvinia.smartcircle.core.Device> itr = col.iterator();
                    while (itr.hasNext()) {
                        com.ralvinia.smartcircle.core.Device dev = itr.next();
                        // Keys must be at least 12 UTF-8 bytes: longer ones are cut to 12, and a
                        // shorter one makes write throw, so the catch returns the default reply.
                        byte[] scid = dev.getKey().getBytes("UTF-8");
                        dos.write(scid, 0, 12);
                        int flag = 0;
                        flag |= (dev.getNotRespondingTCP() ? (1 << 0) : 0);
                        flag |= (dev.getNotRespondingICMP() ? (1 << 1) : 0);
                        flag |= (dev.getNotRespondingUDP() ? (1 << 2) : 0);
                        flag |= (dev.isArmed() ? (1 << 3) : 0);
                        flag |= (dev.isAlarmed() ? (1 << 4) : 0);
                        flag |= (dev.isIdle() ? (1 << 5) : 0);
                        dos.write(flag);
                    }
                    return baos.toByteArray();
                }
                else if (tag == 0x20B3) { // Get Manager List
                    // Each manager takes four bytes of IPv4 address; managers with no address or a
                    // non-IPv4 one, such as a 16-byte IPv6 address, are sent as four zero bytes so
                    // every entry keeps its fixed size.
                    Collection<com.ralvinia.smartcircle.core.Device> col = DeviceList.getInstance().getDeviceManagersCollection();
                    ByteArrayOutputStream baos = new ByteArrayOutputStream(1000);
                    DataOutputStream dos = new DataOutputStream(baos);
                    dos.writeShort(0x20B4);
                    UDPAdvertise.writeLength(dos, col.size() * 4);
                    byte[] emptyip = new byte[4];
                    Iterator<com.ralvinia.smartcircle.core.Device> itr = col.iterator();
                    while (itr.hasNext()) {
                        com.ralvinia.smartcircle.core.Device dev = itr.next();
                        byte[] devip = emptyip;
                        InetAddress ip = dev.getIP();
                        if (ip == null) {
                            devip = emptyip;
                        }
                        else {
                            devip = ip.getAddress();
                            if (devip.length != 4) {
                                devip = emptyip;
                            }
                        }
                        dos.write(devip, 0, 4);
                    }
                    return baos.toByteArray();
                }
            }
        }
        catch (Exception ex) {
            RuntimeLog.append(ex, this);
        }
        return new byte[]{(byte) (0x10), (byte) (0x01), 0};
    }

    //endregion

    public static void start(Context context) {
        try {
            // Builds the intent from the application context; startService reaches onStartCommand,
            // which does nothing further if the accept thread already exists.
            Intent serviceIntent = new Intent(context.getApplicationContext(), TCPServer.class);
            context.startService(serviceIntent);
        }
        catch (Exception ex) {
            RuntimeLog.append(ex, context);
        }
    }

    public static void stop(Context context) {
        try {
            // stopService leads to onDestroy, which stops the accept loop and closes the listening
            // socket.
            context.stopService(new Intent(context.getApplicationContext(), TCPServer.class));
        }
        catch (Exception ex) {
            RuntimeLog.append(ex, context);
        }
    }

    public static boolean isRunning(Context context) {
        try {
            // Scans every running service for this class name; any failure is logged and reported
            // as not running.
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (TCPServer.class.getName().equals(service.service.getClassName())) {
                    return true;
                }
            }
        }
        catch (Exception ex) {
            RuntimeLog.append(ex, context);
        }
        return false;
    }

    /**
     * Writes the length field used by the config and log replies: up to 0x80 as one byte,
     * otherwise a prefix byte whose low bits count the big-endian length bytes that follow, such
     * as 0x81 for one. writeByte keeps only the low eight bits, so the shifts pick each byte;
     * 0x1234 becomes 0x82 0x12 0x34.
     */
    protected void writeLength(DataOutputStream dos, int length) throws IOException {
        if (length <= 0x80) { // 1 bytes
            dos.writeByte(length);
        }
        else if (length <= 0xFF) { // 2 bytes
            dos.writeByte(0x81);
            dos.writeByte(length);
        }
        else if (length <= 0xFFFF) { // 3 bytes
            dos.writeByte(0x82);
            dos.writeByte(length >> 8);
            dos.writeByte(length);
        }
        else if (length <= 0xFFFFFF) { // 4 bytes
            dos.writeByte(0x83);
            dos.writeByte(length >> 16);
            dos.writeByte(length >> 8);
            dos.writeByte(length);
        }
        else if (length <= 0xFFFFFFFF) { // 5 bytes
            dos.writeByte(0x84);
            dos.writeByte(length >> 24);
            dos.writeByte(length >> 16);
            dos.writeByte(length >> 8);
            dos.writeByte(length);
        }
        else { // 1 byte
            dos.writeByte(0xFF);
        }
    }
}
