package d.d.a.e;

import com.pelriren.geekgamer.activity.HomeActivity;
import com.pelriren.geekgamer.application.GeekGamer;
import com.pelriren.geekgamer.internal_measurement.R;
import com.pelriren.geekgamer.service.BlueToothManagerService;
import com.pelriren.geekgamer.service.FloatViewManagerService;

import java.util.List;

import app.config.data.ConfigEntry;
import app.config.data.VariableData;

/**
 * Reads the accessory's key configuration after a report: the stance entries (M 25/26/27) go to
 * VariableData, all of them to the overlay.
 */
public class DeviceSyncRunnable implements Runnable {
    private final HomeActivity activity;

    public DeviceSyncRunnable(HomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        BlueToothManagerService service = GeekGamer.getBlueToothManagerService();
        if (service == null) return;
        List<ConfigEntry> entries = service.readConfig();
        if (entries == null) {
            activity.exception(R.string.data_read_failed);
            return;
        }
        for (ConfigEntry e : entries) {
            if (e.M == 0x19) VariableData.upEntry = e;
            else if (e.M == 0x1A) VariableData.crouchEntry = e;
            else if (e.M == 0x1B) VariableData.downEntry = e;
        }
        VariableData.currentConfig = entries;
        FloatViewManagerService floatService = GeekGamer.getFloatViewService();
        if (floatService != null) floatService.loadKeys(entries);
    }
}
