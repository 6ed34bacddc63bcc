/*
 * Starts the app with a fixed device ANDROID_ID and with BouncyCastle as the first security
 * provider, both set right after the base context attaches.
 */
package com.obdarex;

import android.content.Context;
import android.provider.Settings;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import java.security.Security;

/**
 * The app as a device runs it: the device has its ANDROID_ID before the app starts (Robolectric's
 * has none, and Pref derives its salt from it), and Android's crypto provider (BouncyCastle), whose
 * PBEWithMD5AndDES takes that 16-character salt.
 */
public class HostApp extends App {

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// Removing first is needed because insertProviderAt does nothing for a provider already
		// installed.
		Security.removeProvider(BouncyCastleProvider.PROVIDER_NAME);
		Security.insertProviderAt(new BouncyCastleProvider(), 1);
		Settings.Secure.putString(base.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
	}
}
