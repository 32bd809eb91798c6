package de.ralberex.smspark.host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;

/* Host setup: lets the real TabHost and LocalActivityManager run under Robolectric (shared/BUILD-NOTES.md). */
@Implements(TabHost.TabSpec.class)
public class ShadowTabSpecRunning {
}
