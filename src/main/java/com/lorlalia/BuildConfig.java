package com.lorlalia;

public final class BuildConfig {
	public final static boolean DEBUG = false;
}
