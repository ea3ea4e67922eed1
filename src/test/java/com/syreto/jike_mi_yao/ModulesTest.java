/*
 * Checks two small modules through HostExample, NavigationBar.setColor and OneModule.json_sync, by
 * their returned objects and the window state.
 */
package com.syreto.jike_mi_yao;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;

import host.HostExample;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ModulesTest {
    private final HostExample host = new HostExample();

    @Test
    public void setColorTurnsTheNavigationBarBlack() throws Exception {
        host.open();
        // Set to white first, so a black bar afterwards can only come from setColor.
        host.activity.getWindow().setNavigationBarColor(Color.WHITE);
        assertEquals("{}", host.call("NavigationBar", "setColor", "{}").toString());
        assertEquals(Color.BLACK, host.activity.getWindow().getNavigationBarColor());
    }

    @Test
    public void oneModuleJsonSyncReturnsItsKey() throws Exception {
        host.open();
        assertEquals("{\"key\":\"YOUR_KEY_HERE\"}", host.call("OneModule", "json_sync", "{}").toString());
    }
}
