/*
 * Runs a card game as a MIDP application: startApp builds the carousel menu and a chain of splash
 * screens, then a background thread loads localized strings, commands, the stored sound setting
 * and the menu entries. commandAction is the one listener for the menu, the board canvas and every
 * form, and routes by command identity and, for menu selections, by comparing the selected label
 * with localized strings. Score lists, score submission, chat login and logout call the server
 * through HttpUtil on their own threads and report failures through showAlert. Record stores keep
 * the sound choice and the trial start time between runs.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * PokerSolitaire MIDlet 
 */
public class PokerSolitaire extends MIDlet implements CommandListener
{

   /**
    * Static so that it stays reachable without this instance; it stays null until initialize has
    * run on its background thread.
    */
   static LocaleStrings strings;

   /**
    * Default endpoint, replaced in initialize when the Server-URL application property is set.
    */
   String serverUrl = "http://www.studio.example/servlet/J2MEMultiplayerServlet";

   String title;
   String version;

   /**
    * Set from nameField by submitScore and joinChat, and overwritten in joinChat when the server
    * answers with a different name; logout sends whatever value it holds at that moment.
    */
   String playerName;

   MessageCarousel menu;

   private BoardCanvas game;
   private ChatScreen chat;

   /**
    * Each command is compared by identity in commandAction, so two commands with the same label,
    * such as the exit and quit yes commands, still lead to different actions.
    */
   private Command exitCommand,
                   selectCommand,
                   quitCommand,
                   okCommand,
                   backCommand,
                   submitCommand,
                   cancelCommand,
                   dismissCommand,
                   confirmExitYesCommand,
                   confirmExitNoCommand,
                   confirmQuitYesCommand,
                   confirmQuitNoCommand,
                   undoCommand;

   /**
    * True after the first startApp, so later calls only restore a screen instead of rebuilding the
    * menu and splash chain.
    */
   private boolean started = false;
   /**
    * Set by checkTrial once no whole day is left; it blocks new game, scores, chat and sound, but
    * not help, about or exit.
    */
   private boolean trialExpired = false;

   /**
    * Screen saved by pauseApp and restored and cleared by the next startApp.
    */
   private Displayable previousDisplay;
   /**
    * Where dismissCommand leads; only one is kept, so each showInfoForm call replaces the target
    * of the form shown before it.
    */
   private Displayable returnDisplay;

   boolean initialized = false;

   /**
    * Both the TextField limit and the length check in submitScore and joinChat use this value.
    */
   static int maxNameLength = 12;

   /**
    * Shared by the chat login form and the score form; whichever was built last is the one read by
    * joinChat or submitScore.
    */
   private TextField nameField;

   /**
    * Volatile because the submit thread clears it outside the lock while other submit threads test
    * it inside the lock.
    */
   private volatile boolean connecting = false;

    /**
     * Creates a new instance of PokerSolitaire
     */
    public PokerSolitaire()
    {

       // Built here, before startApp, because startApp reads game.background and initialize reads
       // and writes game.soundEnabled.
       this.game = new BoardCanvas(this);
    }


    /**
     * Initialize everything
     */
    private void initialize()
    {

       // check whether the device has a Send or Enter key
       boolean sendKey = false;
       // Any Throwable from getKeyName is swallowed, which leaves sendKey false.
       try
       {
          sendKey = "Send".equals(game.getKeyName(-14)) || "Enter".equals(game.getKeyName(-14));
       } catch(Throwable t) {}

       // Every later string lookup depends on this, so nothing that calls strings.get may run
       // before initialize has reached this point.
       strings = LocaleStrings.getInstance("PokerSolitaireStrings", sendKey);

       title = strings.get("title");

       // Get the version from the properties
       version = getAppProperty("MIDlet-Version");

       // get the server URL from properties
       if(getAppProperty("Server-URL") != null)
          serverUrl = getAppProperty("Server-URL");

       // setup commands
       if(strings.get("menu.select") != null)
          selectCommand = new Command(strings.get("menu.select"), Command.SCREEN, 3);

       // Exit, quit and the confirmation commands are always created, unlike selectCommand, which
       // exists only when its label is present.
       exitCommand = new Command(strings.get("menu.exit"), Command.EXIT, 99);
       quitCommand = new Command(strings.get("menu.quit"), Command.BACK, 4);
       dismissCommand = new Command(strings.get("cmd.dismissForm"), Command.OK, 1);

       confirmExitYesCommand = new Command(strings.get("cmd.yes"), Command.OK, 1);
       confirmExitNoCommand = new Command(strings.get("cmd.no"), Command.CANCEL, 2);

       confirmQuitYesCommand = new Command(strings.get("cmd.yes"), Command.OK, 1);
       confirmQuitNoCommand = new Command(strings.get("cmd.no"), Command.CANCEL, 2);

       undoCommand = new Command(strings.get("menu.undo"), Command.SCREEN, 10);

       // Declared outside the try so the finally block can close whatever store was opened.
       RecordStore rs = null;

       try
       {

          // The second argument creates the store when it is missing, which is how the first-run
          // branch below gets an empty store.
          rs = RecordStore.openRecordStore("sound", true);
					
          // An empty store means first run: the current game.soundEnabled value is saved as record 1,
          // which setSoundEnabled later overwrites in place.
          if (rs.getNumRecords() == 0)
          {
             rs.addRecord(new byte[]{game.soundEnabled ? (byte)1:(byte)0}, 0, 1);
          }
          else
          {
             // Record IDs in a RecordStore start at 1, so record 1 is the single byte added on
             // first run.
             byte[] data = rs.getRecord(1);
             // Only a stored byte of 1 turns game.soundEnabled on; any other value turns it off.
             game.soundEnabled = data[0] == 1;
          }

       }
       catch (Throwable r)
       {}
       finally
       {
          // Closing runs even when reading failed; any Throwable from the close is dropped as
          // well.
          try
          {
             rs.closeRecordStore();
          }
          catch (Throwable r)
          {}
       }

       // The board shares this listener, so its quit and undo commands reach commandAction.
       game.setCommandListener(this);
       game.addCommand(quitCommand);
       game.addCommand(undoCommand);


       // MessageCarousel.setCommandListener also stores the listener for its own select key, so a
       // fire key press arrives here as List.SELECT_COMMAND.
       menu.setCommandListener(this);
       if(selectCommand != null)
          menu.addCommand(selectCommand);
       menu.addCommand(exitCommand);

       // The order of entries matters: the sound entry is followed by exactly help, about and
       // exit, which setSoundEnabled relies on to find it by counting back from the end.
       menu.addMessage(strings.get("menu.newGame"));
       if(strings.get("menu.scores") != null)
          menu.addMessage(strings.get("menu.scores"));
       if(strings.get("menu.chat") != null)
          menu.addMessage(strings.get("menu.chat"));
       // Both labels are required because the entry shows the action that would toggle the current
       // state; with sound on it offers the sound-off label.
       if(strings.get("menu.soundOff") != null && strings.get("menu.soundOn") != null)
          menu.addMessage(game.soundEnabled ? strings.get("menu.soundOff") : strings.get("menu.soundOn"));
       else
          game.soundEnabled = false;  // no sound menu strings, sound stays off
       menu.addMessage(strings.get("menu.help"));
       menu.addMessage(strings.get("menu.about"));

       menu.addMessage(strings.get("menu.exit"));

      // Set only after every entry has been added; it is the last step of initialize.
      initialized = true;

    }



    /**
     * On the first call this builds the menu and splash chain and starts initialize; on later
     * calls, after pauseApp, it only brings back a screen.
     */
    public final void startApp()
    {

       if(!this.started)
       {
          this.started = true;

          // The menu must exist before the initialize thread starts, because initialize adds
          // commands and entries to it.
          this.menu = new MessageCarousel();

          // Each image stays null when loading fails, and the menu and canvas constructors receive
          // null in that case.
          Image background = null;
          Image titleImage = null;
          Image splash1 = null;

          // load title image and set on menu
          try
          {
             titleImage = Image.createImage("/splash_title.png");
          }
          catch(Exception x) {}

          this.menu.setTitleImage(titleImage);

          // load background and set on menu and board(if not set already)
          try
          {
             background = Image.createImage("/splash_bg.png");
          } catch(Throwable t) {}

          this.menu.setBackgroundImage(background);

          // A background already set on the board is kept; the splash background only fills the
          // gap.
          if(game.background == null)
             game.background = background;

          // load second splash image
          try
          {
             splash1 = Image.createImage("/splash1.png");
          }
          catch(Exception x) {}

          // get main and Splash1 background colors from properties, use black if needed
          int mainbg = Integer.parseInt(getAppProperty("Splash-Main-BG-Color") != null ? getAppProperty("Splash-Main-BG-Color") : "0", 16);
          // Properties are parsed as hex, so "FF0000" gives 0xFF0000; a missing property falls
          // back to "0", which is black.
          int splashbg = Integer.parseInt(getAppProperty("Splash1-BG-Color") != null ? getAppProperty("Splash1-BG-Color") : "0", 16);

          // setup the splash display chain
          MessageCanvas mc;

          // The two-screen chain uses 1000 and 2000, adding up to the 3000 used when only the main
          // splash is shown.
          if(splash1 == null)
          {
             // no splash1 image, just show menu after main splash
             mc = new MessageCanvas(menu, background, titleImage, 3000, mainbg, this);
          }
          else
          {
             // show menu after splash1 image display
             mc = new MessageCanvas(new MessageCanvas(menu, background, titleImage, 2000, mainbg, this), null, splash1, 1000, splashbg, this);
          }

          // The splash goes up at once, while initialize fills in the menu on its own thread
          // behind it.
          Display.getDisplay(this).setCurrent(mc);

          // start initializing everything
          (new Thread(){public final void run(){initialize();}}).start();

       }
       // returning from background after pauseApp
       else
       {
          // Falls back to the menu when pauseApp saw no current screen.
          if(previousDisplay != null)
             Display.getDisplay(this).setCurrent(previousDisplay);
          else
             Display.getDisplay(this).setCurrent(menu);

          // Cleared so a later resume without a new pause does not bring back an old screen.
          previousDisplay = null;
       }
    }

    /**
     * Only records the screen; startApp restores it on resume.
     */
    public final void pauseApp()
    {

       previousDisplay = Display.getDisplay(this).getCurrent();
    
    }

    public final void destroyApp(boolean unconditional){}


    /**
     * Menu selections are matched on the label text of the chosen entry, so a label shared by two
     * keys would run the first matching branch; all other commands are matched by object identity.
     */
    public final void commandAction(Command c, Displayable d)
    {

       if(d == menu && (c == List.SELECT_COMMAND || c == selectCommand))
       {
          // getIndex is always within range here because the carousel wraps its index to the entry
          // count.
          String s = menu.getMessage(menu.getIndex());

          if(s.equals(strings.get("menu.newGame")) && !trialExpired)
          {
             game.newGame(); // start a new game
             Display.getDisplay(this).setCurrent(game);
          }
          else if(s.equals(strings.get("menu.scores")) && !trialExpired)
          {
             showScores();
          }
          else if(s.equals(strings.get("menu.chat")) && !trialExpired)
          {
             // Builds the chat login form; its OK and back commands are created once and reused on
             // later visits.
             Form f = new Form(strings.get("login.title"));
             try
             {
                f.append(new ImageItem("", Image.createImage("/chat.png"), Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_AFTER, ""));
             }
             catch(Throwable t){}
             // A new field each time, so the name typed on an earlier visit is not kept.
             nameField = new TextField(strings.get("login.label"), null, maxNameLength, 0);
             f.append(nameField);
             // add disclaimer only if needed
             if(strings.get("chat.disclaimer") != null)
                f.append(new StringItem(null, strings.get("chat.disclaimer")));
             f.setCommandListener(this);
             if(okCommand == null)
                okCommand = new Command(strings.get("menu.ok"), Command.OK, 1);
             f.addCommand(okCommand);
             if(backCommand == null)
                backCommand = new Command(strings.get("menu.back"), Command.BACK, 4);
             f.addCommand(backCommand);
             Display.getDisplay(this).setCurrent(f);
          }
          else if(s.equals(strings.get("menu.soundOff")) && !trialExpired)
          {
             setSoundEnabled(false);
          }
          else if(s.equals(strings.get("menu.soundOn")) && !trialExpired)
          {
             setSoundEnabled(true);
          }
          else if(s.equals(strings.get("menu.help")))
          {
             showHelp();
          }
          else if(s.equals(strings.get("menu.about")))
          {
             showAbout();
          }
          else if(s.equals(strings.get("menu.exit")))
          {
             // Confirmation is used only when the confirmexit.label string exists; otherwise the
             // app ends at once.
             if(strings.get("confirmexit.label") != null)
                showExitConfirm(); // confirm the exit
             else
                exitApp();
          }
       }
       else if(c == okCommand)
       {
          // Only the chat login form carries okCommand, so nameField holds the typed chat name
          // here.
          joinChat();
       }
       else if(c == backCommand || c == cancelCommand)
       {
          // Cancel comes from the score form and back from the chat form; both lead to the menu
          // without sending anything.
          Display.getDisplay(this).setCurrent(menu);
       }
       else if(c == submitCommand)
       {
          submitScore();
       }
       else if(c == dismissCommand)
       {
          // Returns to the screen recorded by the most recent showInfoForm call.
          Display.getDisplay(this).setCurrent(returnDisplay);
       }
       else if(c == exitCommand)
       {
          if(strings.get("confirmexit.label") != null)
             showExitConfirm(); // confirm the exit
          else
             exitApp();
       }
       else if(c == quitCommand)
       {
          // A finished game skips confirmation and goes straight to the score form.
          if(strings.get("confirmquit.label") != null && !this.game.gameOver)
             showQuitConfirm(); // confirm the quit
          else
             showSubmitScore();
       }
       else if(c == confirmExitYesCommand)
       {
          exitApp();
       }
       else if(c == confirmExitNoCommand)
       {
          Display.getDisplay(this).setCurrent(menu);
       }
       else if(c == confirmQuitYesCommand)
       {
          showSubmitScore();
       }
       else if(c == confirmQuitNoCommand)
       {
          Display.getDisplay(this).setCurrent(game);
       }
       else if(c == undoCommand)
       {
          game.undoPlace();
       }
    }

    /**
     * Built fresh each time; the yes and no commands are the ones created in initialize.
     */
    private void showExitConfirm()
    {

       Form f = new Form(strings.get("menu.exit"));
       f.append(strings.get("confirmexit.label"));
       f.setCommandListener(this);
       f.addCommand(confirmExitYesCommand);
       f.addCommand(confirmExitNoCommand);
       Display.getDisplay(this).setCurrent(f);
    }

    private void exitApp()
    {
       this.notifyDestroyed();
    }


    private void showQuitConfirm()
    {

       Form f = new Form(strings.get("menu.quit"));
       f.append(strings.get("confirmquit.label"));
       f.setCommandListener(this);
       f.addCommand(confirmQuitYesCommand);
       f.addCommand(confirmQuitNoCommand);
       Display.getDisplay(this).setCurrent(f);
    }

    /**
     * Ends the game flow: with no scores feature or a score of zero or less, nothing is offered
     * and the menu returns.
     */
    private void showSubmitScore()
    {

       if(strings.get("menu.scores") == null || game.score <= 0)
       {
          Display.getDisplay(this).setCurrent(menu);
          return;
       }

       Form f = new Form(strings.get("submitscore.title"));
       nameField = new TextField(strings.get("submitscore.label"), null, maxNameLength, 0);
       f.append(nameField);
       f.setCommandListener(this);
       if(submitCommand == null)
          submitCommand = new Command(strings.get("menu.ok"), Command.OK, 1);
       f.addCommand(submitCommand);
       if(cancelCommand == null)
          cancelCommand = new Command(strings.get("menu.cancel"), Command.CANCEL, 4);
       f.addCommand(cancelCommand);
       Display.getDisplay(this).setCurrent(f);
    }

    /**
     * The request runs on its own thread so the user interface is not blocked; the list or the
     * error is shown from there.
     */
    private void showScores()
    {

       new Thread(new Runnable(){public void run()

       {

          try
          {
             // get the high scores for this game
             Vector scores = HttpUtil.requestWithRetry(serverUrl, "c=s", new String[]{version,"",title}, 3);
             StringBuffer buff = new StringBuffer();
             if(game.pttKey)
                buff.append('\n');
             // Each entry is numbered from 1, so the first two lines read "1) ..." and "2) ...".
             for(int i=0; i < scores.size(); i++)
                buff.append(i+1).append(") ").append(scores.elementAt(i).toString()).append('\n');
             if(scores.size() == 0)
                buff.append(strings.get("scores.noScores"));
             Image img = null;
             try
             {
                img = Image.createImage("/icon_scores.png");
             }
             catch(Throwable t){}
             showInfoForm(strings.get("menu.scores"), buff.toString(), img, menu);
          }
          catch(Throwable t)
          {
             // Any failure, including one in building the list, ends in an error alert that leads
             // back to the menu.
             Alert a = new Alert(strings.get("error.title"), strings.get("error.unableToConnect") + ": " + t, null, AlertType.ERROR);
             a.setTimeout(Alert.FOREVER);
             showAlert(a, menu);
          }
       }}).start();
    }


    /**
     * Updates the board flag, the menu label and the stored byte, in that order.
     */
    private void setSoundEnabled(boolean soundOn)
    {

       game.soundEnabled = soundOn;
       // The sound entry is fourth from the end; with scores and chat present the entries are new
       // game, scores, chat, sound, help, about and exit, so a count of 7 gives index 3.
       menu.setMessage(menu.getCount()-4, soundOn? strings.get("menu.soundOff") : strings.get("menu.soundOn"));

       RecordStore rs = null;

       try
       {
          rs = RecordStore.openRecordStore("sound", true);
          // Overwrites record 1, which initialize created on first run; if it is missing, the
          // error is swallowed and only the in-memory setting changes.
          rs.setRecord(1, new byte[]{soundOn ? (byte)1 : (byte)0}, 0, 1);
       }
       catch (Throwable r){}
       finally
       {
          try
          {
             rs.closeRecordStore();
          }
          catch (Throwable r){}
       }
    }


    private void showHelp()
    {

       Image img = null;
       try
       {
          img = Image.createImage("/icon_help.png");
       }
       catch(Throwable t){}

       // The help text stores line breaks as the two characters backslash and n, which are turned
       // into real newlines here.
       showInfoForm(strings.get("menu.help"), HttpUtil.replace(strings.get("help.text"), "\\n", "\n"), img, menu);

    }
    
    private void showAbout()
    {
       Image img = null;
       try
       {
          img = Image.createImage("/icon_about.png");
       }
       catch(Throwable t){}

       // The text is built line by line with newline characters; the last line carries the
       // MIDlet-Version property.
       StringBuffer sb = new StringBuffer(100);
       sb.append(strings.get("title"));
       sb.append("\nCopyright Example Studio 2005");
       sb.append("\nwww.studio.example");
       sb.append("\ninfo@studio.example");
       sb.append("\nversion ").append(getAppProperty("MIDlet-Version"));

       showInfoForm(strings.get("menu.about"), sb.toString(), img, menu);
    }


    /**
     * Validates the name on the calling thread, then sends the score from a new thread.
     */
    private void submitScore()
    {

       // get the name
       playerName = nameField.getString() != null ? nameField.getString().trim() : "";

       // name must be 2 to maxNameLength characters
       if(playerName.length() < 2 || playerName.length() > maxNameLength)
       {
          // A null prevScreen makes dismiss return to the current score form, so the name can be
          // corrected.
          showInfoForm(strings.get("error.title"), strings.get("error.loginValidation"), null, null);
          return;
       }

       // valid name, send score to server
       new Thread(new Runnable(){public void run()
       {

          // prevent multiple click problems; each click has a thread of its own, so the test and the set share one lock
          synchronized(PokerSolitaire.this)
          {
             // A second tap while a submission is under way returns here and sends nothing.
             if(connecting)
                return;

             connecting = true;
          }

          // switch back to menu
          Display.getDisplay(PokerSolitaire.this).setCurrent(menu);

          // try to submit the score
          try
          {
             // The score is read from the board when the thread runs, not when the form was shown.
             HttpUtil.requestWithRetry(serverUrl, "c=ss", new String[]{version,playerName,title,"1",Integer.toString(game.score)}, 3);
          }
          catch(Throwable t)
          {
             Alert a = new Alert(strings.get("error.title"), strings.get("error.unableToConnect") + ": " + t, null, AlertType.ERROR);
             a.setTimeout(Alert.FOREVER);
             showAlert(a, menu);
          }

          // Reached after success and after failure, so a later submission can go through.
          connecting = false;

       }}).start();

    }



    /**
     * Validates the name, shows a progress message, creates the chat screen on first use, then
     * logs in on a new thread.
     */
    private void joinChat()
    {

       // get the name
       playerName = nameField.getString() != null ? nameField.getString().trim() : "";

       // name must be 2 to maxNameLength characters
       if(playerName.length() < 2 || playerName.length() > maxNameLength)
       {
          // As in submitScore, dismiss returns to the login form for a new try.
          showInfoForm(strings.get("error.title"), strings.get("error.loginValidation"), null, null);
          return;
       }

       // we have a name, now connect to the server
       HttpUtil.showMessage(strings.get("login.title"), strings.get("login.progress"), Display.getDisplay(this));

       // create the chat
       if(this.chat == null)
       {
          // retrieve max message size and buffer size from properties
          int msgSize = 55;
          // A missing or non-numeric property leaves the default of 55; the buffer size below
          // falls back to 10 the same way.
          try
          {
             msgSize = Integer.parseInt(getAppProperty("Chat-Message-Max-Size"));
          } catch(Exception x) {}
          int bufferSize = 10;
          try
          {
             bufferSize = Integer.parseInt(getAppProperty("Chat-Buffer-Max-Size"));
          } catch(Exception x) {}

          // Created once and reused on later logins, so the sizes are read only the first time.
          this.chat = new ChatScreen(this, serverUrl, msgSize, bufferSize, version);
       }
       
       new Thread(new Runnable(){public void run()
       {

          try
          {

             Vector reply = HttpUtil.requestWithRetry(serverUrl, "c=l", new String[]{version,playerName,title}, 3); 
             // The first element of the reply is the name used from here on; an empty reply throws
             // and ends in the error alert.
             String newName = reply.elementAt(0).toString();
              
             chat.setPlayerName(newName);
             chat.show(); // show the chat
          
             // A different name from the server is shown over the chat form, and dismiss returns
             // to that form.
             if(!playerName.equals(newName))
             {
                // same display name has already been used
                String msg = HttpUtil.replace(strings.get("error.uniqueName"), "{0}", playerName);
                msg = HttpUtil.replace(msg, "{1}", newName);
                playerName = newName; // override the typed name with server generated one
                showInfoForm(strings.get("error.title"), msg, null, chat.chatForm);
             }

          }
          catch(Throwable x)
          {
             Alert a = new Alert(strings.get("error.title"), strings.get("error.unableToConnect") + ": " + x, null, AlertType.ERROR);
             a.setTimeout(Alert.FOREVER);
             showAlert(a, menu);
          }

       }}).start();
    }



    /**
     * The menu appears at once; the logout request goes out in the background and its failure is
     * ignored.
     */
    public final void logout()
    {

       // return to previous screen
       Display.getDisplay(this).setCurrent(menu);

       new Thread(new Runnable(){public void run()

       {

          try
          {

             HttpUtil.requestWithRetry(serverUrl, "c=lo", new String[]{version,playerName,title}, 3);

          }
          catch(Throwable x){}

       }}).start();

    }



    /**
     * Shows a form with a dismiss command that returns to prevScreen,
     * or to the current screen if prevScreen is null.
     */
    public final Form showInfoForm(String title, String text, Image image, Displayable prevScreen)
    {

       // The dismiss command and this MIDlet as listener are attached to every info form, so
       // closing one always goes through commandAction.
       Form form = new Form(title);

       if(image != null)
          form.append(new ImageItem("", image, Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_AFTER, ""));

       if(text != null)
          form.append(text);

       form.setCommandListener(this);
       form.addCommand(dismissCommand);

       // Recorded before setCurrent, so a null prevScreen points back to the screen showing when
       // this was called, not to the new form.
       this.returnDisplay = (prevScreen != null ? prevScreen : Display.getDisplay(this).getCurrent());
       
       Display.getDisplay(this).setCurrent(form);

       return form;
    }



    /**
     * Shows the alert, then next. The emulator shows an alert at once but other screens later, so
     * the alert waits its turn behind a screen change that is still pending.
     */
    private void showAlert(final Alert alert, final Displayable next)
    {
       // Alert and next screen are set together inside callSerially, so next appears once the
       // alert closes.
       Display.getDisplay(this).callSerially(new Runnable(){public void run()
       {
          Display.getDisplay(PokerSolitaire.this).setCurrent(alert, next);
       }});
    }



    /**
     * A missing Trial-Expiration-Days property makes parseInt throw, which is caught here, so no
     * trial check happens.
     */
    public final void startTrial()
    {

       try
       {
          // get trial days from properties, if it exists start a trial
          checkTrial(Integer.parseInt(getAppProperty("Trial-Expiration-Days")));

       }
       catch(Throwable t){}

    }


    /**
     * Keeps the first run time in record 1 of the trial store and counts whole days since then
     * against trialDays.
     */
    private void checkTrial(int trialDays)
    {

       RecordStore rs = null;

       try
       {
          long currentDate = System.currentTimeMillis();
          long startDate = currentDate;
          // The store is created on first use, which gives the empty case below.
          rs = RecordStore.openRecordStore("trial", true);

          // if first time, add record with current system time
          if(rs.getNumRecords() <= 0)
          {
             // The start time is stored as one 8-byte long and read back the same way.
             ByteArrayOutputStream bs = new ByteArrayOutputStream();
             DataOutputStream ds = new DataOutputStream(bs);

             ds.writeLong(startDate);
             ds.close();

             byte[] b = bs.toByteArray();

             rs.addRecord(b, 0, b.length);
          }
          else // get installation date, print remaining trial time
          {
             // On later runs the stored start time replaces the current time set above.
             DataInputStream ds = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
             startDate = ds.readLong();
             ds.close();
          }

          // subtract current from installation -> remaining
          long remDays = trialDays -
                         (((currentDate - startDate) / 1000) / 60 / 60 / 24);

          // set remaining to zero if no longer in trial
          if(remDays < 0)
             remDays = 0;

          // if trial expired then disable gameplay
          if(remDays < 1)
             this.trialExpired = true;

          // show trial message
          Alert alert = new Alert(strings.get("trial.title"), HttpUtil.replace(strings.get("trial.text"), "{0}", Long.toString(remDays)), null, AlertType.INFO);
          // Unlike the error alerts, this one closes by itself after 4500 milliseconds.
          alert.setTimeout(4500);
          showAlert(alert, menu);
       }
       catch(Throwable t){}
       finally
       {
          try
          {
             // Closed even when reading failed; a close failure is ignored like the others.
             rs.closeRecordStore();
          }
          catch(Throwable t){}
       }

    }


}
