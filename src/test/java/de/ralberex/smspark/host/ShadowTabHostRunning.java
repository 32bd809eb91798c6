package de.ralberex.smspark.host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/* Host setup: lets the real TabHost and LocalActivityManager run under Robolectric (shared/BUILD-NOTES.md). */
@Implements(TabHost.class)
public class ShadowTabHostRunning extends ShadowViewGroup {
}
