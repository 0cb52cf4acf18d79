/*
 * Drives the MobileRated menu from end to end: each test launches CatchCock_2 in MicroEmulator's
 * headless phone, polls until the expected screen is current, then hands in list selections and
 * soft-key commands through the display as key presses would. A Message listener, set once in the
 * static block, queues every URL the MIDlet asks the phone to open, so a test clears the queue,
 * acts, and then waits for the next URL. The saved record is read back from the record store to
 * check the normal-end flag, the kuid and the From address. Before each test the MobileRated
 * instance field is cleared and the phone's home folder is deleted, so no state carries over from
 * an earlier launch.
 */
package CatchCock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;
import org.microemu.device.ui.CommandUI;
import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.io.ConnectorDelegate;

import unnamed.MobileRated;

/**
 * The MobileRated menu in front of the game, started in MicroEmulator's headless phone, with
 * commands handed in as the phone's keys do.
 */
public class MobileRatedTest
{
	/**
	 * MicroEmulator reports a platform request as a message whose text starts with this prefix;
	 * the listener cuts the prefix off and keeps only the URL.
	 */
	private static final String URL_REQUEST = "MIDlet requests that the device handle the following URL: ";
	private static final String SERVER = "http://www.apphub.example";

	/**
	 * Shared by every test for the whole JVM, so it is cleared before each action whose URL is
	 * awaited; a URL left over from an earlier action would otherwise answer.
	 */
	private static final BlockingQueue<String> _urls = new LinkedBlockingQueue<String>();
	private static final File HOME = new File("target", "phone");

	static {
		// The phone keeps its files under user.home, as the .microemulator path used in the error
		// test shows, so file-backed record stores land under target/phone, where freshPhone can
		// delete them.
		System.setProperty("user.home", HOME.getAbsolutePath());
		System.setProperty("java.awt.headless", "true");
		// Added once, because the listener receives every message the emulator posts; anything
		// that is not a URL request is ignored.
		Message.addListener((pLevel, pTitle, pText, pThrowable) -> {
			if (pText.startsWith(URL_REQUEST)) {
				_urls.add(pText.substring(URL_REQUEST.length()));
			}
		});
	}

	/** A new phone: no instance left from an earlier launch, and no record store on file. */
	@Before
	public void freshPhone() throws Exception {
		// Only once an emulator has run, which means a MIDlet was launched earlier in this JVM;
		// the static field is set to null by reflection so the next launch finds no instance.
		if (MIDletBridge.getMicroEmulator() != null) {
			Field instance = MobileRated.class.getDeclaredField("_mobileRated");
			instance.setAccessible(true);
			instance.set(null, null);
		}
		// Removes the record stores that a launch with "file" left behind.
		delete(HOME);
	}

	private static void delete(File pFile) {
		File[] files = pFile.listFiles();
		// listFiles returns null for a plain file or a missing path, so the loop is skipped and
		// only that entry is deleted; a delete that fails is ignored.
		for (int i = 0; files != null && i < files.length; i++) {
			delete(files[i]);
		}
		pFile.delete();
	}

	private static List launch(String pRms) throws Exception {
		// The --rms choice matters: "memory" starts each launch empty, while "file" lets the store
		// outlive a launch and lets the file system break it.
		Headless.main(new String[] { "--rms", pRms, "--appclassloader", "system", CatchCock_2.class.getName() });
		return screen(List.class, "MobileRated");
	}

	private static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	/** Waits for the phone to show a screen of this type and title. */
	private static <T extends Displayable> T screen(Class<T> pType, String pTitle) throws Exception {
		// Up to 100 polls of 50 ms each, about five seconds, because screen changes arrive on the
		// emulator's own thread; display() is null until the MIDlet is running.
		for (int i = 0; i < 100; i++) {
			Displayable current = display() == null ? null : display().getCurrent();
			// Both the type and the title must match, because the Alert and the menu List are both
			// titled MobileRated.
			if (pType.isInstance(current) && pTitle.equals(current.getTitle())) {
				return pType.cast(current);
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no " + pType.getSimpleName() + " " + pTitle + ": " + display().getCurrent());
	}

	private static void select(List pList, String pLabel) {
		// indexOf returns -1 for a missing label, so the assertion fails with that label as its
		// message.
		int index = items(pList).indexOf(pLabel);
		assertTrue(pLabel, index >= 0);
		// The selection is set first, then SELECT_COMMAND is sent, which is what an implicit List
		// delivers when an entry is chosen.
		pList.setSelectedIndex(index, true);
		display().commandAction(List.SELECT_COMMAND, pList);
	}

	/** Presses the soft key with this label on the current screen. */
	private static void press(String pLabel) {
		// The commands come from the current screen's UI, and the first one whose label matches is
		// used.
		for (Object ui : display().getCurrentUI().getCommandsUI()) {
			Command command = ((CommandUI) ui).getCommand();
			if (command.getLabel().equals(pLabel)) {
				display().commandAction(command, display().getCurrent());
				return;
			}
		}
		throw new AssertionError("no command " + pLabel);
	}

	private static java.util.List<String> items(List pList) {
		java.util.List<String> items = new ArrayList<String>();
		for (int i = 0; i < pList.size(); i++) {
			items.add(pList.getString(i));
		}
		return items;
	}

	/** Selects the label and returns the URL that the phone is asked to open. */
	private static String opened(List pList, String pLabel) throws Exception {
		_urls.clear();
		select(pList, pLabel);
		// Returns null if no URL arrives within five seconds, and the caller's assertEquals then
		// fails.
		return _urls.poll(5, TimeUnit.SECONDS);
	}

	/** Dismisses the alert that stands over the menu, and returns its text. */
	private static String dismissAlert() throws Exception {
		Alert alert = screen(Alert.class, "MobileRated");
		display().commandAction(Alert.DISMISS_COMMAND, alert);
		// Waits until the menu is back, so the caller's next step acts on the menu and not on the
		// alert.
		screen(List.class, "MobileRated");
		return alert.getString();
	}

	/** The record: ended normally, kuid, From address. */
	private static Object[] record() throws Exception {
		// false means the store is not created, so this throws when nothing has been saved yet.
		RecordStore store = RecordStore.openRecordStore("kal_mr16", false);
		try {
			DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(
				store.getRecord(store.enumerateRecords(null, null, false).nextRecordId())));
			// Fields are read in the order flag, kuid, From; this order must match the way
			// MobileRated writes the record.
			return new Object[] { in.readBoolean(), in.readUTF(), in.readUTF() };
		} finally {
			store.closeRecordStore();
		}
	}

	private static String kuid() throws Exception {
		return (String) record()[1];
	}

	@Test
	public void launchShowsStartMenuAndCreatesKuid() throws Exception {
		assertEquals(Arrays.asList("Start", "Rate It [link]", "Tell-A-Friend", "More Free Games", "More Free Apps",
			"Cool Stuff [link]", "Latest Version? [link]", "Exit"), items(launch("memory")));
		// The kuid is digits, one or two dashes, then digits, for example "123-456" or "123--456".
		assertTrue(kuid(), kuid().matches("\\d+--?\\d+"));
		// A fresh launch records that the MIDlet has not ended normally.
		assertEquals(false, record()[0]);
	}

	@Test
	public void startShowsTheGame() throws Exception {
		select(launch("memory"), "Start");
		screen(Form.class, "CatchCock");
	}

	@Test
	public void rateItOpensReviewPageAndMenuStays() throws Exception {
		List menu = launch("memory");
		assertEquals(SERVER + "/wip/review_edit.html?product_id=13039&instance_id=154043", opened(menu, "Rate It [link]"));
		// Following a link leaves the menu itself as the current screen.
		assertEquals(menu, display().getCurrent());
	}

	@Test
	public void coolStuffOpensOtherPage() throws Exception {
		List menu = launch("memory");
		assertEquals(SERVER + "/wip/other.html?referrer_inst_id=154043&kuid=" + kuid(), opened(menu, "Cool Stuff [link]"));
	}

	@Test
	public void latestVersionOpensProductPage() throws Exception {
		List menu = launch("memory");
		assertEquals(SERVER + "/wipdir/Application/13039/?src=check_latest&referrer_inst_id=154043&kuid=" + kuid(),
			opened(menu, "Latest Version? [link]"));
	}

	@Test
	public void moreFreeGamesLinksAndBack() throws Exception {
		select(launch("memory"), "More Free Games");
		List games = screen(List.class, "Free Games");
		assertEquals(7, games.size());
		assertEquals(SERVER + "/wipdir/Applications/Games/?sort=New&referrer_inst_id=154043&kuid=" + kuid(),
			opened(games, "New [link]"));
		select(games, "Back");
		screen(List.class, "MobileRated");
	}

	@Test
	public void moreFreeAppsLinks() throws Exception {
		select(launch("memory"), "More Free Apps");
		assertEquals(SERVER + "/wipdir/Applications/Apps/?sort=Rating&referrer_inst_id=154043&kuid=" + kuid(),
			opened(screen(List.class, "Free Apps"), "Top Rated [link]"));
	}

	@Test
	public void tellAFriendMenuAndBack() throws Exception {
		select(launch("memory"), "Tell-A-Friend");
		List menu = screen(List.class, "TELL A FRIEND");
		assertEquals(Arrays.asList("Send sss", "Send Email", "Back"), items(menu));
		select(menu, "Back");
		screen(List.class, "MobileRated");
	}

	private static Form emailForm(List pMenu) throws Exception {
		select(pMenu, "Tell-A-Friend");
		select(screen(List.class, "TELL A FRIEND"), "Send Email");
		return screen(Form.class, "SEND EMAIL:");
	}

	/** Fills in the email form and presses OK, returning the URL that the phone is asked to open. */
	private static String sendEmail(List pMenu, String pTo, String pFrom) throws Exception {
		// Item 0 of the form is the To field and item 1 is From.
		Form form = emailForm(pMenu);
		((TextField) form.get(0)).setString(pTo);
		((TextField) form.get(1)).setString(pFrom);
		_urls.clear();
		press("OK");
		return _urls.poll(5, TimeUnit.SECONDS);
	}

	@Test
	public void sendEmailOpensEmailPageAndKeepsFrom() throws Exception {
		List menu = launch("memory");
		assertEquals(SERVER + "/wip/email.html?to=friend@example.com&from=me@example.com&referrer_inst_id=154043&kuid="
			+ kuid(), sendEmail(menu, "friend@example.com", "me@example.com"));
		assertEquals("Sending email!", dismissAlert());
		// The From address is saved in the record and used to fill in the form the next time it is
		// opened.
		assertEquals("me@example.com", record()[2]);
		Form form = emailForm(screen(List.class, "MobileRated"));
		assertEquals("me@example.com", ((TextField) form.get(1)).getString());
		press("OK");
		// This second OK does not leave the form; only Cancel leads back to the menu.
		assertEquals(form, display().getCurrent());
		press("Cancel");
		screen(List.class, "MobileRated");
	}

	private static TextBox phoneBox() throws Exception {
		select(screen(List.class, "MobileRated"), "Tell-A-Friend");
		select(screen(List.class, "TELL A FRIEND"), "Send sss");
		return screen(TextBox.class, "PHONE #");
	}

	private static String sendsss(String pNumber) throws Exception {
		phoneBox().setString(pNumber);
		press("OK");
		return dismissAlert();
	}

	@Test
	public void sendsssTextsProductLinkToNumber() throws Exception {
		launch("memory");
		// The phone opens sss:// only once the wait screen is up, as a real network takes that long:
		// MicroEmulator can lose the wait screen's setCurrent to a send that ends at once.
		ConnectorDelegate phone = ImplFactory.getCGFImplementation("sss://");
		// Every call on the sss scheme waits until PLEASE WAIT is shown, then waits for a
		// callSerially task, which runs only after the display has handled the events queued
		// before it, and only then goes on to the original delegate.
		Object slowNetwork = Proxy.newProxyInstance(getClass().getClassLoader(),
			new Class<?>[] { ConnectorDelegate.class }, (pProxy, pMethod, pArguments) -> {
				screen(Form.class, "PLEASE WAIT");
				CountDownLatch shown = new CountDownLatch(1);
				display().getDisplay().callSerially(shown::countDown);
				shown.await();
				return pMethod.invoke(phone, pArguments);
			});
		// Unregistered in the finally block, so later tests reach the original delegate again.
		ImplFactory.registerGCF("sss", slowNetwork);
		PrintStream out = System.out;
		ByteArrayOutputStream network = new ByteArrayOutputStream();
		// Connection.send prints each delivered message's address and text to standard output, so
		// the output is captured to check what was sent.
		System.setOut(new PrintStream(network, true));
		try {
			assertEquals("sss sent!", sendsss("+5551234"));
			assertEquals("sss sent!", sendsss("5551234"));
			// With an empty number send throws an IOException, and the alert shows "sss not sent."
			// with the error text after it.
			assertTrue(sendsss("").startsWith("sss not sent.\nError: "));
		} finally {
			System.setOut(out);
			ImplFactory.unregistedGCF("sss", slowNetwork);
		}
		assertTrue(network.toString(), network.toString().contains("sss://+5551234 " + SERVER
			+ "/wipdir/Application/13039/?src=sss_friend&referrer_inst_id=154043&kuid=" + kuid()));
		// a number without its own '+' is sent as typed, with no country prefix added
		assertTrue(network.toString(), network.toString().contains("sss://5551234 "));
		phoneBox();
		press("Cancel");
		screen(List.class, "MobileRated");
	}

	@Test
	public void exitSavesNormalEndAndEndsMidlet() throws Exception {
		select(launch("memory"), "Exit");
		// Exit from the menu saves the normal-end flag before ending the MIDlet.
		assertEquals(true, record()[0]);
		assertTrue(! (MIDletBridge.getCurrentMIDlet() instanceof CatchCock_2));
	}

	@Test
	public void exitMenuFromGameAndConditionalDestroy() throws Exception {
		select(launch("memory"), "Start");
		screen(Form.class, "CatchCock");
		press("Exit");
		List endMenu = screen(List.class, "MobileRated");
		// The exit menu puts Exit first and has no Start entry.
		assertEquals("Exit", endMenu.getString(0));
		assertTrue(! items(endMenu).contains("Start"));
		try {
			// A conditional destroy while the exit menu is up throws, and the menu stays on
			// screen.
			MIDletBridge.getMIDletAccess().destroyApp(false);
			throw new AssertionError("the MIDlet did not stay");
		} catch (MIDletStateChangeException ex) {
			assertEquals("Exit", screen(List.class, "MobileRated").getString(0));
		}
		MIDletBridge.getMIDletAccess().destroyApp(true);
		// An unconditional destroy ends the MIDlet without saving a normal end.
		assertEquals(false, record()[0]);
	}

	@Test
	public void recordStoreKeepsKuidAndFromAcrossLaunches() throws Exception {
		List menu = launch("file");
		String kuid = kuid();
		sendEmail(menu, "friend@example.com", "me@example.com");
		dismissAlert();
		select(screen(List.class, "MobileRated"), "Exit");
		assertEquals(true, record()[0]);

		assertEquals("me@example.com", ((TextField) emailForm(launch("file")).get(1)).getString());
		// The second launch sets the flag back to false but keeps the kuid and the From address.
		assertEquals(Arrays.asList(false, kuid, "me@example.com"), Arrays.asList(record()));
	}

	@Test
	public void errorInCommandShowsErrorScreenWhoseOkEndsMidlet() throws Exception {
		List menu = launch("file");
		// the record store's folder replaced by a plain file: the next save throws
		File suite = new File(HOME, ".microemulator/suite-null");
		delete(suite);
		assertTrue(suite.createNewFile());
		// With an empty From the save is tried, and it throws because the store's folder is now a
		// plain file.
		sendEmail(menu, "friend@example.com", "");
		assertEquals("Sorry, an error has occurred. Please try again later.",
			((StringItem) screen(Form.class, "ERROR").get(0)).getText());
		// OK on the error screen ends the MIDlet.
		press("OK");
		assertTrue(! (MIDletBridge.getCurrentMIDlet() instanceof CatchCock_2));
	}
}
