/*
 * Stand-in for the device's shared storage: Robolectric gives an app no OBB folder (getObbDir is
 * null); here it is <external storage>/Android/obb/<package>, as on a device.
 */
package jp.obririx.standin;

import android.content.Context;
import android.os.Environment;

import java.io.File;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowContextImpl;

@Implements(className = "android.app.ContextImpl")
public class ShadowObbContextImpl extends ShadowContextImpl {
	@RealObject private Context realContext;

	@Implementation
	protected File getObbDir() {
		File dir = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + realContext.getPackageName());
		dir.mkdirs();
		return dir;
	}
}
