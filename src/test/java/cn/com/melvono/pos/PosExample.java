/*
 * Boots a service the way the host framework does: it constructs PosService, runs systemReady and
 * wraps the service in PosManager. It then asks whether the lock screen is needed and computes one
 * PIN block, logging both results; nothing is asserted.
 */
package cn.com.melvono.pos;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import hisense.pos.Ped;

/**
 * The example: the host's part, as the terminal's framework does it at boot. Started by the
 * README's command, not by the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class PosExample {
    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PosService service = new PosService(app);
        service.systemReady();
        PosManager pos = new PosManager(app, service);
        // Ped and SpSecurManager find the manager through getSystemService("pos"), so this wrapper
        // answers that name with pos and passes every other name on.
        Context context = new ContextWrapper(app) {
            @Override
            public Object getSystemService(String name) {
                return "pos".equals(name) ? pos : super.getSystemService(name);
            }
        };
        Log.d("PosExample", "lock screen needed: " + SpSecurManager.getInstance(context, pos).needInLockScreen());
        byte[] block = new byte[8];
        int ret = Ped.getInstance(context).PedPin((byte) 0, "6222020000000001".getBytes(), (byte) 4, (byte) 12,
                30, (byte) 1, (byte) 1, block, "1234");
        Log.d("PosExample", "PedPin: " + ret + ", error code " + Ped.getInstance(context).Ped_GetErrCode());
    }
}
