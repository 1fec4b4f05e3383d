/*
 * Runs one mDNS discovery for the given service type, queues each service found, resolves them one
 * by one and hands the first whose resolved host is an address of this phone to the listener.
 * start begins discovery and a one-minute timeout on the main looper; a local match or the timeout
 * calls stop, which cancels the timeout, drops the queue and stops discovery. running, resolving
 * and pending are shared between these callbacks and the timeout, so they are touched only under
 * this object's monitor.
 */
package com.geekgamer.adb;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Handler;
import android.os.Looper;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Enumeration;

import app.common.log.Logger;

/**
 * Finds the port of this phone's own wireless-debugging adb service by mDNS (Android 11+
 * advertises it as "_adb-tls-connect._tcp"). Services of other devices on the network are
 * skipped: only one whose address belongs to this phone is reported. Discovery stops after the
 * first report, or after a minute without one.
 */
public class AdbPortMdns {
    private static final String TAG = "AdbPortMdns";
    /**
     * 60 * 1000 ms is one minute; the countdown starts only after discoverServices returns without
     * throwing.
     */
    private static final long TIMEOUT_MS = 60 * 1000;

    public interface PortListener {
        /** host is the address the service was resolved to; connectPort is its port. */
        void onPortFound(String host, int connectPort);
    }

    private final NsdManager nsdManager;
    private final String serviceType;
    private final PortListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /** Found services waiting to be resolved; NsdManager resolves one at a time. */
    private final ArrayDeque<NsdServiceInfo> pending = new ArrayDeque<>();
    private boolean running;
    private boolean resolving;

    public AdbPortMdns(Context context, String serviceType, PortListener listener) {
        this.nsdManager = (NsdManager) context.getApplicationContext().getSystemService(Context.NSD_SERVICE);
        this.serviceType = serviceType;
        this.listener = listener;
    }

    /** Starts discovery and returns at once; a second call while it runs does nothing. */
    public synchronized void start() {
        // Without an NsdManager the search never starts and the listener is never called.
        if (running || nsdManager == null) {
            return;
        }
        running = true;
        try {
            nsdManager.discoverServices(serviceType, NsdManager.PROTOCOL_DNS_SD, discoveryListener);
        } catch (RuntimeException e) {
            Logger.warn(TAG, "start: discovery failed, " + e);
            running = false;
            return;
        }
        handler.postDelayed(this::stop, TIMEOUT_MS);
    }

    private synchronized void stop() {
        // Cleared before the running check, so a stop from a resolved match also cancels the
        // waiting timeout, and a timeout after a failed start finds running false and returns.
        handler.removeCallbacksAndMessages(null);
        if (!running) {
            return;
        }
        running = false;
        // Queued services are dropped, so resolveNext starts no new resolve once running is false.
        pending.clear();
        try {
            nsdManager.stopServiceDiscovery(discoveryListener);
        } catch (RuntimeException e) {
            Logger.warn(TAG, "stop: " + e);
        }
    }

    private final NsdManager.DiscoveryListener discoveryListener = new NsdManager.DiscoveryListener() {
        @Override
        public void onDiscoveryStarted(String type) {
            Logger.info(TAG, "onDiscoveryStarted: " + type);
        }

        @Override
        public void onServiceFound(NsdServiceInfo info) {
            Logger.info(TAG, "onServiceFound: " + info.getServiceName());
            // Checked under the lock so a service found after stop or after a failed start is
            // ignored instead of queued.
            synchronized (AdbPortMdns.this) {
                if (!running) {
                    return;
                }
                pending.add(info);
            }
            resolveNext();
        }

        @Override
        public void onServiceLost(NsdServiceInfo info) {
        }

        @Override
        public void onDiscoveryStopped(String type) {
            Logger.info(TAG, "onDiscoveryStopped: " + type);
        }

        @Override
        public void onStartDiscoveryFailed(String type, int errorCode) {
            Logger.warn(TAG, "onStartDiscoveryFailed: " + errorCode);
            synchronized (AdbPortMdns.this) {
                running = false;
            }
        }

        @Override
        public void onStopDiscoveryFailed(String type, int errorCode) {
            Logger.warn(TAG, "onStopDiscoveryFailed: " + errorCode);
        }
    };

    private final NsdManager.ResolveListener resolveListener = new NsdManager.ResolveListener() {
        @Override
        public void onResolveFailed(NsdServiceInfo info, int errorCode) {
            Logger.warn(TAG, "onResolveFailed: " + info.getServiceName() + ", " + errorCode);
            // A failed resolve frees the slot and moves on to the next queued service, so one bad
            // entry does not block the others.
            synchronized (AdbPortMdns.this) {
                resolving = false;
            }
            resolveNext();
        }

        @Override
        public void onServiceResolved(NsdServiceInfo info) {
            InetAddress host = info.getHost();
            int port = info.getPort();
            Logger.info(TAG, "onServiceResolved: " + info.getServiceName() + " at " + host + ":" + port);
            synchronized (AdbPortMdns.this) {
                resolving = false;
            }
            if (host == null || !isLocalAddress(host)) {
                resolveNext();
                return;
            }
            // stop comes first, so discovery is ended and the queue empty before the listener
            // acts; the listener runs outside the lock.
            stop();
            listener.onPortFound(host.getHostAddress(), port);
        }
    };

    private void resolveNext() {
        NsdServiceInfo next;
        synchronized (this) {
            if (!running || resolving || pending.isEmpty()) {
                return;
            }
            next = pending.poll();
            // Set while still locked, so two callbacks racing here cannot both start a resolve
            // with the single shared resolveListener.
            resolving = true;
        }
        try {
            nsdManager.resolveService(next, resolveListener);
        } catch (RuntimeException e) {
            Logger.warn(TAG, "resolveNext: resolve failed, " + e);
            synchronized (this) {
                resolving = false;
            }
        }
    }

    private static boolean isLocalAddress(InetAddress address) {
        if (address.isLoopbackAddress()) {
            return true;
        }
        try {
            Enumeration<NetworkInterface> nifs = NetworkInterface.getNetworkInterfaces();
            // No interfaces, or an error while listing them, counts as not local, so the service
            // is skipped.
            if (nifs == null) {
                return false;
            }
            for (NetworkInterface nif : Collections.list(nifs)) {
                for (InetAddress own : Collections.list(nif.getInetAddresses())) {
                    if (own.equals(address)) {
                        return true;
                    }
                }
            }
        } catch (SocketException e) {
            Logger.warn(TAG, "isLocalAddress: " + e);
        }
        return false;
    }
}
