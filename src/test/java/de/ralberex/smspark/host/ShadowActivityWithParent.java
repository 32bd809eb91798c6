/*
 * Shadows Activity so that getParent first asks Robolectric's ShadowActivity and, when that gives
 * null, reads the real object's private mParent field.
 */
package de.ralberex.smspark.host;

import android.app.Activity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/* Host setup: lets the real TabHost and LocalActivityManager run under Robolectric (shared/BUILD-NOTES.md). */
@Implements(Activity.class)
public class ShadowActivityWithParent extends ShadowActivity {
	@RealObject
	protected Activity realActivity;

	@Implementation
	@Override
	public Activity getParent() {
		Activity parent = super.getParent();
		// If mParent is also null, null is returned, so a top-level activity still has no parent.
		return parent != null ? parent : (Activity) ReflectionHelpers.getField(realActivity, "mParent");
	}
}
