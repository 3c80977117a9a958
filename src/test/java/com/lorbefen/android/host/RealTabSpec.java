/*
 * Registers an empty shadow for TabHost.TabSpec, so the framework's own code runs.
 */
package com.lorbefen.android.host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;

@Implements(TabHost.TabSpec.class)
public class RealTabSpec {
}
