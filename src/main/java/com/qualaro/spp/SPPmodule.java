/*
 * Gives the JS page classic Bluetooth serial access over an RFCOMM socket. init reports adapter
 * state. scan starts discovery, and DiscoveryReceiver relays its broadcasts to the stored JS
 * callback. A connect starts ConnectThread, which opens the socket and passes it to connected();
 * that starts ConnectedThread, which polls the input stream and carries send writes. The adapter,
 * both threads, mState and the found-device map are static, so they are shared across module
 * instances; connect, connected and disConnect swap threads under the instance lock.
 */
package com.qualaro.spp;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.qualaro.util.LogUtils;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SPPmodule extends UZModule {

    /**
     * Service record UUID passed to createRfcommSocketToServiceRecord for every connection.
     */
    public final static UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static String TAG = "spputil";

    // Member fields
    private static BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    /**
     * Pending attempt. ConnectThread clears it after a successful connect, and connect, connected
     * and disConnect cancel and clear it.
     */
    private static ConnectThread mConnectThread;
    /**
     * Live link used by send and receive; null means no connection, and send and receive then
     * report "device not connect".
     */
    private static ConnectedThread mConnectedThread;
    /**
     * Read by connect and jsmethod_isConnected, and written only through setState.
     */
    private static int mState;// 连接状态: 0 未连接, 2 连接中, 3 已连接
    private DiscoveryReceiver mReceiver;
    /**
     * Devices from the current scan keyed by address, so a device reported twice is listed once;
     * scan clears it and DISCOVERY_FINISHED reports it.
     */
    private static Map<String, BluetoothDevice> discoveryDevices = new ConcurrentHashMap<String, BluetoothDevice>();

    public SPPmodule(UZWebView webView) {
        super(webView);
        mReceiver = new DiscoveryReceiver();
        // 注册广播接收器
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        // 注册广播
        getContext().registerReceiver(mReceiver, filter);
        // 注册广播接收器
        IntentFilter connectfilter = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        connectfilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        connectfilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
        // 注册广播
        getContext().registerReceiver(connectReceiver,connectfilter);

        String logdir = makeRealPath("fs://spplogs");
        File logdirFile = new File(logdir);
        if (!logdirFile.exists()) {
            // If mkdirs fails, setLogDir is not called here.
            boolean ok = logdirFile.mkdirs();
            if(ok){
                LogUtils.setLogDir(logdirFile.getAbsolutePath());
            }
        } else {
            LogUtils.setLogDir(logdirFile.getAbsolutePath());
        }
        LogUtils.setLogLevel(LogUtils.LogLevel.DEBUG);
        LogUtils.d(TAG,"初始化");
    }

    @Override
    protected void onClean() {
        // The page is closed: its receivers go with it, so they no longer hold this module.
        getContext().unregisterReceiver(mReceiver);
        getContext().unregisterReceiver(connectReceiver);
    }

    /**
     * Reports one status: unsupported with no adapter, resetting while it turns on or off,
     * otherwise poweredOn or poweredOff.
     */
    public void jsmethod_init(UZModuleContext moduleContext){
        JSONObject ret = new JSONObject();
        try {
            ret.put("status","unknown");
            if (mBluetoothAdapter == null) {
                ret.put("status","unsupported");
            } else {
                int state = mBluetoothAdapter.getState();
                if(state == BluetoothAdapter.STATE_TURNING_OFF || state == BluetoothAdapter.STATE_TURNING_ON){
                    ret.put("status","resetting");
                }else{
                    if (mBluetoothAdapter.isEnabled()) {
                        ret.put("status","poweredOn");
                    } else {
                        ret.put("status","poweredOff");
                    }
                }
            }
            moduleContext.success(ret, true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Restarts discovery so the device map covers this scan only. A failed start is reported at
     * once. On success nothing is returned here; the receiver, now holding this context, sends
     * DISCOVERY_STARTED, each FOUND device and, on completion, the full list.
     */
    public void jsmethod_scan(UZModuleContext moduleContext) {
        JSONObject ret = new JSONObject();
        try {
            ret.put("status","unknown");
            // 本地蓝牙错误
            if (mBluetoothAdapter == null) {
                ret.put("status","BLUTTOOTH_DISABLED");
                moduleContext.success(ret, true);
            } else {
                // 当蓝牙在搜索时,返回true
                if (mBluetoothAdapter.isDiscovering()) {
                    mBluetoothAdapter.cancelDiscovery();
                }
                // 清空已发现的设备列表
                discoveryDevices.clear();
                boolean startStatus = mBluetoothAdapter.startDiscovery();
                if (!startStatus) {
                    ret.put("status", "START_DISCOVERY_FAILED");
                    moduleContext.success(ret, true);
                } else {
                    // 开始搜索成功
                    mReceiver.setModuleContext(moduleContext);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * status is the adapter's boolean isDiscovering result, not a string code.
     */
    public void jsmethod_isScanning(UZModuleContext moduleContext) {
        JSONObject ret = new JSONObject();
        try {
            ret.put("status",  mBluetoothAdapter.isDiscovering());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        moduleContext.success(ret, true);
    }

    /**
     * Once discovery stops, the adapter's finished broadcast reaches DiscoveryReceiver, which
     * sends the final list to the scan callback.
     */
    public void jsmethod_stopScan(UZModuleContext moduleContext) {
        mBluetoothAdapter.cancelDiscovery();
        moduleContext.interrupt();
    }

    /**
     * Replies as soon as ConnectThread starts, so status true means an attempt began, not that the
     * link is up; isConnected reports the latter.
     */
    public void jsmethod_connect(UZModuleContext moduleContext) {
        JSONObject ret = new JSONObject();
        JSONObject err = new JSONObject();
        // Discovery is stopped before connecting, since a running scan would compete with the
        // RFCOMM connect.
        mBluetoothAdapter.cancelDiscovery();
        String address = moduleContext.optString("address");
        LogUtils.d(TAG,"连接"+address);
        // checkBluetoothAddress accepts only upper-case colon-separated hex such as
        // 00:11:22:AA:BB:CC; a lower-case form like 00:11:22:aa:bb:cc is rejected here.
        if (!BluetoothAdapter.checkBluetoothAddress(address)) {
            try {
                ret.put("status", false);
                err.put("msg", "invalid address");
            } catch (JSONException e) {
            }
            moduleContext.error(ret, err, true);
            return;
        }
        BluetoothDevice device  = mBluetoothAdapter.getRemoteDevice(address);
        //连接设备
        connect(device);
        try {
            ret.put("status",true);

            if (device != null) {
                JSONObject jobj = new JSONObject();
                jobj.put("name", device.getName());
                jobj.put("address", device.getAddress());
                jobj.put("bondState", device.getBondState());
                ret.put("device",jobj.toString());
            }
            // 错误类型
            err.put("type", "conect");
        } catch (JSONException e) {
        }
        moduleContext.success(ret, true);
    }

    /**
     * Cancels a pending attempt only while in state 2, always drops a live link, then starts a new
     * ConnectThread and sets state 2; holding the lock keeps two calls from interleaving these
     * swaps.
     */
    public synchronized void connect(BluetoothDevice device) {
        LogUtils.d(TAG, "connect to: " + device);
        // 2: 连接中
        if (mState == 2) {
            if (mConnectThread != null) {
                mConnectThread.cancel();
                mConnectThread = null;
            }
        }
        if (mConnectedThread != null) {
            mConnectedThread.cancel();
            mConnectedThread = null;
        }
        // 启动线程连接设备
        mConnectThread = new ConnectThread(device);
        mConnectThread.start();
        setState(2);
    }

    /**
     * Opens the RFCOMM socket off the caller's thread. mmSocket stays null if device is null or
     * socket creation failed, and then nothing is connected.
     */
    private class ConnectThread extends Thread {
        /**
         * Stays null when device is null or socket creation threw; run then returns without
         * connecting.
         */
        private BluetoothSocket mmSocket;
        private BluetoothDevice mmDevice;

        public ConnectThread(BluetoothDevice device) {
            if (device != null) {
                mmDevice = device;
                BluetoothSocket tmp = null;
                try {
                    tmp = device.createRfcommSocketToServiceRecord(SPPmodule.MY_UUID);
                } catch (IOException e) {
                    LogUtils.e(TAG, "create() failed", e);
                }
                mmSocket = tmp;
            }
        }

        @Override
        public void run() {
            LogUtils.i(TAG, "BEGIN mConnectThread");
            setName("ConnectThread");
            // Cancelled again on this thread in case discovery started after jsmethod_connect.
            mBluetoothAdapter.cancelDiscovery();

            if (mmSocket != null) {
                try {
                    // Blocks until the link is up or fails; cancel() closing the socket from
                    // another thread makes it throw and ends this thread.
                    mmSocket.connect();
                } catch (IOException e) {
                    try {
                        if (mmSocket != null) {
                            mmSocket.close();
                        }
                    } catch (IOException e2) {
                        LogUtils.e(TAG, "unable to close() socket during connection failure", e2);
                    }
                    return;
                }
            } else {
                // No socket could be made (Bluetooth off), so there is nothing to hand over.
                return;
            }

            // Cleared under the module lock so that connected() below does not cancel the socket
            // this thread is about to hand over.
            synchronized (SPPmodule.this) {
                mConnectThread = null;
            }

            connected(mmSocket, mmDevice);
        }

        public void cancel() {
            try {
                if(mmSocket != null){
                    mmSocket.close();
                }
            } catch (IOException e) {
                LogUtils.e(TAG, "close() of connect socket failed", e);
            }
        }

    }

    public void jsmethod_disconnect(UZModuleContext moduleContext) {
        JSONObject ret = new JSONObject();

        disConnect();
        try {
            ret.put("status",true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        moduleContext.success(ret, true);
    }
    /**
     * Closing the sockets makes a blocked connect or the read loop throw, so each thread then
     * exits by itself; state returns to 0.
     */
    private synchronized void disConnect(){

        if (mConnectThread != null) {
            mConnectThread.cancel();
            mConnectThread = null;
        }

        if (mConnectedThread != null) {
            mConnectedThread.cancel();
            mConnectedThread = null;
        }
        setState(0);
    }

    public void jsmethod_isConnected(UZModuleContext moduleContext) {
        JSONObject ret = new JSONObject();
        try {
            // 3: 已连接
            if(3 == mState ){
                ret.put("status",true);
            }else {
                ret.put("status",false);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        moduleContext.success(ret, true);
    }

    /**
     * With isHex, sendData goes through SPPUtil.hexStringToBytes; otherwise getBytes uses the
     * platform default charset. A failed write tears the link down through disConnect and returns
     * the exception message as the error.
     */
    public void jsmethod_send(UZModuleContext moduleContext) {
        JSONObject ret = new JSONObject();
        JSONObject err = new JSONObject();
        boolean status = false;// 发送状态
        ConnectedThread r;
        try {
            if (mConnectedThread == null) {
                err.put("msg", "device not connect");
            } else {
                String sendData = moduleContext.optString("sendData");
                boolean isHex = moduleContext.optBoolean("isHex");
                // Reading the field once means a concurrent disConnect that nulls it cannot switch
                // the thread written to mid-call.
                r = mConnectedThread;
                byte[] bytes;
                if(isHex){
                    bytes = SPPUtil.hexStringToBytes(sendData);
                }else{
                    bytes = sendData.getBytes();
                }

                try {
                    r.write(bytes);
                    status = true;
                } catch (IOException e) {
                    disConnect();
                    err.put("msg", e.getLocalizedMessage());
                }

            }
            ret.put("status",status);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if(status){
            moduleContext.success(ret, true);
        }else{
            moduleContext.error(ret, err, true);
        }


    }

    /**
     * Registers this callback for streamed reads; a later call replaces both the earlier callback
     * and its isHex choice.
     */
    public void jsmethod_receive(UZModuleContext moduleContext) {
        JSONObject ret = new JSONObject();
        JSONObject err = new JSONObject();

        if(mConnectedThread != null){
            mConnectedThread.setModuleContext(moduleContext);
        }else{
            try {
                ret.put("status",false);
                err.put("msg", "device not connect");
                moduleContext.error(ret, err, true);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Owns the connected socket. run checks the input stream, sleeping 200 ms when it is empty,
     * and pushes each chunk to the registered JS callback; write is called from the JS side.
     */
    private class ConnectedThread extends Thread {
        private final BluetoothSocket mmSocket;
        private final InputStream mmInStream;
        private final OutputStream mmOutStream;
        /**
         * volatile because receive sets it on the caller's thread while run reads it in the loop.
         */
        private volatile UZModuleContext moduleContext;
        private volatile boolean isHex;
        /**
         * One object reused for every message, so status and data are overwritten each time.
         */
        private JSONObject ret = new JSONObject();
        public ConnectedThread(BluetoothSocket socket) {
            mmSocket = socket;
            InputStream tmpIn = null;
            OutputStream tmpOut = null;
            try {
                tmpIn = socket.getInputStream();
                tmpOut = socket.getOutputStream();
            } catch (IOException e) {
            }
            mmInStream = tmpIn;
            mmOutStream = tmpOut;
        }

        @Override
        public void run() {
            byte[] buffer = new byte[1024];
            int bytes;
            while (true) {
                try {
                    // Bytes are read only once a callback is registered; until then they stay in
                    // the stream.
                    if(mmInStream.available() > 0){
                        if(moduleContext != null){
                            // At most 1024 bytes per read, so a longer message arrives as several
                            // callbacks.
                            bytes = mmInStream.read(buffer);
                            String re = null;
                            if(isHex){
                                // The count is passed so only the bytes just read are converted,
                                // not stale buffer contents.
                                re = SPPUtil.bytesToHexString(buffer,bytes);
                            }else{
                                re = new String(buffer, 0, bytes);
                            }

                            try {
                                ret.put("status",true);
                                ret.put("data",re);
                                moduleContext.success(ret, false);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }else{
                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                            break;
                        }
                    }

                } catch (IOException e) {
                    // Closing the socket, as cancel does, makes available or read throw here,
                    // which ends the loop.
                    LogUtils.d("receive",e.getLocalizedMessage());
                    LogUtils.e(TAG, e.getLocalizedMessage());
                    break;
                }
            }
            try {
                if(mmSocket != null){
                    mmSocket.close();
                }
            } catch (IOException e) {
            }
            // Marks the state disconnected, unless a newer connection has replaced this one, and
            // ends the JS receive callback.
            if (mConnectedThread == this) {
                setState(0);
            }
            if(moduleContext != null){
                moduleContext.interrupt();
            }
        }
        public void setModuleContext(UZModuleContext moduleContext){
            this.moduleContext = moduleContext;
            isHex = moduleContext.optBoolean("isHex");
        }
        public void write(byte[] buffer) throws IOException {
            mmOutStream.write(buffer);
        }

        public void cancel() {
            try {
                mmSocket.close();
            } catch (IOException e) {
            }
        }

    }

    /**
     * Called by ConnectThread after a successful connect. It cancels leftover threads, starts
     * ConnectedThread on the socket and sets state 3.
     */
    public synchronized void connected(BluetoothSocket socket, BluetoothDevice device) {
        if (mConnectThread != null) {
            mConnectThread.cancel();
            mConnectThread = null;
        }
        if (mConnectedThread != null) {
            mConnectedThread.cancel();
            mConnectedThread = null;
        }
        //启动管理连接和传输的线程
        mConnectedThread = new ConnectedThread(socket);
        mConnectedThread.start();


        setState(3);
    }

    /**
     * static synchronized locks the class object, not the instance lock that connect and connected
     * hold.
     */
    private static synchronized void setState(int state) {
        LogUtils.d(TAG, "setState() " + mState + " -> " + state);
        mState = state;
    }

    // 广播接收器,用来接收蓝牙设备搜索结果
    class DiscoveryReceiver extends BroadcastReceiver {
        /**
         * Set by jsmethod_scan only after discovery starts; until then every broadcast is dropped.
         */
        private UZModuleContext moduleContext;

        public void setModuleContext(UZModuleContext moduleContext){
            this.moduleContext = moduleContext;
        }
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean status = false;
            if(moduleContext == null){
                return;
            }
            JSONObject ret = new JSONObject();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // 当搜索发现新设备时
                BluetoothDevice device = intent
                        .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // put keeps one entry per address, replacing the earlier device object if the same
                // device is found again.
                discoveryDevices.put(device.getAddress(), device);
                try {
                    ret.put("status","FOUND");

                    JSONObject jobj = new JSONObject();
                    jobj.put("name", device.getName());
                    jobj.put("address", device.getAddress());
                    jobj.put("bondState", device.getBondState());
                    ret.put("device",jobj.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED
                    .equals(action)) {
                // 当搜索完成时
                try {
                    // This is the only branch that sets status true.
                    ret.put("status","DISCOVERY_FINISHED");
                    int size = discoveryDevices.size();
                    // 设置搜索完成状态
                    ret.put("devicesNum",size);
                    JSONArray devices = new JSONArray();
                    // 将发现的设备添加到参数中
                    for (String key : discoveryDevices.keySet()) {
                        BluetoothDevice d = discoveryDevices.get(key);
                        JSONObject jobj = new JSONObject();
                        jobj.put("name", d.getName());
                        jobj.put("address", d.getAddress());
                        jobj.put("bondState", d.getBondState());
                        devices.put(jobj.toString());
                    }
                    ret.put("devices",devices);
                    status = true;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                // 当搜索开始时
                try {
                    ret.put("status", "DISCOVERY_STARTED");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
            // Since status is true only for DISCOVERY_FINISHED, the scan callback stays open for
            // the started and found events and is closed by the final list.
            moduleContext.success(ret, status);
        }
    }

    /**
     * Registered for three ACL actions but acts only on ACL_DISCONNECTED; connected and
     * disconnect-requested events pass through unused.
     */
    private BroadcastReceiver connectReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                // Only the serial link's own device going down ends it.
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                ConnectedThread r = mConnectedThread;
                // With no live link the check passes, so any device's disconnect sets state 0.
                if (r != null && !device.equals(r.mmSocket.getRemoteDevice())) {
                    return;
                }
                LogUtils.d(TAG, "断开连接");
                // Only mState is reset here; no thread is cancelled.
                setState(0);
            }
        }
    };
}
