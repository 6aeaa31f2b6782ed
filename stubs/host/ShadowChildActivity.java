/*
 * Stand-in for the host's Activity.finish(): Robolectric only marks an activity finished, where a
 * device hands a child's finish() to its parent (an ActivityGroup) through finishFromChild.
 */
package host;

import android.app.Activity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

@Implements(Activity.class)
public class ShadowChildActivity extends ShadowActivity {

	@RealObject
	private Activity child;

	@Override
	@Implementation
	protected void finish() {
		if (getParent() != null) {
			getParent().finishFromChild(child);
		} else {
			super.finish();
		}
	}
}
