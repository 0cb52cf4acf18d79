package CatchCock;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.MobileRated;

/**
 * The game's MIDlet, started by the phone. MobileRated's menu stands in front of the game. The
 * game's play is not in these files: its screen is a blank placeholder whose Exit command shows
 * MobileRated's exit menu.
 */
public class CatchCock_2 extends MIDlet implements CommandListener
{
	private static final Command CMD_EXIT = new Command("Exit", Command.EXIT, 0);

	private Form _screen;

	protected void startApp() throws MIDletStateChangeException {
		MobileRated.mr_startApp(this);
	}

	protected void pauseApp() { }

	/**
	 * A conditional destroy that put up the exit menu refuses, so the MIDlet stays.
	 */
	protected void destroyApp(boolean pUnconditional) throws MIDletStateChangeException {
		if (MobileRated.mr_destroyApp(pUnconditional)) {
			throw new MIDletStateChangeException();
		}
	}

	/** The game's constructor: builds its screen. */
	public void old_con() {
		_screen = new Form("CatchCock");
		_screen.addCommand(CMD_EXIT);
		_screen.setCommandListener(this);
	}

	/** The game's startApp(): shows its screen. */
	public void old_sa() throws MIDletStateChangeException {
		Display.getDisplay(this).setCurrent(_screen);
	}

	/** The game's destroyApp(): ends the MIDlet. */
	public void destroyApp2(boolean pUnconditional) {
		notifyDestroyed();
	}

	public void commandAction(Command pCommand, Displayable pDisplayable) {
		MobileRated.mr_notifyDestroyed();
	}
}
