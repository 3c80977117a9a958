package com.lorbefen.android.host;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A test of the app started fresh on the host, its server the stand-in. */
@RunWith(RobolectricTestRunner.class)
public abstract class Hosted {

	@Before
	public void startHost() throws Exception {
		Host.start();
	}
}
