package com.lorbefen.android.host;

import android.app.Activity;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/** An activity hosted in a tab answers getParent() with its real parent, the TabActivity. */
@Implements(Activity.class)
public class ParentAwareActivity extends ShadowActivity {

	@Override
	protected Activity getParent() {
		Activity parent = ReflectionHelpers.getField(realActivity, "mParent");
		return (parent != null) ? parent : super.getParent();
	}
}
