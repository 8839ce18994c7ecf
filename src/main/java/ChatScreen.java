/*
 * Runs a chat Form that polls a server through HttpUtil.requestWithRetry on background threads.
 * show() resets the message count and starts a refresh; run() fetches lines after lastId, inserts
 * them below the text field and separator, and drops the oldest items beyond maxLines. Sending
 * posts the trimmed text on its own thread, clears the field and then refreshes. lastId and
 * messageCount are shared by these threads.
 */
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class ChatScreen implements Runnable, CommandListener {

	// fields
	Form chatForm;
	private TextField messageField;
	private Command backCommand;
	private Command sendCommand;
	private Command refreshCommand;
	private String url;
	private int maxLines;
	/**
	 * Id sent with every request; it starts at "0" and is replaced by the id of the first message
	 * line each refresh receives.
	 */
	private String lastId = "0";
	private String playerName;
	private String version;
	private Thread refreshThread;
	private PokerSolitaire midlet;
	private int messageCount;


	public ChatScreen(final PokerSolitaire midlet, String url, int maxTextLength, int maxMessageCount, String version) {
		this.midlet = midlet;
		this.url = url;
		this.maxLines = maxMessageCount;
		this.version = version;

		backCommand = new Command(PokerSolitaire.strings.get("menu.back"), Command.BACK, 2);
		sendCommand = new Command(PokerSolitaire.strings.get("menu.sendChat"), Command.SCREEN, 1);
		refreshCommand = new Command(PokerSolitaire.strings.get("menu.refreshChat"), Command.SCREEN, 2);

		messageField = new TextField(null, null, maxTextLength, TextField.ANY);
		chatForm = new Form(PokerSolitaire.strings.get("menu.chat"));

		chatForm.append(messageField);

		try {
			// If the separator image cannot be loaded the error is ignored and the form goes
			// without it.
			chatForm.append(new ImageItem("", Image.createImage("/chat_separator.png"), ImageItem.LAYOUT_CENTER | ImageItem.LAYOUT_NEWLINE_AFTER, ""));
		}
		catch (Throwable t) {
		}

		chatForm.setCommandListener(this);
		chatForm.addCommand(backCommand);
		chatForm.addCommand(sendCommand);
		chatForm.addCommand(refreshCommand);

	}


	public final void setPlayerName(String playerName) {
		this.playerName = playerName;
	}


	public final void show() {
		Display.getDisplay(midlet).setCurrent(chatForm);
		messageCount = 0;
		refresh();
	}


	private void returnToGame() {
		Display.getDisplay(midlet).setCurrent(midlet.menu);
		midlet.logout();
	}


	private void sendMessage() {
		if (messageField.getString().trim().length() > 0) {

			new Thread(new Runnable(){
				public final void run() {
					try {
						// The send request carries the same fields as a refresh plus the trimmed
						// text, with 3 passed to requestWithRetry.
						HttpUtil.requestWithRetry(url,"c=c",new String[]{version,playerName,midlet.title,lastId,messageField.getString().trim()},3);

						messageField.setString(""); // the emulator refuses null
						refresh();
					}
					catch (Throwable t) {
						t.printStackTrace();
						midlet.showInfoForm(PokerSolitaire.strings.get("error.title"),
								PokerSolitaire.strings.get("error.unableToConnect")+" "+t.getMessage(),
								null,null);
					}
				}
			}).start();
		}
	}


	public final void commandAction(Command command, Displayable screen) {
		if (command == backCommand) {
			returnToGame();
		}
		else if (command == sendCommand) {
			sendMessage();
		}
		else if (command == refreshCommand) {
			refresh();
		}
	}


	public final void refresh() {
		// At most one refresh thread runs; a call while one is alive starts nothing, so newer
		// messages appear only on a later refresh.
		if (refreshThread == null || !refreshThread.isAlive()) {
			refreshThread = new Thread(this);
			refreshThread.start();
		}
	}


	/**
	 * Core refresh logic here.
	 */
	public final void run() {
		try {
			Vector lines = HttpUtil.requestWithRetry(url,"c=c",new String[]{version,playerName,midlet.title,lastId},3);

			// Element 0 is never shown. Lines go in from last to first, each at index 2 just after
			// the text field and separator, so they end up in received order: for [h, a, b], b
			// goes in, then a above it.
			for (int i = lines.size()-1; i > 0; i--) {
				String line = lines.elementAt(i).toString();
				System.out.println("line "+i+" == "+line);
				int sepIdx = line.indexOf(' ');

				// the id of line 1 is sent as start id with the next request
				if (i == 1) {
					// Text before the first space is the id; only the text after it is shown.
					lastId = line.substring(0,sepIdx);
				}

				StringItem chatItem = new StringItem(null,line.substring(sepIdx+1)+"\n");
				chatForm.insert(2,chatItem);
				messageCount++;
			}

			// keep at most maxLines messages by removing items from the end of the form
			while (messageCount > maxLines) {
				// New items are inserted near the top, so deleting from the end removes the oldest
				// messages.
				chatForm.delete(chatForm.size() - 1);
				messageCount--;
			}
		}
		catch (Throwable t) {
			// The chat form is made current before the error form is shown.
			Display.getDisplay(midlet).setCurrent(chatForm);
			midlet.showInfoForm(PokerSolitaire.strings.get("error.title"),
					PokerSolitaire.strings.get("error.unableToConnect")+" "+t.getMessage(),
					null,null);
		}
	}

}
