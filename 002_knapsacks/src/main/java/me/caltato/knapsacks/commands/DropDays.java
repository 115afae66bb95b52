package me.caltato.knapsacks.commands;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import me.caltato.knapsacks.Knapsacks;
import me.caltato.knapsacks.handlers.CommandHandler;
import me.caltato.knapsacks.sounds.SoundEvents;
import me.caltato.knapsacks.sounds.Sounds;
import me.caltato.knapsacks.supportmethods.SackData;
import me.caltato.knapsacks.supportmethods.SackMethods;
import me.caltato.knapsacks.utilities.Utils;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class DropDays extends CommandHandler {
	
	public DropDays(Knapsacks plugin) {
		super(plugin);
	}
	
	private Player actPlayer;
	private String sackOwner, ownerUUID;
	private int sackId;
	private String knapsack;
	private int days;
	private String ageDate;
	private boolean console;
	
	@Override
	protected Boolean OnCommand(CommandSender sender, String[] args) throws Exception {
		this.sender = sender;
		console = false;
		if(!(sender instanceof Player)) {
			console = true;
		} else {
			this.player = (Player)sender;
			actPlayer = (Player) sender;
		}
		if (!plugin.KNAPSACK_RECOVERY) {
			sendMsg((!console?ChatColor.RED:"")+"Knapsack Recovery is disabled on the server!");
			return true;
		}
		if (!console && isInvalid(sender, "knapsacks.admin")) {
			return true;
		}
		if(args.length ==1 || (args.length >=3 && !Utils.isNumeric(args[1])) || (console && args.length <= 2)) {
			showHelp();
			return true;
		} else if (args.length >=3 && Utils.isNumeric(args[1])){
			DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Calendar cal = Calendar.getInstance();
			ownerUUID = SackData.instance.getSackOwnerUUID(args[2]);
			if(ownerUUID==null || ownerUUID.isEmpty()) {
				doMsg("&cNot a valid Knapsack Owner");
				return true;
			}
			// Get the knapsack from the id #
			if(!SackData.instance.knapsackExist(ownerUUID, "Knapsack~"+args[1])) {
				doMsg("&cNot a valid Knapsack!");
				return true;
			}
			sackId = Integer.valueOf(args[1]);
			knapsack = SackData.instance.getKnapsack(ownerUUID, sackId);
			sackOwner = ChatColor.stripColor(args[2]);
			if(args.length == 3) {
				String dropDate = SackData.instance.getKnapsackDropDate(ownerUUID, knapsack);
				if(!dropDate.isEmpty()) {
					//Get days left until expire
					int daysRemain = (int) SackMethods.instance.getKnapsackDropDaysLeft(dropDate)/86400;
					String remaining = "";
					if(daysRemain <= 0)
						remaining = " &chas expired from recovery";
					else {
						remaining = "\n&f"+daysRemain+" &aday"+((daysRemain>1)?"s":"")+" remaining until recovery expires";
					}
					doMsg("&f"+sackOwner+"&a's &f"+knapsack+" &awas dropped on: &f"+dropDate+" &a"+remaining);
				} else {
					doMsg("&cThat Knapsack hasn't been dropped or was Picked up!");
				}
			} else if(args.length == 4) {
				try {
					days = Integer.valueOf(args[3]);
				} catch (NumberFormatException e) {
					doMsg("&cDays was not good. Valid Days: -30 to 30");
					return true;
				}
				if(days < -30 || days > 30) {
					doMsg("&cDays was not good. Valid Days: -30 to 30");
					return true;
				}
				cal.add(Calendar.DATE, days);
				ageDate = dateFormat.format(cal.getTime()).toString();
				if(Knapsacks.debug)
					System.out.println("pl_dropDateChange: "+ChatColor.stripColor(sender.getName())+";- id: "+sackId+", knapsack: "+knapsack+", ownedBy: "+sackOwner+", ageDate(days from today): "+ageDate);
				SackData.instance.setKnapsackDropDate(ownerUUID, knapsack, ageDate);
				doMsg("&f"+sackOwner+"&a's &f"+knapsack+" &aDrop Date has been changed to: &f"+ageDate);
			}
		} else {
			showHelp();
		}
		return true;
	}
	
	private void showHelp() {
		doMsg("&6"+"-----------------------------------------------------");
		doMsg("&dUse: /ks dropdays [&7id&d] [&7player&d] [&f-&7days or &f+&7days from today&d]".replace("/", (console?"":"/")));
		doMsg("&cDO NOT EDIT THE DAYS OF A KNAPSACK THAT HAS NO DROP DATE!".replace("/", (console?"":"/")));
		doMsg("&cTHIS COMMAND IS MEANT AS A FAILSAFE FOR RECOVERY, ONLY!!!".replace("/", (console?"":"/")));
		doMsg("&c    U S E  W I T H  E X T R E M E  C A U T I O N ! ! !    ".replace("/", (console?"":"/")));
		doMsg("&6"+"-----------------------------------------------------");
	}
	
	private void doMsg(String msg) {
		if(!msg.isEmpty()) {
			if(console)
				sendMsg(ChatColor.stripColor(msg));
			if(!console)
				sendMsg(actPlayer, msg);
		}
	}

	@Override
	protected Boolean isInvalid(CommandSender sender, String node) {
		if (!console && !plugin.hasPermission((Player) sender, node)) {
			sendMsg("&cYou don't have permission for that!");
			if (SoundEvents.areSoundsEnabled()) {
				Sounds.instance.playSound(
						player, SoundEvents.EventName.NOPERMS.getNodeName(), 
						Sounds.instance.getVolume(), 
						Sounds.instance.getPitch());
			}
			return true;
		}
		return false;
	}
}
