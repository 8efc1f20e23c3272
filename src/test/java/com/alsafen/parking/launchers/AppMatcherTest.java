package com.alsafen.parking.launchers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.alsafen.parking.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppMatcherTest {

    private final PackageManager pm = App.self.getPackageManager();

    private void installLauncher(String pkg, String label) {
        ActivityInfo ai = new ActivityInfo();
        ai.packageName = pkg;
        ai.name = pkg + ".Main";
        ai.nonLocalizedLabel = label;
        ai.applicationInfo = new ApplicationInfo();
        ai.applicationInfo.packageName = pkg;
        shadowOf(pm).addOrUpdateActivity(ai);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(pm).addIntentFilterForActivity(new ComponentName(pkg, ai.name), filter);
    }

    private AppMatcher match(String text, String exclude) {
        AppMatcher matcher = new AppMatcher(text, exclude);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        for (ResolveInfo info : pm.queryIntentActivities(launcher, 0))
            matcher.walk(new AppCacheEntry(info, pm));
        return matcher;
    }

    @Test
    public void spokenNameFindsItsLauncherApp() {
        installLauncher("com.spotify.music", "Spotify");
        installLauncher("com.waze", "Waze");
        installLauncher("com.google.android.apps.maps", "Maps");
        installLauncher(App.self.getPackageName(), "Alsafen Parking");

        AppMatcher waze = match("Waze", "open");
        assertTrue(waze.isFound());
        assertEquals("com.waze", waze.getFoundEntry().getPkName());
        assertEquals("com.google.android.apps.maps", match("maps", "open").getFoundEntry().getPkName());

        assertFalse("the app itself", match("Alsafen Parking", "open").isFound());
        assertFalse("excluded package word", match("spotify", "music").isFound());
        assertFalse("no such app", match("calculator", "open").isFound());
    }
}
