package de.ralberex.smspark;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import de.ralberex.smspark.stubs.ParkService;

/*
 * Plays Android's part for the app under Robolectric, which only records startActivity,
 * startService and bindService: it launches TabLayout from the launcher intent, starts what the
 * app asks for, hands LadeService to those that bind it, and delivers location fixes.
 */
public class AppRun {

	private static ParkService parkService;

	public final PP_Singleton app = (PP_Singleton) RuntimeEnvironment.getApplication();
	public ActivityController<TabLayout> tabs;
	public LadeService ladeService;
	// what runs now and listens for locations: the tabs' activities, started activities, the service
	private final List<Context> running = new ArrayList<Context>();

	// the parking service stand-in, once for the JVM
	public static ParkService parkService() throws Exception {
		if (parkService == null) {
			parkService = ParkService.start(ParkService.PORT);
		}
		return parkService;
	}

	public static void stopParkService() {
		if (parkService != null) {
			parkService.stop();
			parkService = null;
		}
	}

	public static AppRun start() {
		AppRun run = new AppRun();
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(run.app, TabLayout.class);
		run.tabs = Robolectric.buildActivity(TabLayout.class, launcher).setup();
		run.next();
		return run;
	}

	static final String[] TAGS = { "parken", "einstellungen", "feedback" };

	public ParkenActivity parken() {
		return (ParkenActivity) tabs.get().getLocalActivityManager().getActivity(TAGS[0]);
	}

	// starts the activity that the app asked for last (LadeActivity with its LadeService as Android would)
	public Activity next() {
		Intent intent = shadowOf(app).getNextStartedActivity();
		if (intent == null || intent.getComponent() == null) {
			return null;
		}
		try {
			Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			tabs.pause();
			Activity activity = Robolectric.buildActivity(type, intent).setup().get();
			running.add(activity);
			Intent service = shadowOf(app).getNextStartedService();
			if (service != null && ladeService == null) {
				ladeService = Robolectric.buildService(LadeService.class, service).create().startCommand(0, 1).get();
				shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, LadeService.class),
						new ComponentName(app, LadeService.class), ladeService.onBind(service));
			}
			if (activity.isFinishing()) {
				back();
			}
			return activity;
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	// after a started activity finished: the tabs come to the front again
	public void back() {
		tabs.resume();
		idle();
	}

	// hands a result back to a tab's activity as Android does: through the TabActivity, by the tab's tag
	public void result(String tag, int requestCode, int resultCode, Intent data) throws Exception {
		Method dispatch = ActivityGroup.class.getDeclaredMethod("dispatchActivityResult", String.class,
				int.class, int.class, Intent.class, Class.forName("android.app.ComponentCaller"), String.class);
		dispatch.setAccessible(true);
		dispatch.invoke(tabs.get(), tag, requestCode, resultCode, data, null, "result");
		idle();
	}

	public void fix(double lat, double lon) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lon);
		location.setAccuracy(10);
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		running.add(ladeService);
		for (int i = 0; i < 3; i++) {
			running.add(tabs.get().getLocalActivityManager().getActivity(TAGS[i]));
		}
		// each context has a LocationManager of its own under the host: the fix goes to every one
		Set<LocationManager> managers = new LinkedHashSet<LocationManager>();
		for (Context context : running) {
			if (context != null && !(context instanceof Activity && ((Activity) context).isDestroyed())) {
				managers.add((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
			}
		}
		for (LocationManager manager : managers) {
			shadowOf(manager).simulateLocation(location);
		}
		idle();
	}

	public static void idle() {
		ShadowLooper.idleMainLooper();
	}

	// waits for work of the app's own threads that reports to the main looper
	public static void waitFor(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
			idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return;
			}
		}
		idle();
	}
}
