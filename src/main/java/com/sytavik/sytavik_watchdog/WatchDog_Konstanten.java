/*
 * String keys and integer message codes shared by the watchdog and the apps it talks to: Bundle
 * keys, what codes for messages in both directions, and the Start extra values that MainActivity
 * compares to decide whether to close itself.
 */
package com.sytavik.sytavik_watchdog;

public class WatchDog_Konstanten {

	static final String BundleAppVersion = "BundleAppVersion";
	static final String BundleAppName = "BundleAppName";
	static final String BundleStartTime = "StartTime";
	static final String BundleNameValue = "Value";

	/**
	 * Codes from clients run 1000 to 1003; the codes sent the other way are 1004, 1005 and 1100.
	 */
	static final int WatchDog___From___Clint_Anmeldung = 1000;
	static final int WatchDog___From___Clint_Abmeldung = 1001;
	static final int WatchDog___From___Clint_Meldung = 1002;
	static final int WatchDog___From___Clint_Acknowledge = 1003;

	static final int WatchDog___To_____Clint_wurde_beendet_Bedienung = 1005;
	static final int WatchDog___To_____Clint_Request = 1004;
	static final int WatchDog___To_____Perent_APP_beenden = 1100;

	static final String Start_durch_von_WatchDog = "WatchDog";
	static final String Start_durch_imVordergrund = "Forground";
	static final String Start_durch_anderes_APP = "APP";


	static final String BundleStart = "Start";
	static final String BundleFinish = "Finish";


}
