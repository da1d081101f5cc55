/*
 * Holds one global debug switch, off unless code sets it.
 */
package com.evrenex.hj_story;

public class AppConfig {
	/**
	 * DataStorage copies this once when its class initializes, so later changes never reach it.
	 */
	public static boolean debug = false;
}
