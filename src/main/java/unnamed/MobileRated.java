/*
 * Runs a menu screen for a host MIDlet, which calls it through static mr_ hooks that keep one
 * shared instance. show() builds the main list, showScreen() makes it current with this object as
 * listener, and commandAction() acts on each selection according to _state. A selection can open a
 * sub-menu or a text-entry screen, open a server URL through platformRequest, or hand control back
 * through callStartApp and callDestroyApp2. One record in a record store keeps a clean-exit flag,
 * a generated kuid and the last sender email across runs. Sending a text message runs on a
 * separate thread, which reports back through show() unless _waitingForsss has been cleared.
 */
package unnamed;

import CatchCock.CatchCock_2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Implements CommandListener so every screen passed to showScreen reports its commands here, and
 * Runnable so the message send in run() happens off the UI event thread.
 */
public final class MobileRated implements CommandListener, Runnable 
{
	private static final String MOBILE_RATED = "MobileRated";

	private static final String RECORD_STORE_NAME = "kal_mr16";
	private static final String _XL_LANG = "en";
	private static final String _XL_LANG_DOMAIN = "www";

	private static final String XL_OK_CMD_TEXT = "OK";
	private static final String XL_CANCEL_CMD_TEXT = "Cancel";

	private static final String XL_RATE_CHOICE = "Rate It [link]";
	private static final String XL_TELL_A_FRIEND_CHOICE = "Tell-A-Friend";
	private static final String XL_GAMES_CHOICE = "More Free Games";
	private static final String XL_APPS_CHOICE = "More Free Apps";
	private static final String XL_OTHER_CHOICE = "Cool Stuff [link]";
	private static final String XL_CHECK_FOR_LATEST_CHOICE = "Latest Version? [link]";
	private static final String XL_CONTINUE_CHOICE = "Start";
	private static final String XL_EXIT_CHOICE = "Exit";
	private static final String XL_BACK_CHOICE = "Back";
	private static final String XL_TELL_A_FRIEND_sss_CHOICE = "Send sss";
	private static final String XL_TELL_A_FRIEND_EMAIL_CHOICE = "Send Email";
	private static final String XL_FEATURED_CHOICE = "Featured [link]";
	private static final String XL_NEW_CHOICE = "New [link]";
	private static final String XL_TOP_RATED_CHOICE = "Top Rated [link]";
	private static final String XL_POPULAR_CHOICE = "Most Popular [link]";
	private static final String XL_CATEGORIES_CHOICE = "By Category [link]";
	private static final String XL_SEARCH_CHOICE = "Search [link]";
	private static final String XL_FREE_GAMES_TITLE = "Free Games";
	private static final String XL_FREE_APPS_TITLE = "Free Apps";
	private static final String XL_PLEASE_WAIT_TITLE = "PLEASE WAIT";
	private static final String XL_SENDING_sss_TEXT = "Sending sss to";
	private static final String XL_SENDING_EMAIL = "Sending email!";
	private static final String XL_PHONE_NUMBER_TITLE = "PHONE #";
	private static final String XL_SEND_EMAIL_TITLE = "SEND EMAIL:";
	private static final String XL_TO_TEXT = "To";
	private static final String XL_FROM_TEXT = "From (optional)";
	private static final String XL_TELL_A_FRIEND_TITLE = "TELL A FRIEND";
	private static final String XL_sss_SENT_TEXT = "sss sent!";
	private static final String XL_sss_NOT_SENT_TEXT = "sss not sent.";
	private static final String XL_ERROR_TEXT = "Error:";
	private static final String XL_ERROR_TITLE = "ERROR";
	private static final String XL_SORRY_ERROR_TEXT = "Sorry, an error has occurred. Please try again later.";
	
	public static final Command CMD_OK = new Command(XL_OK_CMD_TEXT, Command.OK, 0);
	public static final Command CMD_CANCEL = new Command(XL_CANCEL_CMD_TEXT, Command.CANCEL, 1);

	/**
	 * Order matters because commandAction turns the selected list index back into an entry of this
	 * array and compares it by reference against the XL_ constants, so menus must be built from
	 * these very arrays.
	 */
	private static final String START_MAIN_MENU_CHOICES[] = 
	{
		XL_CONTINUE_CHOICE,
		XL_RATE_CHOICE,
		XL_TELL_A_FRIEND_CHOICE,
		XL_GAMES_CHOICE,
		XL_APPS_CHOICE,
		XL_OTHER_CHOICE,
                XL_CHECK_FOR_LATEST_CHOICE,
		XL_EXIT_CHOICE
	};	

	/**
	 * Used when _endAfterExit is set: Exit takes index 0 and there is no Start entry, so the same
	 * index means a different choice than in the start menu.
	 */
	private static final String END_MAIN_MENU_CHOICES[] = 
	{
		XL_EXIT_CHOICE,
		XL_RATE_CHOICE,
		XL_TELL_A_FRIEND_CHOICE,
		XL_GAMES_CHOICE,
		XL_APPS_CHOICE,
		XL_OTHER_CHOICE,
                XL_CHECK_FOR_LATEST_CHOICE
	};	
	
	private static final String TELL_A_FRIEND_MENU_CHOICES[] = 
	{
		XL_TELL_A_FRIEND_sss_CHOICE,
		XL_TELL_A_FRIEND_EMAIL_CHOICE,
		XL_BACK_CHOICE
	};
	
	/**
	 * Shared by the games and apps sub-menus; indices 0 to 5 line up with GAMES_MENU_URLS and
	 * APPS_MENU_URLS, while index 6 (Back) has no URL and is handled before any URL lookup.
	 */
	private static final String GAMES_MENU_CHOICES[] = 
	{
		XL_FEATURED_CHOICE,
		XL_NEW_CHOICE,
		XL_TOP_RATED_CHOICE,
		XL_POPULAR_CHOICE,
		XL_CATEGORIES_CHOICE,
		XL_SEARCH_CHOICE,
		XL_BACK_CHOICE
	};

	/**
	 * Each path is appended to _mr_server and already carries a query string, which is why
	 * commandAction adds its tracking parameters with '&'.
	 */
	private static final String GAMES_MENU_URLS[] = 
	{
		"/wipdir/Applications/Games/?sort=Featured",
		"/wipdir/Applications/Games/?sort=New",
		"/wipdir/Applications/Games/?sort=Rating",
		"/wipdir/Applications/Games/?sort=Popularity",
		"/wip/filters.html?ptype=Application&rcat=Games",
		"/wip/index.html?gnor=search"
	};

	private static final String APPS_MENU_URLS[] = 
	{
		"/wipdir/Applications/Apps/?sort=Featured",
		"/wipdir/Applications/Apps/?sort=New",
		"/wipdir/Applications/Apps/?sort=Rating",
		"/wipdir/Applications/Apps/?sort=Popularity",
		"/wip/filters.html?ptype=Application&rcat=Apps",
		"/wip/index.html?gnor=search"
	};

	// states
	private int _state;

	/**
	 * Each screen-building method sets one of these before showing its screen, so commandAction
	 * knows which array the selected index belongs to; the one exception is the wait screen, whose
	 * state commandAction sets itself.
	 */
	private static final int INITIAL_STATE = 0;
	private static final int ERROR_STATE	  = 1;
	private static final int MENU_STATE    = 2;
	private static final int sss_WAIT_STATE   = 3;
	private static final int ENTER_sss_NUMBER_STATE = 4;
	private static final int ENTER_EMAIL_STATE = 5;
	private static final int GAMES_MENU_STATE = 6;
	private static final int APPS_MENU_STATE = 7;
	private static final int TELL_A_FRIEND_MENU_STATE = 8;

	private MIDlet _midlet;
	private String _mr_server;
	/**
	 * -1 means no record is known yet, so saveRecordStore adds a new record instead of overwriting
	 * one.
	 */
	private int _recordId;

	/**
	 * Created once when the record store does not exist, then read back from the store on every
	 * later run.
	 */
	private String _kuid;
	private String _thisEmail;
	/**
	 * _lastTerminationNormal holds the flag read from the store, while _thisTerminationNormal is
	 * the value written; it stays false until saveExit sets it.
	 */
	private boolean _lastTerminationNormal;
	private boolean _thisTerminationNormal;

	/**
	 * Pending alert text and image; the next showScreen call displays them once and then clears
	 * both.
	 */
	private String _alertString;
	private Image _alertImage;

	/**
	 * Set by mr_startApp and cleared by saveExit, so after a saved exit the next mr_startApp
	 * builds a fresh instance.
	 */
	private static MobileRated _mobileRated = null; 

	public int _productId = 13039;
	public int _instanceId = 154043;

	/**
	 * Returns 1 when it creates the instance and shows the start menu, and 2 when an instance
	 * already exists, in which case nothing is shown.
	 */
	public static int mr_startApp(MIDlet pMidlet) {
		if (_mobileRated == null) {
			_mobileRated = new MobileRated(pMidlet);
			_mobileRated._endAfterExit = false;
			_mobileRated.show();
			return 1;
		} else {
			return 2;
		}
	}

	/**
	 * A conditional destroy shows the end menu and returns true; an unconditional one returns
	 * false and shows nothing.
	 */
	public static boolean mr_destroyApp(boolean pUnconditional) {
		if (! pUnconditional) {
			_mobileRated._endAfterExit = true;
			_mobileRated.show();
			return true;
		} else {
			if (! pUnconditional) _mobileRated.saveExit();
			return false;
		}
	}
	
	/**
	 * Switches to the end menu, whose first entry is Exit, and always returns true.
	 */
	public static boolean mr_notifyDestroyed() {
		_mobileRated._endAfterExit = true;
		_mobileRated.show();
		return true;
	}
	
	public void removed_callStartApp() { }
	
	public void removed_callDestroyApp2(boolean pUnconditional) { }

	/**
	 * Sets every field to its default before reading the store, so values missing from the store
	 * keep a defined starting value.
	 */
	public MobileRated(MIDlet pMidlet) { 
		_state = INITIAL_STATE;
		_recordId = -1;
		_kuid = new String("");
		_thisEmail = new String("");
		_lastTerminationNormal = true;
		_thisTerminationNormal = false;
		_endAfterExit = false;
		_waitingForsss = false;
		
		_midlet = pMidlet;
		_mr_server = "http"+"://"+_XL_LANG_DOMAIN+".apphub"+".example";

		// If the last run ended through saveExit, the stored flag is overwritten with false right
		// away. A run that stops without reaching saveExit therefore leaves false behind, and the
		// next run reads _lastTerminationNormal as false.
		try {			
			readRecordStore();
			if (_lastTerminationNormal) {
				_thisTerminationNormal = false;
				saveRecordStore();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * The list is chosen by _endAfterExit, which commandAction checks again to pick the array for
	 * the selected index.
	 */
	public final void show() {
		_state = MENU_STATE;
    List list;
    if (_endAfterExit) {
    	list = new List(MOBILE_RATED,List.IMPLICIT, END_MAIN_MENU_CHOICES, null);
    } else {
    	list = new List(MOBILE_RATED,List.IMPLICIT, START_MAIN_MENU_CHOICES, null);
    }
		showScreen(list);	
	}
	
	/**
	 * Stores the clean-exit flag and drops the shared instance; save failures are only printed, so
	 * callers go on to notifyDestroyed regardless.
	 */
	private final void saveExit() {
		_thisTerminationNormal = true;
		try {
			saveRecordStore();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		_mobileRated = null;
	}
	
	/**
	 * Writes one record of the form boolean flag, UTF kuid, UTF email, which is the same order
	 * readRecordStore reads back; opening with create set to true makes the store if it is absent.
	 */
	public final void saveRecordStore() throws Exception {
		ByteArrayOutputStream baos = null;
		DataOutputStream dos = null;
		RecordStore rs = null;
		
		try {
			baos = new ByteArrayOutputStream();
			dos = new DataOutputStream(baos);
			dos.writeBoolean(_thisTerminationNormal);
			dos.writeUTF(_kuid);
			dos.writeUTF(_thisEmail);
			
			byte[] bytes = baos.toByteArray();
			baos.close();
			dos.close();
			
			// open record store
			rs = RecordStore.openRecordStore(RECORD_STORE_NAME, true);

			// store data in record store
			if (_recordId == -1) {
				// addRecord returns the new record id, which is kept so later saves overwrite the
				// same record.
				_recordId = rs.addRecord(bytes, 0, bytes.length);
			} else {
				rs.setRecord(_recordId, bytes, 0, bytes.length);
			}
		} finally {
			try {
				if (rs != null) {
					rs.closeRecordStore();
				}
			} catch (RecordStoreException ex) {
				// ignore
			}
		}
	}
	
	/**
	 * Opens the store without creating it, so a first run reaches the RecordStoreNotFoundException
	 * branch.
	 */
	public final void readRecordStore() throws Exception {
		ByteArrayInputStream bais = null;
		DataInputStream dis = null;
		RecordStore rs = null;
		
		try {
			try {
				// open record store
				rs = RecordStore.openRecordStore(RECORD_STORE_NAME, false);
				RecordEnumeration re = rs.enumerateRecords(null, null, false);
				// Only the first id the enumeration returns is read; with an empty store the
				// fields keep their constructor defaults.
				if (re.numRecords() > 0) {
					_recordId = re.nextRecordId();
					bais = new ByteArrayInputStream(rs.getRecord(_recordId));
					dis = new DataInputStream(bais);
					
					_lastTerminationNormal = dis.readBoolean();
					_kuid = dis.readUTF();
					_thisEmail = dis.readUTF();
				}
				if (bais != null) {
					bais.close();
				}
				if (dis != null) {
					dis.close();
				}
			} catch (RecordStoreNotFoundException ex) {
				// Random.nextInt() can be negative and % keeps the sign, so the suffix lies
				// between -9998 and 9998 and is joined to the millisecond time.
				_kuid = "" + System.currentTimeMillis() + "-" + ((new Random()).nextInt()%9999);
				// Creates the store and adds the first record, which also sets _recordId for later
				// saves.
				saveRecordStore();
			}
		} finally {
			try {
				if (rs != null) {					
					rs.closeRecordStore();
				}
			} catch (RecordStoreException ex) {
				// ignore
			}
		}
	}
	
	/**
	 * True when the instance was shown for ending rather than starting, and selects both the end
	 * menu and its index mapping.
	 */
	private boolean _endAfterExit;
	
	/**
	 * Any exception thrown while handling a command is caught at the bottom and turns into the
	 * error screen, whose OK then calls callDestroyApp2(true).
	 */
	public final void commandAction(Command pCommand, Displayable pDisplayable) {
		try {
			// initial screen - just show menu
			if (_state == INITIAL_STATE) {
				show();
			}
			// error screen - just exit
			else if (_state == ERROR_STATE) {
				callDestroyApp2(true);
			}
			// main menu - just process and act on menu selection
			else if (_state == MENU_STATE) {
				if (pCommand == List.SELECT_COMMAND) {
					String choice;
			  	if (_endAfterExit) {
			  		// The index must be looked up in the same array show() used, or Exit and Start
			  		// would be confused at index 0.
			  		choice = END_MAIN_MENU_CHOICES[((List) pDisplayable).getSelectedIndex()];
			  	} else {
			  		choice = START_MAIN_MENU_CHOICES[((List) pDisplayable).getSelectedIndex()];
			  	}
														
					// Reference comparison works only because choice always comes from the
					// constant arrays above.
					if (choice == XL_CHECK_FOR_LATEST_CHOICE) {
						String url = _mr_server+"/wipdir/Application/"+_productId+"/"+
						             "?src=check_latest&referrer_inst_id="+_instanceId+
						             "&kuid="+_kuid;
						
						// platformRequest returns true when the MIDlet must exit before the
						// request can be handled, so the state is saved and the MIDlet ends only
						// then; otherwise the menu stays.
						if (_midlet.platformRequest(url)) {
							saveExit();
							_midlet.notifyDestroyed();
						}
					} else if (choice == XL_GAMES_CHOICE || choice == XL_APPS_CHOICE) {
						String title;
						if (choice == XL_GAMES_CHOICE) {
							_state = GAMES_MENU_STATE;
							title = XL_FREE_GAMES_TITLE;
						} else {
							_state = APPS_MENU_STATE;
							title = XL_FREE_APPS_TITLE;
						}
				  	// Both sub-menus use GAMES_MENU_CHOICES; only _state tells which URL array
				  	// applies later.
				  	showScreen(new List(title,List.IMPLICIT, GAMES_MENU_CHOICES, null));
					} else if (choice == XL_RATE_CHOICE) {
						// if successful, exit à la hack hack
						String url = _mr_server+"/wip/review_edit.html?product_id="+_productId+"&instance_id="+_instanceId;
						
						if (_midlet.platformRequest(url)) {
							saveExit();
							_midlet.notifyDestroyed();
						}
					} else if (choice == XL_OTHER_CHOICE) {
						// if successful, exit à la hack hack
						String url = _mr_server+"/wip/other.html?referrer_inst_id="+_instanceId+
							"&kuid="+_kuid;
						
						if (_midlet.platformRequest(url)) {
							saveExit();
							_midlet.notifyDestroyed();
						}
					} else if (choice == XL_TELL_A_FRIEND_CHOICE) {
						showTellAFriendMenu();
					} else if (choice == XL_CONTINUE_CHOICE) {
						// Hands control back to the host MIDlet through callStartApp without
						// changing _state.
						callStartApp();
					} else if (choice == XL_EXIT_CHOICE) {
						saveExit();
						_midlet.notifyDestroyed();
					}
				}
			} else if (_state == TELL_A_FRIEND_MENU_STATE) {
				if (pCommand == List.SELECT_COMMAND) {
					String choice = TELL_A_FRIEND_MENU_CHOICES[((List) pDisplayable).getSelectedIndex()];
					
					if (choice == XL_TELL_A_FRIEND_sss_CHOICE) {
						showTellAFriendsssScreen();
					} else if (choice == XL_TELL_A_FRIEND_EMAIL_CHOICE) {
						showTellAFriendEmailScreen();
					} else {
						// back
						show();
					} 
				}
			} else if (_state == GAMES_MENU_STATE || _state == APPS_MENU_STATE) {
				if (pCommand == List.SELECT_COMMAND) {
					String choice = GAMES_MENU_CHOICES[((List) pDisplayable).getSelectedIndex()];
					
					if (choice == XL_BACK_CHOICE) {
						show();
					} else {
						String url = _mr_server;
						if (_state == GAMES_MENU_STATE) {
							// Example: choosing the third entry (index 2) in the games menu gives
							// _mr_server plus "/wipdir/Applications/Games/?sort=Rating", then
							// "&referrer_inst_id=" with _instanceId and "&kuid=" with _kuid.
							url += GAMES_MENU_URLS[((List) pDisplayable).getSelectedIndex()];
						} else {
							url += APPS_MENU_URLS[((List) pDisplayable).getSelectedIndex()];
						}

						url = url + "&referrer_inst_id="+_instanceId+
							"&kuid="+_kuid;
						
						if (_midlet.platformRequest(url)) {
							saveExit();
							_midlet.notifyDestroyed();
						}
					}
				}
			}
			else if (_state == ENTER_sss_NUMBER_STATE) {
				// Any command other than OK, in practice Cancel, returns to the main menu.
				if (pCommand == CMD_OK) {
					TextBox screen = (TextBox) pDisplayable;
					_sssNumber = screen.getString();
					_state = sss_WAIT_STATE;
					Form waitScreen = new Form(XL_PLEASE_WAIT_TITLE);
					waitScreen.append(XL_SENDING_sss_TEXT+" "+_sssNumber+"...");
					waitScreen.addCommand(CMD_CANCEL);
					showScreen(waitScreen);
					_waitingForsss = true;
					// The send runs on its own thread so the wait screen with Cancel stays
					// responsive; run() reads _sssNumber and _state as they are at that moment.
					new Thread(this).start();
				} else {
					show();
				}
			}	else if (_state == ENTER_EMAIL_STATE) {
				if (pCommand == CMD_OK) {
					Form form = (Form) pDisplayable;
					// Fields are read by position, which relies on showTellAFriendEmailScreen
					// appending To before From.
					TextField toField = (TextField) form.get(0);
					TextField fromField = (TextField) form.get(1);

					// An empty To field leaves the form on screen and does nothing.
					if (toField.getString().trim().length() > 0) {
						String url = _mr_server+
							"/wip/email.html?to="+toField.getString().trim();
						if (fromField.getString().trim().length() > 0) {
							_thisEmail = fromField.getString().trim();
							url += "&from="+_thisEmail;
						}
					
						url += "&referrer_inst_id="+_instanceId+
							"&kuid="+_kuid;

						if (_midlet.platformRequest(url)) {
							saveExit();
							_midlet.notifyDestroyed();
							return;
						}

						// log email into db here
						saveRecordStore();
						
						_alertString = XL_SENDING_EMAIL;
						show();
					}
				} else {
					show();
				}
			} else if (_state == sss_WAIT_STATE) {
				// Any command on the wait screen clears the flag, so run() shows no result alert
				// afterwards.
				_waitingForsss = false;
				show();
			} else {
				// TODO: log error?
				// unknown state: go back to the menu
				show();
			}
		} catch (Exception e) {
			e.printStackTrace();
			showErrorScreen(e);
		}		
	}

	/**
	 * Phone number input limited to 20 characters; OK and Cancel are the two commands
	 * commandAction expects in ENTER_sss_NUMBER_STATE.
	 */
	private final void showTellAFriendsssScreen() {
		_state = ENTER_sss_NUMBER_STATE;
		TextBox screen = new TextBox(XL_PHONE_NUMBER_TITLE, "", 20, TextField.PHONENUMBER);
		screen.addCommand(CMD_OK);
		screen.addCommand(CMD_CANCEL);
		showScreen(screen);
	}

	private final void showTellAFriendEmailScreen() {
		_state = ENTER_EMAIL_STATE;
		Form screen = new Form(XL_SEND_EMAIL_TITLE);
		screen.append(new TextField(XL_TO_TEXT, "", 50, TextField.EMAILADDR));
		// The From field is prefilled with the email saved in the record store.
		screen.append(new TextField(XL_FROM_TEXT, _thisEmail, 50, TextField.EMAILADDR));
		screen.addCommand(CMD_OK);
		screen.addCommand(CMD_CANCEL);
		showScreen(screen);
	}

	/**
	 * Text wrapping lets longer entries show in full.
	 */
	private final void showTellAFriendMenu() {
		_state = TELL_A_FRIEND_MENU_STATE;
		List list = new List(XL_TELL_A_FRIEND_TITLE, List.IMPLICIT, TELL_A_FRIEND_MENU_CHOICES, null);
		list.setFitPolicy(List.TEXT_WRAP_ON);
		showScreen(list);
	}
	
	/**
	 * Shared between the UI thread and the send thread: commandAction sets it before starting the
	 * thread and clears it on cancel, and run() checks it before reporting.
	 */
	private boolean _waitingForsss;
	private String _sssNumber;
	
	/**
	 * Does nothing unless _state is still sss_WAIT_STATE when the thread runs; the connection is
	 * closed in finally whether or not the send succeeds.
	 */
	public void run() {
		if (_state == sss_WAIT_STATE) {
			try {
				String addr = "sss:"+"/"+"/"+
                _sssNumber;  // sss address can be phone number
				MessageConnection sender = (MessageConnection)Connector.open(addr);
				try {
					TextMessage msg = (TextMessage) sender.newMessage(MessageConnection.TEXT_MESSAGE);
					msg.setPayloadText(_mr_server+"/wipdir/Application/"+_productId+"/"+
					             "?src=sss_friend&referrer_inst_id="+_instanceId+
					             "&kuid="+_kuid);
          sender.send(msg);
				} finally {
          sender.close();
        }
        if (_waitingForsss) {
          _alertString = XL_sss_SENT_TEXT;
          show();
        }
			} catch (Exception ex) {
				if (_waitingForsss) {
					// The failure alert includes the exception message after the error prefix.
					_alertString = XL_sss_NOT_SENT_TEXT+"\n"+XL_ERROR_TEXT+" "+ex.getMessage();
					show();
				}
			}
		}		
	}
	
	/**
	 * The only command is OK, and in ERROR_STATE commandAction answers any command with
	 * callDestroyApp2(true).
	 */
	private final void showErrorScreen(Exception ex) {
		_state = ERROR_STATE;
		ex.printStackTrace();
		Form errorForm = new Form(XL_ERROR_TITLE);
		errorForm.append(XL_SORRY_ERROR_TEXT);
		errorForm.addCommand(CMD_OK);
		showScreen(errorForm);
	}
	
	/**
	 * Every screen gets this object as its listener; a pending alert is shown first and stays
	 * until dismissed, then the given screen appears.
	 */
	private final void showScreen(Displayable pDisplayable) {
		pDisplayable.setCommandListener(this);
		if (_alertString == null) {
			Display.getDisplay(_midlet).setCurrent(pDisplayable);
		} else {
			Alert alert = new Alert(MOBILE_RATED, _alertString, _alertImage, null);
			alert.setTimeout(Alert.FOREVER);
			Display.getDisplay(_midlet).setCurrent(alert, pDisplayable);
			_alertString = null;
			_alertImage = null;
		}
	}

  /**
   * Casts the MIDlet to CatchCock_2 and calls old_con then old_sa in that order; the cast fails
   * unless the host MIDlet is of that type.
   */
  public final void callStartApp() throws MIDletStateChangeException {
    ((CatchCock_2) _midlet).old_con();
    ((CatchCock_2) _midlet).old_sa();
  }
  
  /**
   * Forwards the flag unchanged to destroyApp2 on the host MIDlet cast to CatchCock_2.
   */
  public final void callDestroyApp2(boolean pUnconditional) {
    ((CatchCock_2) _midlet).destroyApp2(pUnconditional);
  }
	
}
