package me.caltato.knapsacks.utilities;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import me.caltato.knapsacks.Knapsacks;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Base of the command handlers, the command router and the listeners: it holds the plugin and the
 * sender of the command being run, and the message, number and date helpers the plugin shares.
 */
public abstract class Utils {

	/** The form dates are stored in and parsed back from. */
	public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

	protected Knapsacks plugin;

	public CommandSender sender;

	public Utils(Knapsacks plugin) {
		this.plugin = plugin;
	}

	/** Sends to the sender of the current command, with the & colour codes as colours. */
	public void sendMsg(String msg) {
		sender.sendMessage(parseColor(msg));
	}

	public static void sendMsg(Player player, String msg) {
		if (player != null) player.sendMessage(parseColor(msg));
	}

	public static boolean isNumeric(String str) {
		return str != null && str.matches("-?\\d+");
	}

	/** True when the text holds no digit at all. */
	public static boolean isChar(String str) {
		return str != null && str.matches("\\D+");
	}

	public static String formatDate() {
		return new SimpleDateFormat(DATE_FORMAT).format(new Date());
	}

	public static String parseColor(String str) {
		return (str == null) ? null : ChatColor.translateAlternateColorCodes('&', str);
	}

	public static String truncate(String str, int length) {
		if (str == null || str.length() <= length) return str;
		return str.substring(0, length);
	}

	/** Pads a number on the left to the width with numPad. */
	public static String leftPad(String str, int width, String pad, String numPad) {
		StringBuilder padded = new StringBuilder();
		for (int i = str.length(); i < width; i++) padded.append(numPad);
		return padded.append(str).toString();
	}

	/** A stored date shortened for the nine characters of a list column, as 17-Dec-26. */
	public static String dateFormatter(String date) {
		try {
			return new SimpleDateFormat("dd-MMM-yy").format(new SimpleDateFormat(DATE_FORMAT).parse(date));
		} catch (ParseException e) {
			return String.valueOf(date);
		}
	}
}
