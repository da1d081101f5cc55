package com.evrenex.hj_story;

public final class BuildConfig {
	public final static boolean DEBUG = true;
}
