package com.lorbefen.android.host;

import android.content.Intent;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * The app targets SDK 19, where a service intent may be implicit (C2DM registration); the device
 * only warns of it. Robolectric refuses it for every target, so the host here lets it through.
 */
@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
public class ImplicitServices extends ShadowContextImpl {

	@Override
	protected void validateServiceIntent(Intent service) {
	}
}
