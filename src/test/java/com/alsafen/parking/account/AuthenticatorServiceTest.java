/*
 * Checks that the authenticator intent, limited to the app's own package, resolves to
 * AuthenticatorService, and that binding it through Host gives a binder whose interface descriptor
 * is the account authenticator's.
 */
package com.alsafen.parking.account;

import static org.junit.Assert.assertEquals;

import android.accounts.AccountManager;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.IBinder;

import com.alsafen.parking.App;
import com.alsafen.parking.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AuthenticatorServiceTest {

    @Test
    public void bindingGivesTheAuthenticatorsBinder() throws Exception {
        // setPackage keeps resolution to this app, so the check can't match another package's
        // authenticator.
        Intent intent = new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT).setPackage(App.self.getPackageName());
        ResolveInfo info = App.self.getPackageManager().resolveService(intent, 0);
        assertEquals(AuthenticatorService.class.getName(), info.serviceInfo.name);

        IBinder binder = new Host().bind(intent);

        assertEquals("android.accounts.IAccountAuthenticator", binder.getInterfaceDescriptor());
    }
}
