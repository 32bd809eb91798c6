package de.ralberex.smspark.host;

import android.app.TabActivity;

import org.robolectric.annotation.Implements;

/* Host setup: lets the real TabHost and LocalActivityManager run under Robolectric (shared/BUILD-NOTES.md). */
@Implements(TabActivity.class)
public class ShadowTabActivityRunning extends ShadowActivityWithParent {
}
