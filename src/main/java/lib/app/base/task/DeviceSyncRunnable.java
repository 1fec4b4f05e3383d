package lib.app.base.task;

import com.pelriren.geekgamer.activity.HomeActivity;
import com.pelriren.geekgamer.application.GeekGamer;
import com.pelriren.geekgamer.service.BlueToothManagerService;
import com.pelriren.geekgamer.service.FloatViewManagerService;

import java.util.List;

import app.config.data.ConfigEntry;
import app.config.data.VariableData;

/**
 * Reads the accessory's key configuration once a link is up (Home starts it after each report):
 * the stance entries (M 25/26/27) go to VariableData, all of them to the overlay, and the
 * screens hear the firmware broadcast again, which closes Home's reading dialog. When the
 * accessory does not answer, Home's 18 s timeout reports the failure.
 */
public class DeviceSyncRunnable implements Runnable {
    public DeviceSyncRunnable(HomeActivity activity) {
    }

    /** One read at a time: a sync started while another reads waits for it, then finds its result. */
    @Override
    public void run() {
        synchronized (DeviceSyncRunnable.class) {
            BlueToothManagerService service = GeekGamer.getBlueToothManagerService();
            if (service == null || VariableData.currentConfig != null) return;
            List<ConfigEntry> entries = service.readConfig();
            if (entries == null) return;
            for (ConfigEntry e : entries) VariableData.keepStanceEntry(e);
            VariableData.currentConfig = entries;
            FloatViewManagerService floatService = GeekGamer.getFloatViewService();
            if (floatService != null) floatService.loadKeys(entries);
            service.sendFirmwareState();
        }
    }
}
