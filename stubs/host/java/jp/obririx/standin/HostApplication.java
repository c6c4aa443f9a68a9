/*
 * Stand-in for the device the app is installed on: the application object that Robolectric makes,
 * on a device where Google Play's billing service (BillingService here) answers the app's bind.
 */
package jp.obririx.standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;

import jp.obririx.android.common.iab.util.IabHelper;

public class HostApplication extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
		installBillingService(new BillingService());
	}

	/** Makes the billing bind of the app reach this service. */
	public void installBillingService(IBinder service) {
		Intent bind = new Intent(IabHelper.BIND_ACTION).setPackage(IabHelper.BIND_PACKAGE);
		shadowOf(this).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName(IabHelper.BIND_PACKAGE, "BillingService"), service);
	}
}
