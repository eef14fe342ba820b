/*
 * Copies the build and version constants that Android exposes in android.os.Build and
 * android.os.Build.VERSION into one object of public fields, so they travel together as a single
 * value. Only getInfo fills the fields. A BuildInfo made with the no-argument constructor keeps
 * null strings and zero numbers.
 */
package com.landelia.zenkiu.dto;

public class BuildInfo {
	public final String UNKNOWN = "unknown"; //$NON-NLS-1$
	public String ID = null;
	public String DISPLAY = null;
	public String PRODUCT = null;
	public String DEVICE = null;
	public String BOARD = null;
	public String CPU_ABI = null;
	public String CPU_ABI2 = null;
	public String MANUFACTURER = null;
	public String BRAND = null;
	public String MODEL = null;
	public String BOOTLOADER = null;
	public String RADIO = null;
	public String HARDWARE = null;
	public String TYPE = null;
	public String TAGS = null;
	public String FINGERPRINT = null;
	/**
	 * Build time as the platform reports it, in milliseconds since the epoch; zero until getInfo
	 * fills it.
	 */
	public long TIME;
	public String USER = null;
	public String HOST = null;
	public String VERSION_RELEASE = null;
	public String VERSION_SDK = null;
	/**
	 * Numeric API level; VERSION_SDK holds the same level as a string.
	 */
	public int VERSION_SDK_INT;
	public String VERSION_CODENAME = null;
	
	public BuildInfo() {}
	
	/**
	 * Builds a new snapshot on each call. The sources are platform constants that do not change
	 * while the process runs, so repeated calls on one device give equal contents.
	 */
	static public BuildInfo getInfo() {
		BuildInfo l_Info = new BuildInfo();
		
		l_Info.VERSION_CODENAME = android.os.Build.VERSION.CODENAME;
		l_Info.VERSION_RELEASE = android.os.Build.VERSION.RELEASE;
		l_Info.VERSION_SDK = android.os.Build.VERSION.SDK;
		l_Info.VERSION_SDK_INT = android.os.Build.VERSION.SDK_INT;
		l_Info.ID = android.os.Build.ID;
		l_Info.DISPLAY = android.os.Build.DISPLAY;
		l_Info.PRODUCT = android.os.Build.PRODUCT;
		l_Info.DEVICE = android.os.Build.DEVICE;
		l_Info.BOARD = android.os.Build.BOARD;
		l_Info.CPU_ABI = android.os.Build.CPU_ABI;
		l_Info.CPU_ABI2 = android.os.Build.CPU_ABI2;
		l_Info.MANUFACTURER = android.os.Build.MANUFACTURER;
		l_Info.BRAND = android.os.Build.BRAND;
		l_Info.MODEL = android.os.Build.MODEL;
		l_Info.BOOTLOADER = android.os.Build.BOOTLOADER;
		l_Info.RADIO = android.os.Build.RADIO;
		l_Info.HARDWARE = android.os.Build.HARDWARE;
		l_Info.TYPE = android.os.Build.TYPE;
		l_Info.TAGS = android.os.Build.TAGS;
		l_Info.FINGERPRINT = android.os.Build.FINGERPRINT;
		l_Info.TIME = android.os.Build.TIME;
		l_Info.USER = android.os.Build.USER;
		l_Info.HOST = android.os.Build.HOST;
		l_Info.VERSION_CODENAME = android.os.Build.VERSION.CODENAME;
		l_Info.VERSION_RELEASE = android.os.Build.VERSION.RELEASE;
		l_Info.VERSION_SDK = android.os.Build.VERSION.SDK;
		l_Info.VERSION_SDK_INT = android.os.Build.VERSION.SDK_INT;
		
		return l_Info;
	}
}
