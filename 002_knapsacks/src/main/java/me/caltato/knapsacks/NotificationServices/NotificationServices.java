/*
 * Keeps the plugin's notification settings in static fields so any code can read them through the
 * static getters without holding an instance. Building an instance stores the plugin in a static
 * field and loads every value at once, and doReload rereads all of them later. Before the first
 * construction, the primitive fields read as false or zero and the String and Boolean fields as
 * null, because the getters never load anything themselves.
 */
package me.caltato.knapsacks.NotificationServices;

import me.caltato.knapsacks.Knapsacks;

public class NotificationServices {
	/**
	 * Shared by all instances, and each new instance overwrites it. Every setter reads the config
	 * through it, so none of them can run before a constructor has stored it.
	 */
	private static Knapsacks plugin;
	
	/**
	 * The plugin is stored before doLoad runs, because the setters that doLoad reaches depend on
	 * it.
	 */
	public NotificationServices(Knapsacks plugin){
		NotificationServices.plugin = plugin;
		doLoad();
	}
	
	/**
	 * These five console switches stay false until the first load, so nothing will show them as on
	 * before then.
	 */
	public static boolean generalConsoleEnabled = false;
	public static boolean tasksConsoleEnabled = false;
	public static boolean startupConsoleEnabled = false;
	public static boolean sharesConsoleEnabled = false;
	public static boolean autoFillsConsoleEnabled = false;
	public static String nsTag;
	/**
	 * Filled by getLong from the Time-to-Delay key.
	 */
	public static long nsOjd;
	/**
	 * Filled by getLong from the Time-to-Repeat key.
	 */
	public static long nsRpt;
	public static String nsEventDeath;
	public static boolean nsEventExpiryOn;
	public static String nsEventExpiryMsg;
	public static String nsEventExpiryHeaderTag;
	public static String nsEventExpiryListPos;
	public static String nsEventExpiryConfirm;
	/**
	 * These wrapper fields hold null until the first load. A caller that unboxes one of their
	 * getters into a boolean before then will throw a NullPointerException.
	 */
	public static Boolean nsEventExpiryCleanOnConfirm;
	public static Boolean nsEventExpiryAutoCleanAtLogout;
	public static int nsEventExpiryCleanItemPickupDelay;
	public static String nsEventExpiryCleanCmd;
	public static Boolean nsEventExpiryListOn;
	public static Boolean nsEventExpiryListOnce;
	
	
	public static boolean getNsStartupConsoleEnabled(){
		return (startupConsoleEnabled);
	}
	public static boolean getNsGeneralConsoleEnabled(){
		return (generalConsoleEnabled);
	}
	public static boolean getNsTasksConsoleEnabled(){
		return (tasksConsoleEnabled);
	}
	public static boolean getNsSharesConsoleEnabled(){
		return (sharesConsoleEnabled);
	}
	public static boolean getNsAutoFillsConsoleEnabled(){
		return (autoFillsConsoleEnabled);
	}
	public static String getNsTag(){
		return (nsTag);
	}
	public static long getNsOjd(){
		return (nsOjd);
	}
	public static long getNsRpt(){
		return (nsRpt);
	}
	public static String getEventDeath(){
		return (nsEventDeath);
	}
	/**
	 * Boxes the primitive nsEventExpiryOn, so this getter never returns null, unlike the other
	 * Boolean getters. Before the first load it returns false.
	 */
	public static Boolean getEventExpiryEnabled(){
		return (nsEventExpiryOn);
	}
	public static String getEventExpiryConfirm(){
		return (nsEventExpiryConfirm);
	}
	public static String getEventExpiryMsg(){
		return (nsEventExpiryMsg);
	}
	/**
	 * The value comes from setEventExpiryConfirmCmd, which reads the ExpiryCleanCmd key.
	 */
	public static String getEventExpiryCleanCmd(){
		return (nsEventExpiryCleanCmd);
	}
	public static Boolean getEventExpiryCleanOnConfirm(){
		return (nsEventExpiryCleanOnConfirm);
	}
	public static int getEventExpiryCleanItemPickupDelay(){
		return (nsEventExpiryCleanItemPickupDelay);
	}
	public static Boolean getEventExpiryAutoCleanAtLogout(){
		return (nsEventExpiryAutoCleanAtLogout);
	}
	public static Boolean getEventExpiryListOn(){
		return (nsEventExpiryListOn);
	}
	public static String getEventExpiryHeaderTag(){
		return (nsEventExpiryHeaderTag);
	}
	public static String getEventExpiryListPos(){
		return (nsEventExpiryListPos);
	}
	public static Boolean getEventExpiryListOnce(){
		return (nsEventExpiryListOnce);
	}
	
	/**
	 * The setters above the expiry group are static. The expiry setters are instance methods, so
	 * they can only run through doReload on an instance, but they still write shared static
	 * fields.
	 */
	private static void setNsTag(){
		nsTag = plugin.getConfig().getString("NotificationServices.NotificationTag");
	}
	private static void setNsStartupConsoleEnabled(){
		startupConsoleEnabled = plugin.getConfig().getBoolean("NotificationServices.StartupConsoleOn");
	}
	private static void setNsGeneralConsoleEnabled(){
		generalConsoleEnabled = plugin.getConfig().getBoolean("NotificationServices.GeneralConsoleOn");
	}
	private static void setNsTasksConsoleEnabled(){
		tasksConsoleEnabled = plugin.getConfig().getBoolean("NotificationServices.TasksConsoleOn");
	}
	private static void setNsSharesConsoleEnabled(){
		sharesConsoleEnabled = plugin.getConfig().getBoolean("NotificationServices.SharesConsoleOn");
	}
	private static void setNsAutoFillsConsoleEnabled(){
		autoFillsConsoleEnabled = plugin.getConfig().getBoolean("NotificationServices.AutoFillsConsoleOn");
	}
	private static void setNsOjd(){
		nsOjd = plugin.getConfig().getLong("NotificationServices.Time-to-Delay");
	}
	private static void setNsRpt(){
		nsRpt = plugin.getConfig().getLong("NotificationServices.Time-to-Repeat");
	}
	private static void setEventDeath(){
		nsEventDeath = plugin.getConfig().getString("NotificationServices.Events.SackOpenDeathMsg");
	}
	private void setEventExpiryEnabled(){
		nsEventExpiryOn = plugin.getConfig().getBoolean("NotificationServices.Events.KnapsackExpire.ExpiryEnabled");
	}
	private void setEventExpiryMsg(){
		nsEventExpiryMsg = plugin.getConfig().getString("NotificationServices.Events.KnapsackExpire.ExpiryMsg");
	}
	private void setEventExpiryConfirm(){
		nsEventExpiryConfirm = plugin.getConfig().getString("NotificationServices.Events.KnapsackExpire.ExpiryConfirm");
	}
	private void setEventExpiryConfirmCmd(){
		nsEventExpiryCleanCmd = plugin.getConfig().getString("NotificationServices.Events.KnapsackExpire.ExpiryCleanCmd");
	}
	private void setEventExpiryCleanOnConfirm(){
		nsEventExpiryCleanOnConfirm = plugin.getConfig().getBoolean("NotificationServices.Events.KnapsackExpire.ExpiryCleanOnConfirm");
	}
	private void setEventExpiryCleanItemPickupDelay(){
		// Read with getInt, unlike the two timing values, which are longs.
		nsEventExpiryCleanItemPickupDelay = plugin.getConfig().getInt("NotificationServices.Events.KnapsackExpire.ExpiryCleanItemPickupDelay");
	}
	private void setEventExpiryAutoCleanAtLogout(){
		nsEventExpiryAutoCleanAtLogout = plugin.getConfig().getBoolean("NotificationServices.Events.KnapsackExpire.ExpiryAutoCleanAtLogout");
	}
	private void setEventExpiryHeaderTag(){
		nsEventExpiryHeaderTag = plugin.getConfig().getString("NotificationServices.Events.KnapsackExpire.ExpiryListHeaderTag");
	}
	private void setEventExpiryListPos(){
		nsEventExpiryListPos = plugin.getConfig().getString("NotificationServices.Events.KnapsackExpire.ExpiryListAboveBelow");
	}
	private void setEventExpiryListOn(){
		nsEventExpiryListOn = plugin.getConfig().getBoolean("NotificationServices.Events.KnapsackExpire.ExpiryListOn");
	}
	private void setEventExpiryListOnce(){
		nsEventExpiryListOnce = plugin.getConfig().getBoolean("NotificationServices.Events.KnapsackExpire.ExpiryListOnce");
	}
	/**
	 * Delegates so that the first load and every later reload follow the same path.
	 */
	private void doLoad(){
		doReload();
	}
	
	/**
	 * Each call reads one key into its own field, and no step reads a field that another step
	 * writes, so the order does not matter. After any call, every field holds what the config
	 * returned at that moment.
	 */
	public void doReload() {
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
