/*
 * Loads the plugin's notification and knapsack-expiry settings from the config into static fields
 * and serves them through static getters, so other classes read them without holding an instance.
 * The constructor stores the plugin and then calls doLoad, which runs doReload; doReload runs
 * every private setter, and each setter reads one config path into one field. Because the setters
 * go through the static plugin reference, the constructor must have run before doReload is called.
 * Calling doReload again later replaces every cached value with what the config holds at that
 * moment.
 */
package me.caltato.knapsacks.NotificationServices;

import me.caltato.knapsacks.Knapsacks;

public class NotificationServices {

	/**
	 * Shared by every static setter; it stays unset until an instance is constructed.
	 */
	private static Knapsacks plugin;

	public NotificationServices(Knapsacks plugin) {
		// Assigned before doLoad because each setter reads its value through plugin.getConfig().
		NotificationServices.plugin = plugin;
		doLoad(); 
	}

	/**
	 * These five console switches start as false and hold that value until doReload reads the
	 * config.
	 */
	public static boolean generalConsoleEnabled = false;
	public static boolean tasksConsoleEnabled = false;
	public static boolean startupConsoleEnabled = false;
	public static boolean sharesConsoleEnabled = false;
	public static boolean autoFillsConsoleEnabled = false;
	public static String nsTag;
	/**
	 * nsOjd and nsRpt come from the Time-to-Delay and Time-to-Repeat paths through getLong.
	 */
	public static long nsOjd;
	public static long nsRpt;
	public static String nsEventDeath;
	/**
	 * Primitive here, but getEventExpiryEnabled returns it boxed as a Boolean.
	 */
	public static boolean nsEventExpiryOn;
	public static String nsEventExpiryMsg;
	public static String nsEventExpiryHeaderTag;
	public static String nsEventExpiryListPos;
	public static String nsEventExpiryConfirm;
	/**
	 * The Boolean wrapper fields stay null until doReload runs, so a caller that unboxes one
	 * earlier, as in if (getEventExpiryCleanOnConfirm()), throws NullPointerException.
	 */
	public static Boolean nsEventExpiryCleanOnConfirm;
	public static Boolean nsEventExpiryAutoCleanAtLogout;
	/**
	 * Read with getInt, unlike the two delay values above, which are read as long.
	 */
	public static int nsEventExpiryCleanItemPickupDelay;
	public static String nsEventExpiryCleanCmd;
	public static Boolean nsEventExpiryListOn;
	public static Boolean nsEventExpiryListOnce;

	public static boolean getNsStartupConsoleEnabled() {
		return startupConsoleEnabled;
	}
	public static boolean getNsGeneralConsoleEnabled() {
		return generalConsoleEnabled;
	}
	public static boolean getNsTasksConsoleEnabled() {
		return tasksConsoleEnabled;
	}
	public static boolean getNsSharesConsoleEnabled() {
		return sharesConsoleEnabled;
	}
	public static boolean getNsAutoFillsConsoleEnabled() {
		return autoFillsConsoleEnabled;
	}
	public static String getNsTag() {
		return nsTag;
	}
	public static long getNsOjd() {
		return nsOjd;
	}
	public static long getNsRpt() {
		return nsRpt;
	}
	public static String getEventDeath() {
		return nsEventDeath;
	}
	/**
	 * Boxes the primitive nsEventExpiryOn into a Boolean.
	 */
	public static Boolean getEventExpiryEnabled() {
		return nsEventExpiryOn;
	}
	public static String getEventExpiryConfirm() {
		return nsEventExpiryConfirm;
	}
	public static String getEventExpiryMsg() {
		return nsEventExpiryMsg;
	}
	/**
	 * Cleanup compares its single argument to this value, ignoring case, to detect the expiry
	 * clean command.
	 */
	public static String getEventExpiryCleanCmd() {
		return nsEventExpiryCleanCmd;
	}
	public static Boolean getEventExpiryCleanOnConfirm() {
		return nsEventExpiryCleanOnConfirm;
	}
	public static int getEventExpiryCleanItemPickupDelay() {
		return nsEventExpiryCleanItemPickupDelay;
	}
	public static Boolean getEventExpiryAutoCleanAtLogout() {
		return nsEventExpiryAutoCleanAtLogout;
	}
	public static Boolean getEventExpiryListOn() {
		return nsEventExpiryListOn;
	}
	public static String getEventExpiryHeaderTag() {
		return nsEventExpiryHeaderTag;
	}
	public static String getEventExpiryListPos() {
		return nsEventExpiryListPos;
	}
	public static Boolean getEventExpiryListOnce() {
		return nsEventExpiryListOnce;
	}
	
	/*internal set methods*/
	
	/*NOTIFICATION SERVICES*/
	private static void setNsTag() {
		// Every setter follows this pattern: one config path under NotificationServices, read into
		// one static field.
		nsTag = plugin.getConfig().getString(
				"NotificationServices.NotificationTag");
	}
	private static void setNsStartupConsoleEnabled() {
		NotificationServices.startupConsoleEnabled = plugin.getConfig().getBoolean(
				"NotificationServices.StartupConsoleOn");
	}
	private static void setNsGeneralConsoleEnabled() {
		NotificationServices.generalConsoleEnabled = plugin.getConfig().getBoolean(
				"NotificationServices.GeneralConsoleOn");
	}
	private static void setNsTasksConsoleEnabled() {
		NotificationServices.tasksConsoleEnabled = plugin.getConfig().getBoolean(
				"NotificationServices.TasksConsoleOn");
	}
	private static void setNsSharesConsoleEnabled() {
		NotificationServices.sharesConsoleEnabled = plugin.getConfig().getBoolean(
				"NotificationServices.SharesConsoleOn");
	}
	private static void setNsAutoFillsConsoleEnabled() {
		NotificationServices.autoFillsConsoleEnabled = plugin.getConfig().getBoolean(
				"NotificationServices.AutoFillsConsoleOn");
	}

	private static void setNsOjd() {
		nsOjd = plugin.getConfig().getLong(
				"NotificationServices.Time-to-Delay");
	}
	private static void setNsRpt() {
		nsRpt = plugin.getConfig().getLong(
				"NotificationServices.Time-to-Repeat");
	}
	private static void setEventDeath() {
		nsEventDeath = plugin.getConfig().getString(
				"NotificationServices.Events.SackOpenDeathMsg");
	}
	private static void setEventExpiryEnabled() {
		nsEventExpiryOn = plugin.getConfig().getBoolean(
				"NotificationServices.Events.KnapsackExpire.ExpiryEnabled");
	}
	private static void setEventExpiryMsg() {
		nsEventExpiryMsg = plugin.getConfig().getString(
				"NotificationServices.Events.KnapsackExpire.ExpiryMsg");
	}
	private static void setEventExpiryConfirm() {
		nsEventExpiryConfirm = plugin.getConfig().getString(
				"NotificationServices.Events.KnapsackExpire.ExpiryConfirm");
	}
	/**
	 * Despite its name, this setter fills nsEventExpiryCleanCmd from ExpiryCleanCmd, which is the
	 * value getEventExpiryCleanCmd returns.
	 */
	private static void setEventExpiryConfirmCmd() {
		nsEventExpiryCleanCmd = plugin.getConfig().getString(
				"NotificationServices.Events.KnapsackExpire.ExpiryCleanCmd");
	}
	private static void setEventExpiryCleanOnConfirm() {
		nsEventExpiryCleanOnConfirm = plugin.getConfig().getBoolean(
				"NotificationServices.Events.KnapsackExpire.ExpiryCleanOnConfirm");
	}
	private static void setEventExpiryCleanItemPickupDelay() {
		nsEventExpiryCleanItemPickupDelay = plugin.getConfig().getInt(
				"NotificationServices.Events.KnapsackExpire.ExpiryCleanItemPickupDelay");
	}
	private static void setEventExpiryAutoCleanAtLogout() {
		nsEventExpiryAutoCleanAtLogout = plugin.getConfig().getBoolean(
				"NotificationServices.Events.KnapsackExpire.ExpiryAutoCleanAtLogout");
	}
	private static void setEventExpiryHeaderTag() {
		nsEventExpiryHeaderTag = plugin.getConfig().getString(
				"NotificationServices.Events.KnapsackExpire.ExpiryListHeaderTag");
	}
	private static void setEventExpiryListPos() {
		// Stored exactly as the ExpiryListAboveBelow string.
		nsEventExpiryListPos = plugin.getConfig().getString(
				"NotificationServices.Events.KnapsackExpire.ExpiryListAboveBelow");
	}
	private static void setEventExpiryListOn() {
		nsEventExpiryListOn = plugin.getConfig().getBoolean(
				"NotificationServices.Events.KnapsackExpire.ExpiryListOn");
	}
	private static void setEventExpiryListOnce() {
		nsEventExpiryListOnce = plugin.getConfig().getBoolean(
				"NotificationServices.Events.KnapsackExpire.ExpiryListOnce");
	}	
	/**
	 * Lets the constructor trigger the same loading that doReload performs later.
	 */
	private void doLoad() {
		/*
		 * calls the 'local' set methods
		 */
		doReload();
	}
	/**
	 * The setters do not depend on each other, so their order here does not affect the result. Any
	 * new setting needs both a setter and a call in this list, or its field keeps its default.
	 */
	public static void doReload() {
		/*
		 * calls the set methods
		 */
		setNsStartupConsoleEnabled();
		setNsGeneralConsoleEnabled();
		setNsTasksConsoleEnabled();
		setNsSharesConsoleEnabled();
		setNsAutoFillsConsoleEnabled();
		setNsTag();
		setNsOjd();
		setNsRpt();
		setEventDeath();
		setEventExpiryEnabled();
		setEventExpiryMsg();
		setEventExpiryConfirm();
		setEventExpiryConfirmCmd();
		setEventExpiryCleanOnConfirm();
		setEventExpiryCleanItemPickupDelay();
		setEventExpiryAutoCleanAtLogout();
		setEventExpiryHeaderTag();
		setEventExpiryListOn();
		setEventExpiryListOnce();
		setEventExpiryListPos();
	}






}
