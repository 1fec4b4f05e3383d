package com.pelriren.geekgamer.utils;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.pelriren.geekgamer.application.GeekGamer;
import com.pelriren.geekgamer.bean.OTAListBean;
import com.pelriren.geekgamer.internal_measurement.R;
import com.pelriren.geekgamer.service.BlueToothManagerService;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import app.common.log.Logger;
import app.config.data.VariableData;
import app.evmelix.floatview.MessageToast;

/**
 * Flashes firmware to the connected accessory: downloads the file of a firmware list entry and
 * hands it to the device service. One update runs at a time; the outcome is shown as a toast.
 */
public class OtaUpdateUtil {
    private static final String TAG = "OtaUpdateUtil";

    private final Context context;
    private final AtomicBoolean updating = new AtomicBoolean(false);
    private volatile boolean released;

    public OtaUpdateUtil(Activity activity) {
        this.context = activity.getApplicationContext();
    }

    /**
     * Logs the connected device's firmware against the newest release. Does nothing without a
     * connected device.
     */
    public void checkOldMcu() {
        if (GeekGamer.getBlueToothManagerService() == null || TextUtils.isEmpty(VariableData.modelName)) {
            Logger.info(TAG, "checkOldMcu: no device");
            return;
        }
        OTAListBean latest = AsyncHelper.otaListBean;
        String newest = latest != null && !latest.version_list.isEmpty() ? latest.version_list.get(0) : "";
        Logger.info(TAG, "checkOldMcu: " + VariableData.modelName + " runs " + VariableData.firmwareVersion
                + ", newest " + newest
                + (!newest.isEmpty() && !newest.equals(VariableData.firmwareVersion) ? " (update available)" : ""));
    }

    /**
     * Downloads bean.url and sends it to the device. Blocks until the device service is done, so
     * call it on a worker thread. Returns whether the firmware was sent.
     */
    public boolean startOta(OTAListBean.OtaBean bean) {
        if (released || bean == null) {
            return false;
        }
        if (TextUtils.isEmpty(bean.url)) {
            Logger.warn(TAG, "startOta: no firmware file in " + bean);
            toast(R.string.ota_download_failed);
            return false;
        }
        if (!updating.compareAndSet(false, true)) {
            toast(R.string.ota_busy);
            return false;
        }
        try {
            BlueToothManagerService svc = GeekGamer.getBlueToothManagerService();
            if (svc == null) {
                toast(R.string.ota_no_device);
                return false;
            }
            Logger.info(TAG, "startOta: " + bean);
            toast(R.string.ota_updating);
            byte[] firmware;
            try {
                firmware = AsyncHelper.download(bean.url);
            } catch (IOException e) {
                Logger.warn(TAG, "startOta: download failed, " + e);
                toast(R.string.ota_download_failed);
                return false;
            }
            boolean ok = svc.sendFirmware(firmware);
            Logger.info(TAG, "startOta: " + firmware.length + " bytes sent, ok = " + ok);
            toast(ok ? R.string.ota_success : R.string.ota_failed);
            return ok;
        } finally {
            updating.set(false);
        }
    }

    /** Called when the device reports its firmware again. */
    public void refresh() {
        checkOldMcu();
    }

    /** The screen is going away: no new update starts and no more toasts are shown. */
    public void release() {
        released = true;
    }

    private void toast(int resId) {
        if (!released) {
            MessageToast.makeText(context, resId, Toast.LENGTH_LONG).show();
        }
    }
}
