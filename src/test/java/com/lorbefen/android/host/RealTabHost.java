package com.lorbefen.android.host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/** Lets the framework's own TabHost run, tabs and child activities included. */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {
}
