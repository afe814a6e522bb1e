/*
 * Setup resets static state first and only then builds and hosts a PosService. A subclass test may
 * call host again with an overriding PosService, which replaces service, pos and context together.
 */
package cn.com.melvono.pos;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;

import hisense.pos.Ped;

/**
 * Each test boots afresh: a new SP chip, no singletons left from an earlier test, and the host's
 * part of DESIGN.md (PosService behind PosManager, "pos" answered through a ContextWrapper).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PosTestBase {
    protected Application app;
    protected PosService service;
    protected PosManager pos;
    protected Context context;

    @Before
    public void boot() throws Exception {
        setStatic(Ped.class, "mPed", null);
        setStatic(SpSecurManager.class, "mSpSecurManager", null);
        setStatic(SpUpdateBase.class, "mSpUpdateBase", null);
        setStatic(SpUpdateBase.class, "mCheckTK88UpdateFlag", false);
        // The new chip starts at its default versions. Closing the SP port also drops any bytes
        // still queued from the previous chip.
        PosDriver.chip = new SpChip();
        PosDriver.close(PosDriver.SP);
        // listFiles gives null while the update directory does not exist yet, and the loop
        // condition allows for that.
        File[] images = new File(SpUpdateBase.spFilesPath).listFiles();
        for (int i = 0; images != null && i < images.length; i++) {
            images[i].delete();
        }
        app = RuntimeEnvironment.getApplication();
        host(new PosService(app));
    }

    protected void host(PosService posService) {
        service = posService;
        pos = new PosManager(app, service);
        context = new ContextWrapper(app) {
            @Override
            public Object getSystemService(String name) {
                return "pos".equals(name) ? pos : super.getSystemService(name);
            }
        };
    }

    /**
     * The target is null because the fields are static. If a field is renamed, getDeclaredField
     * throws and every test fails in setup.
     */
    private static void setStatic(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }
}
