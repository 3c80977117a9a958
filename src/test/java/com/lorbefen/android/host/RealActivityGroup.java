/*
 * Gives ActivityGroup the ParentAwareActivity shadow, so tab children find parents.
 */
package com.lorbefen.android.host;

import android.app.ActivityGroup;

import org.robolectric.annotation.Implements;

@Implements(ActivityGroup.class)
public class RealActivityGroup extends ParentAwareActivity {
}
