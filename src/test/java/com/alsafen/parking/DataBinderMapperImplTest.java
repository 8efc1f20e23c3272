/*
 * Checks that the app's data-binding mapper pulls in exactly one dependency, the base-adapters
 * mapper, and that the merged runtime from DeviceStart.bindingRuntime() answers a layout it does
 * not know with null or 0, while BR id 0 still maps to "_all".
 */
package com.alsafen.parking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.MergedDataBinderMapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DataBinderMapperImplTest {

    @Test
    public void answersTheDataBindingRuntime() {
        List<DataBinderMapper> deps = new DataBinderMapperImpl().collectDependencies();
        assertEquals(1, deps.size());
        assertTrue(deps.get(0) instanceof androidx.databinding.library.baseAdapters.DataBinderMapperImpl);

        MergedDataBinderMapper runtime = DeviceStart.bindingRuntime();
        View view = new View(App.self);
        // The tag names a layout that no mapper knows, so both the single-view lookup and the
        // view-array lookup must fall through to null.
        view.setTag("layout/none_0");
        assertNull(runtime.getDataBinder(null, view, 0x7f0b0001));
        assertNull(runtime.getDataBinder(null, new View[]{view}, 0x7f0b0001));
        assertEquals(0, runtime.getLayoutId("layout/none_0"));
        assertEquals("_all", runtime.convertBrIdToString(0));
    }
}
