/*
 * Stand-in for the host's LocalActivityManager, whose startActivity throws inside Robolectric on
 * SDK 35: it runs the children of an ActivityGroup as a device does, one resumed at a time. As
 * Robolectric's Activity.finish() only marks an activity finished, finishChildren() hands a
 * finished child to its group, as finish() does on a device.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.view.Window;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;

@Implements(LocalActivityManager.class)
public class ShadowLocalActivityManager {

	private static final Set<ShadowLocalActivityManager> managers = new LinkedHashSet<>();

	@RealObject
	private LocalActivityManager realManager;
	private final Map<String, ActivityController<? extends Activity>> children = new LinkedHashMap<>();
	private ActivityController<? extends Activity> resumed;
	private boolean groupResumed = false;

	@Implementation
	protected Window startActivity(String id, Intent intent) throws ClassNotFoundException {
		managers.add(this);
		// An id already started keeps its first activity whatever the intent; LocalActivityManager
		// destroys and recreates it when the new intent does not equal the old one.
		ActivityController<? extends Activity> child = children.get(id);
		if (groupResumed && resumed != null && resumed != child) {
			resumed.pause();
		}
		if (child == null) {
			Activity parent = ReflectionHelpers.getField(realManager, "mParent");
			child = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
					.asSubclass(Activity.class), intent);
			shadowOf(child.get()).setParent(parent);
			children.put(id, child);
			child.create().start().postCreate(null);
			if (groupResumed) {
				child.resume();
			}
		} else if (groupResumed && resumed != child) {
			child.resume();
		}
		resumed = child;
		return child.get().getWindow();
	}

	@Implementation
	protected Window destroyActivity(String id, boolean finish) {
		ActivityController<? extends Activity> child = children.remove(id);
		if (child == null) {
			return null;
		}
		if (child == resumed) {
			if (groupResumed) {
				child.pause();
			}
			resumed = null;
		}
		child.stop().destroy();
		return child.get().getWindow();
	}

	@Implementation
	protected Activity getActivity(String id) {
		return children.containsKey(id) ? children.get(id).get() : null;
	}

	@Implementation
	protected Activity getCurrentActivity() {
		return resumed == null ? null : resumed.get();
	}

	@Implementation
	protected void dispatchResume() {
		groupResumed = true;
		if (resumed != null) {
			resumed.resume();
		}
	}

	@Implementation
	protected void dispatchPause(boolean finishing) {
		groupResumed = false;
		if (resumed != null) {
			resumed.pause();
		}
	}

	@Implementation
	protected void dispatchDestroy(boolean finishing) {
		for (String id : children.keySet().toArray(new String[0])) {
			destroyActivity(id, finishing);
		}
	}

	public static void finishChildren() {
		for (ShadowLocalActivityManager manager : new ArrayList<>(managers)) {
			for (ActivityController<? extends Activity> child : new ArrayList<>(manager.children.values())) {
				if (child.get().isFinishing()) {
					child.get().getParent().finishFromChild(child.get());
				}
			}
		}
	}

	@Resetter
	public static void reset() {
		managers.clear();
	}
}
