/*
 * Gives TabActivity the ParentAwareActivity shadow, so tab children find parents.
 */
package com.lorbefen.android.host;

import android.app.TabActivity;

import org.robolectric.annotation.Implements;

@Implements(TabActivity.class)
public class RealTabActivity extends ParentAwareActivity {
}
