/*
 * Host-side USB transport for a HID device: it picks an interface with IN and OUT endpoints, opens
 * and claims it, reads packets on a dedicated thread and writes with bulk transfers. connect()
 * drives the lifecycle: permission check or request, openPort, set the VariableData flags, start
 * ReadRunnable, fire onConnectionEstablished, then block on this object's monitor. It stays
 * blocked until USBReceiver clears isHostMode and notifies on detach, and only then stops the
 * reader and closes the connection. Received frames reach callback.onDataReceived through a
 * single-thread executor. Sends are serialized on the UsbEngine.class lock.
 */
package com.pelriren.geekgamer.utils;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.os.SystemClock;

import com.pelriren.geekgamer.utils.UsbConnectionHandler.ConnectionCallback;

import core.data.common.HexUtil;
import app.config.data.VariableData;
import app.common.log.Logger;

import java.nio.ByteBuffer;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 该类通过USB读写数据
 */
public class UsbEngine {

    public final String tag = "UsbEngine";
    public Context context;
    public ConnectionCallback callback;
    public UsbManager usbManager;       // USB管理器
    public UsbDeviceConnection connection;  // USB 连接
    public UsbInterface usbInterface;   // 接口
    public UsbEndpoint inEndpoint = null, outEndpoint = null;   // 端点
    public Thread readThread;           // 读线程
    public UsbDevice device;            // 当前设备

    /**
     * Handing callbacks to one worker thread keeps them in receive order and keeps a slow handler
     * from stalling USB reads.
     */
    ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Created lazily by receiveMessage and reused across reads. It is reset to null when
     * initialize fails and when the read loop exits, so the next connection gets one bound to its
     * own connection.
     */
    public UsbRequest request;


    public UsbEngine(Context context, ConnectionCallback callback) {
        this.context = context;
        this.callback = callback;
        this.usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);

        // PermissionManager gets the context here, before connect or openPort query or request
        // permissions.
        PermissionManager.getInstance().init(this.context);
    }

    /**
     * Scans interfaces from the highest index down and keeps the first HID interface with subclass
     * 0 and protocol 0 that has both an IN and an OUT endpoint. If an interface has several
     * endpoints in one direction, the last one listed wins.
     */
    private boolean openPort(final UsbManager usbManager, final UsbDevice usbDevice) {
        for (int i = usbDevice.getInterfaceCount() - 1; i >= 0; i--) {
            UsbInterface anInterface = usbDevice.getInterface(i);   // 获取设备接口
            Logger.debug(tag, "openPort: " + i + ", class = " + anInterface.getInterfaceClass() + ", protocol = " + anInterface.getInterfaceProtocol() + ", subClass = " + anInterface.getInterfaceSubclass() + ", getName = " + anInterface.getName() + ", describeContents = " + anInterface.describeContents() + ", getAlternateSetting = " + anInterface.getAlternateSetting() );
            if (anInterface.getInterfaceClass() == UsbConstants.USB_CLASS_HID && anInterface.getInterfaceSubclass() == 0 && anInterface.getInterfaceProtocol() == 0) {
                // Reset for each candidate, so endpoints from a rejected interface never carry
                // over to the next one.
                inEndpoint = null;
                outEndpoint = null;
                for (int j = 0; j < anInterface.getEndpointCount(); j++) {
                    UsbEndpoint usbEndpoint = anInterface.getEndpoint(j);   // 获取接口的端点
                    Logger.debug(tag, "openPort: " + j + ", " + usbEndpoint.toString());
                    if (usbEndpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                        inEndpoint = usbEndpoint;
                        Logger.debug(tag, "openPort: usbEndpointIn exist");
                    } else if (usbEndpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                        outEndpoint = usbEndpoint;
                        Logger.debug(tag, "openPort: usbEndpointOut exist");
                    }
                }

                if(inEndpoint != null && outEndpoint!= null) {
                    this.usbInterface = anInterface;
                    Logger.debug(tag, "openPort: get interface and in/out endpoint success.");
                    break;
                }
            }
        }

        if(usbInterface == null || (inEndpoint== null && outEndpoint == null)){
            Logger.debug(tag, "openPort: get interface or in/out endpoint failed !!!");
            return false;
        }

        /* 确认是否有权限，有权限后才可以 通过usbManager 连接该设备 */
        if(PermissionManager.getInstance().hasPermission(usbManager, usbDevice)) {
           connection = usbManager.openDevice(usbDevice);   // 用usbManager 连接该设备，得到 USB连接
            if(connection == null){
                Logger.error(tag, "openPort: openDevice failed !!!");
                return false;
            }
            // Passing true as the force flag lets Android detach a kernel driver already bound to
            // the interface.
            if (!connection.claimInterface(usbInterface, true)) {   // 尝试拿到 接口
                connection.close();
                Logger.error(tag, "openPort: claimInterface failed !!!");
                return false;
            }
        } else {
            Logger.error(tag, "openPort: no permission !!!");
        }

        return true;
    }


    /**
     * 从输入端点异步接收一包数据，拷贝到 data 中。
     *
     * @param data 接收数据的缓冲区
     * @return 成功返回 0，失败返回 -1
     */
    public int receiveMessage(byte[] data) {
        int outMaxSize = outEndpoint.getMaxPacketSize();   //返回此端点可以接受或发送的数据包的最大大小
        int inMaxSize = inEndpoint.getMaxPacketSize();      // 输入端点的最大包大小
        Logger.debug(tag, "AsyncReceiveMessage: outMax = " + outMaxSize);
        Logger.debug(tag, "AsyncReceiveMessage: inMax = " + inMaxSize);

        // One counter serves both retry loops. Initialize gives up after its 7th failure. Queue
        // gives up once the shared count passes 10, so after 3 initialize failures queue gets only
        // 8 tries.
        int requestTimes = 0;
        // Sized to the IN endpoint's max packet and zero-filled on each call, so the read never
        // spills past one packet.
        final ByteBuffer bb = ByteBuffer.allocate(inMaxSize);

        if(request == null) {
            request = new UsbRequest();     // USB 请求
            /* 初始化请求，将生成的USBRequest对象与端点相关联 */
            while (!request.initialize(connection, inEndpoint)) {
                requestTimes++;
                if (requestTimes > 6) {
                    Logger.debug(tag, "AsyncReceiveMessage: usbRequest.initialize timeout !!!");
                    request = null;
                    return -1;
                }
                SystemClock.sleep(20);
            }
        }

        /* 将请求放入USB请求队列，因此可以异步执行 */
        while (!request.queue(bb, inMaxSize)) {
            requestTimes++;
            if (requestTimes > 10) {
                Logger.debug(tag, "AsyncReceiveMessage: usbRequest.queue timeout !!!");
                return -1;
            }
            SystemClock.sleep(20);
        }

        // 接收数据
        Logger.debug(tag, "AsyncReceiveMessage: now to usbConnection.requestWait." );
        // Blocks until a queued request on this connection completes. The returned request is
        // ignored, so the copy below assumes it is this one.
        connection.requestWait();
        Logger.debug(tag, "AsyncReceiveMessage: After requestWait." );
        // Copies min(data.length, inMaxSize) bytes whatever the actual transfer length. If
        // inMaxSize is smaller than data, the tail of data keeps bytes from the previous read.
        System.arraycopy(bb.array(), 0, data, 0, Math.min(data.length, bb.array().length));

        return 0;
    }

    /**
     * 连接驱动程序
     */
    public void connect(UsbDevice usbDevice){
        Logger.debug(tag, "connect: Enter.");

        if(usbDevice == null){
            Logger.debug(tag, "connect: device is null !!!");
            Logger.debug(tag, "connect: Exit.");
            return;
        }

        // The permission request is asynchronous and this call returns at once. If the user grants
        // it, USBReceiver calls connectDevice, which re-enters here.
        if (!PermissionManager.getInstance().hasPermission(usbManager, usbDevice)) {  // 没有权限则请求权限
            PermissionManager.getInstance().requestPermission(usbManager, usbDevice, context);
            Logger.debug(tag, "connect: No permission, now to request. productId =  " + usbDevice.getProductId());
        }else if(VariableData.isHostMode){  // 有权限，但已处于主机模式
            Logger.error(tag, "connect: !!! VariableData.isHostMode = " + VariableData.isHostMode);
        }else{  // 有权限，尝试打开端口
            boolean res = openPort(usbManager, usbDevice);
            Logger.debug(tag, "connect: openPort-> " + res);
            if(res) {  // 打开端口成功
                // Set before starting the reader, because ReadRunnable only loops while isHostMode
                // is true.
                VariableData.isHostMode = true;
                VariableData.isUsbConnected = true;
                device = usbDevice;
                ReadRunnable readRunnable = new ReadRunnable();
                readThread = new Thread(readRunnable);  // 异步读取
                readThread.start();
                Logger.debug(tag, "connect: RWThread started.");

                // 必须确保RWThread是alive的
                while (!readThread.isAlive()) {
                    SystemClock.sleep(5);
                }

                // Gives the reader a short head start before the callback, which may start sending
                // right away.
                SystemClock.sleep(10);
                Logger.debug(tag, "connect: RWThread isAlive, now to callback.onConnectionEstablished.");
                callback.onConnectionEstablished(null, usbDevice);

                Logger.debug(tag, "connect: execute write.");

                // This thread stays parked here for the whole connection, on the same monitor
                // USBReceiver notifies on detach.
                synchronized (UsbEngine.this) {
                    try {
                        // A detach that came first has already cleared isHostMode and notified.
                        if (VariableData.isHostMode) UsbEngine.this.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // isHostMode is already false after a detach, which also ends the loop. running is
                // cleared too, then the interface is released and the connection closed.
                readRunnable.running = false;
                connection.releaseInterface(usbInterface);
                connection.close();

            }else{
                Logger.debug(tag, "connect: openPort failed !!!");
            }
        }
        Logger.debug(tag, "connect: Exit.");
    }

    /**
     * 未暂停时连接设备
     */
    public void tryConnect(UsbDevice usbDevice) {
        // While paused the device is dropped and nothing queues it. Only a later broadcast brings
        // it back here.
        if (VariableData.isPaused){
        } else {
            connect(usbDevice);
        }
    }

    /**
     * 获取设备列表
     */
    public Vector<UsbDevice> getDevices() {
        return PermissionManager.getInstance().getDeviceList(usbManager);
    }

    /**
     * Reader loop: pulls packets through receiveMessage, cuts each to the length in its header and
     * queues a copy for dispatch.
     */
    class ReadRunnable implements Runnable{
        public volatile boolean running = true;

        private void dispatch(byte[] data){
            callback.onDataReceived(data);
        }

        @Override
        public void run() {
            // While busy wait
            while (VariableData.isPaused){
                SystemClock.sleep(100);
            }

            // Reused for every read, so each frame is copied to its own array before it goes to
            // the executor. Queued tasks never see later overwrites.
            byte[] buffer = new byte[64];
            while (running && VariableData.isHostMode){
                Logger.debug(tag,"AsyncReceiveMessage 遍历执行中");
                int status;
                status = receiveMessage(buffer);
                Logger.debug(tag,"AsyncReceiveMessage status = " + status);
                if(status==-1){
                    Logger.error(tag,"AsyncReceiveMessage 接收数据出现异常");
                    // Retries immediately, and the loop condition re-checks running and
                    // isHostMode.
                    continue;
                }
                // Byte 1 holds the frame length counted from byte 0. For example, buffer[1] = 10
                // copies bytes 0 to 9. Java bytes are signed, so 0x80 to 0xFF read as negative and
                // are dropped, like any length above 64. A length of 0 dispatches an empty array.
                int messageLength = buffer[1];
                if (messageLength < 0 || messageLength > buffer.length) {
                    Logger.error(tag, "AsyncReceiveMessage 数据长度异常: " + messageLength);
                    continue;
                }
                byte[] newBuffer = new byte[messageLength];
                System.arraycopy(buffer, 0, newBuffer, 0, newBuffer.length);
                Logger.debug(tag, "AsyncReceiveMessage" + "接收的数组 转化后为 " + HexUtil.toHexString(newBuffer));
                executor.execute(()->this.dispatch(newBuffer));
            }
            // Cleared so the next connection builds a request bound to its own connection.
            request = null;
            Logger.error(tag, "UsbRunnable: Exit.");
        }
    }

    /*
        发送多包
     */
    public int sendMultiPackage(byte[][] packages){
        // UsbEngine.class is one lock for all instances, so packets from concurrent sendPackage or
        // sendMultiPackage calls never interleave.
        synchronized (UsbEngine.class) {
            int bytesWritten = 0;
            for (byte[] aPackage : packages) {
                Logger.debug(tag, "sendMultiPackage: " + HexUtil.toHexString(aPackage));
                // 写 端点，数量和超时时间
                bytesWritten = connection.bulkTransfer(outEndpoint, aPackage, aPackage.length, 500);
                // 失败退出并返回写入数量
                if (bytesWritten != aPackage.length) {
                    break;
                }
                SystemClock.sleep(20);
            }
            // Returns the last bulkTransfer result, not a total. Three 64-byte packets all sent
            // returns 64, while a failure on the second returns that packet's result. An empty
            // array returns 0.
            return bytesWritten;
        }
    }

    /*
        发送单包
     */
    public int sendPackage(byte[] aPackage){
        int bytesWritten;
        Logger.debug(tag, "sendPackage " + HexUtil.toHexString(aPackage));
        synchronized (UsbEngine.class) {
            // 写 端点
            bytesWritten = connection.bulkTransfer(outEndpoint, aPackage, aPackage.length, 500);
            // Sleeping inside the lock spaces any two sends at least 20 ms apart. The result is
            // bulkTransfer's byte count, which is negative on failure.
            SystemClock.sleep(20);
            return bytesWritten;
        }
    }
}
