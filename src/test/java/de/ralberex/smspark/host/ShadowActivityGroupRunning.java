package de.ralberex.smspark.host;

import android.app.ActivityGroup;

import org.robolectric.annotation.Implements;

/* Host setup: lets the real TabHost and LocalActivityManager run under Robolectric (shared/BUILD-NOTES.md). */
@Implements(ActivityGroup.class)
public class ShadowActivityGroupRunning extends ShadowActivityWithParent {
}
