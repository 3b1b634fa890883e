/*
 * Drives the MIDlet through the Phone helper, one test per job, by pressing keys and then reading
 * what the user would see: the editor's text, the painted strings, the list entries and the record
 * store. Each test gets a fresh Phone. stop puts back the static Float.precision and
 * Float.punctual, since they outlive a test. plot, awaitColumns and legend wrap the common waits.
 * The plot computes its columns off the event thread, so the assertions on it poll rather than
 * read once.
 */
package PriveNor;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static PriveNor.Phone.DOWN;
import static PriveNor.Phone.LEFT_SOFT;
import static PriveNor.Phone.POUND;
import static PriveNor.Phone.RIGHT_SOFT;
import static PriveNor.Phone.SEND;
import static PriveNor.Phone.STAR;
import static PriveNor.Phone.UP;

/** One test for each job of ../shared/JOBS.md, driving the MIDlet as the phone does. */
public class JobsTest
{
	/**
	 * Rebuilt before every test, so each test starts in the editor with the default function
	 * "\sin\x|".
	 */
	Phone phone;

	@Before
	public void start()
	{
		phone = new Phone();
	}

	@After
	public void stop()
	{
		phone.midlet.drawscreen.thread = null;
		// Static, so a test that changes them would change every later test; 5 and false are the
		// values that RulesTest restores as well.
		Float.precision = 5;
		Float.punctual = false;
	}

	/** Sends the editor's function to the plot and waits until every column is computed. */
	DrawScreen plot()
	{
		phone.press(SEND);
		phone.await(DrawScreen.class);
		// SEND only queues the plot; the test treats calc going negative as every column being
		// computed.
		Phone.await(() -> phone.midlet.drawscreen.calc < 0);
		return phone.midlet.drawscreen;
	}

	static double value(Float f)
	{
		// Reads a Float as a double, value times 2^power, so value 3 with power -1 gives 1.5.
		return f.value * Math.pow(2, f.power);
	}

	/** Waits until the plot is complete and every column holds f(xstart + column * step). */
	static void awaitColumns(DrawScreen screen, java.util.function.DoubleUnaryOperator f)
	{
		// Polls until every column is within 1e-4 of f and calc is negative, so a screen that is
		// still refilling after a pan or zoom fails here and is retried until Phone.await's limit.
		Phone.await(() ->
		{
			for (int i = 0; i < screen.width; i++)
				if (Math.abs(f.applyAsDouble(value(screen.xstart) + i * value(screen.step)) - value(screen.data[i])) > 1e-4)
					return false;
			return screen.calc < 0;
		});
	}

	/** The three rows of the palette's legend that the editor paints at the bottom. */
	java.util.List<String> legend()
	{
		java.util.List<String> rows = phone.strings(phone.midlet.textscreen::paint);
		// This relies on the legend being the last three strings that the editor paints.
		return rows.subList(rows.size() - 3, rows.size());
	}

	@Test
	public void startShowsTheSplashThenTheEditorWithTheDefaultFunction()
	{
		// first was captured before the splash timed out; the constructor then waited for the
		// editor.
		assertTrue(phone.first instanceof Alert);
		assertEquals("PriveNor", ((Alert) phone.first).getTitle());
		assertTrue(((Alert) phone.first).getString().startsWith("Ver: 1.0"));
		// Tokens are written between backslashes, and | marks the cursor.
		assertEquals("\\sin\\x|", phone.text());
	}

	@Test
	public void editInsertsFromThePalettesWithDigitsOnALongPress()
	{
		// The first palette gives "+" on '2' and x on '1', as its legend row "x + -" shows.
		phone.press('2', '1');
		assertEquals("x     +     -", legend().get(0));
		phone.press(STAR);
		assertEquals("sin  cos   tan", legend().get(0));
		phone.press('3', '1');
		assertEquals("\\sin\\x+x\\tan\\x|", phone.text());
		phone.press(STAR, STAR);
		assertEquals("!    sum    k", legend().get(0));
		phone.press('2');
		// Held for 400 ms, longer than a plain press, '3' inserts the digit itself. The sum
		// arrived with its three fields "[\|;;]" and the cursor in the first one.
		phone.hold('3', 400);
		phone.press(POUND, '5');
		assertEquals("\\sin\\x+x\\tan\\x\\sum[\\3,5|;;]", phone.text());
		assertEquals("1     2     3", legend().get(0));
		// a held erase repeats, up to the opening of the bracket
		phone.hold(RIGHT_SOFT, 600);
		// The erase removes "3,5" but stops at the sum's first field, so the sum itself stays.
		assertEquals("\\sin\\x+x\\tan\\x\\sum[\\|;;]", phone.text());
	}

	@Test
	public void leavingTheEditorKeepsTheFunctionForTheNextStart()
	{
		// UP moves the cursor one token left; LEFT_SOFT leaves the editor, which stores the text,
		// cursor included, as the only record.
		phone.press('2', '1', UP, LEFT_SOFT);
		phone.saved();
		assertArrayEquals(new String[] {"\\sin\\x+|x"}, Phone.records());
		TextScreen next = new TextScreen(phone.midlet);
		// A new editor that loads from the store gets back the same text and cursor position.
		next.load();
		assertEquals("\\sin\\x+|x", Phone.field(next, "string"));

		phone.back();
		phone.await(TextScreen.class);
		// SEND also stores the text: the one record is replaced, not added to.
		phone.press('1', SEND);
		phone.saved();
		assertArrayEquals(new String[] {"\\sin\\x+x|x"}, Phone.records());
	}

	@Test
	public void drawPlotsTheFunctionAndRefusesWrongInput()
	{
		// The long press inserts the digit 2, giving "sinx2".
		phone.hold('2', 400);
		phone.press(SEND);
		// "sinx2" does not parse: no plotting, the editor's state and text stay
		assertNull(phone.midlet.drawscreen.thread);
		assertEquals((byte) 0, Phone.field(phone.midlet, "mode"));
		assertEquals("\\sin\\x2|", phone.text());
		// the emulator shows the queued draw screen over the alert; send leads back
		phone.await(DrawScreen.class);
		phone.press(SEND);
		phone.await(TextScreen.class);

		// Three erases empty the editor: 2, x and then sin.
		phone.press(RIGHT_SOFT, RIGHT_SOFT, RIGHT_SOFT);
		phone.hold('2', 400);
		phone.press(STAR, STAR, '3', '1', '2', '0', '1');
		assertEquals("2\\tan\\x+\\sqrt\\x|", phone.text());
		DrawScreen screen = plot();
		// x = -14 + column / 6, so column 90 is x = 1: 2 tan 1 + 1
		assertEquals(4.114815, value(screen.data[90]), 1e-5);
		// Column 83 is x = -14 + 83/6 ≈ -0.17, where sqrt has no value.
		assertFalse(screen.valid[83]);

		Image image = Image.createImage(screen.width, screen.height);
		screen.paint(image.getGraphics());
		int[] pixel = new int[1];
		// Column 84 is x = 0, so the y axis is drawn in black there.
		image.getRGB(pixel, 0, 1, 84, 0, 1, 1);
		assertEquals("y axis", 0, pixel[0] & 0xffffff);
		image.getRGB(pixel, 0, 1, 83, 110, 1, 1);
		assertEquals("invalid column on the x axis", 0xff0000, pixel[0] & 0xffffff);
		// Row 110 is the x axis. 4.1148 × 6 ≈ 24.7 is drawn 25 rows above it.
		image.getRGB(pixel, 0, 1, 90, 110 - 25, 1, 1);
		assertEquals("the point at x = 1, 25 levels of 1/6 up", 0, pixel[0] & 0xffffff);
	}

	@Test
	public void theKeysMoveZoomAndRestoreThePlot()
	{
		DrawScreen screen = plot();
		// '6' pans right; the key is held until xstart has moved past its start value of -14.
		phone.hold('6', () -> value(screen.xstart) > -14);
		awaitColumns(screen, Math::sin);
		// '2' pans up, and DOWN widens the step. The zoom must keep the x centre within 1e-4.
		phone.hold('2', () -> value(screen.ystart) > -110 / 6.0);
		double centre = value(screen.xstart) + value(screen.step) * screen.width / 2;
		phone.hold(DOWN, () -> value(screen.step) > 1 / 6.0);
		awaitColumns(screen, Math::sin);
		assertEquals(centre, value(screen.xstart) + value(screen.step) * screen.width / 2, 1e-4);

		// '5' restores the start view: xstart -14, ystart -110/6, and a step of 1/6.
		phone.press('5');
		Phone.await(() -> value(screen.xstart) == -14 && screen.calc < 0);
		assertEquals(-110 / 6.0, value(screen.ystart), 1e-6);
		assertEquals(1 / 6.0, value(screen.step), 1e-6);
		phone.press(POUND);
		Phone.await(() -> !screen.cont);
		phone.press('0');
		// '0' switches Float to punctual mode, and the columns must still match sin after the
		// recompute.
		assertTrue(Float.punctual);
		awaitColumns(screen, Math::sin);

		phone.press(LEFT_SOFT);
		assertEquals("Function", phone.list("Menu").getString(0));
		phone.select("Menu", 0);
		phone.await(TextScreen.class);
	}

	@Test
	public void theDataScreenShowsTheViewThenMaximumMinimumAndRoot()
	{
		DrawScreen screen = plot();
		phone.press(RIGHT_SOFT);
		java.util.List<String> page = phone.strings(screen::paint);
		assertEquals("Xstart: -14", page.get(0));
		// Xend is -14 + 29.333333. Ystart and Yend are ±110/6, and "X/Ystep: 1" because both axes
		// use the step 1/6.
		assertEquals("Xend: 15.333333", page.get(1));
		assertEquals("Ystart: -18.333333", page.get(2));
		assertEquals("Yend: 18.333333", page.get(3));
		assertEquals("X/Ystep: 1", page.get(4));
		// DOWN turns to the second page, which holds the maximum, the minimum and a root.
		phone.press(DOWN);
		// the page is painted again while 6 pans the plot
		phone.display.keyPressed('6');
		// Each of the 100 repaints, made while the pan recomputes, must still name a true maximum
		// (sin = 1), a minimum (sin = -1) and a root. substring(8) and substring(6) skip each
		// row's label.
		for (int i = 0; i < 100; i++)
		{
			page = phone.strings(screen::paint);
			assertTrue(page.get(0).startsWith("Max at: "));
			assertEquals(1, Math.sin(Double.parseDouble(page.get(0).substring(8))), 1e-6);
			assertEquals(1, Double.parseDouble(page.get(1)), 1e-5);
			assertEquals(-1, Math.sin(Double.parseDouble(page.get(2).substring(8))), 1e-6);
			assertEquals(-1, Double.parseDouble(page.get(3)), 1e-5);
			assertTrue(page.get(4).startsWith("root: "));
			assertEquals(0, Math.sin(Double.parseDouble(page.get(4).substring(6))), 1e-4);
		}
		phone.display.keyReleased('6');
		awaitColumns(screen, Math::sin);
		// UP returns to the first page.
		phone.press(UP);
		assertTrue(phone.strings(screen::paint).get(0).startsWith("Xstart: "));
	}

	@Test
	public void theTableListsZeroToHundredAndSelectJumpsTenRows() throws InterruptedException
	{
		// Erasing and then typing gives the function x², so row 7 reads "7>49".
		phone.press(RIGHT_SOFT, RIGHT_SOFT, RIGHT_SOFT, '1', '6');
		phone.hold('2', 400);
		phone.menu(1);
		List table = phone.list("Table");
		// The table fills in the background until it holds rows 0 to 100, that is 101 rows.
		Phone.await(() -> table.size() == 101);
		assertEquals("0>0", table.getString(0));
		assertEquals("7>49", table.getString(7));
		assertEquals("100>10000", table.getString(100));
		phone.select("Table", 0);
		assertEquals(10, table.getSelectedIndex());
		// From row 95, a jump of ten would pass row 100, so the selection goes back to row 0.
		phone.select("Table", 95);
		assertEquals(0, table.getSelectedIndex());
		phone.back();
		phone.list("Menu");

		// Back stops the filling
		phone.select("Menu", 1);
		List second = phone.list("Table");
		phone.back();
		phone.list("Menu");
		// The row count read 50 ms after Back must not grow over the next 100 ms, and it must stay
		// short of 101.
		Thread.sleep(50);
		int rows = second.size();
		Thread.sleep(100);
		assertEquals(rows, second.size());
		assertTrue(rows < 101);
	}

	@Test
	public void saveAddsTheFunctionAsANewRecord()
	{
		phone.menu(2);
		assertEquals("Saved successfully!", phone.await(Alert.class).getString());
		// menu() has already waited for the editor's own record, so Save adds a second, equal
		// record.
		assertArrayEquals(new String[] {"\\sin\\x|", "\\sin\\x|"}, Phone.records());
		phone.list("Menu");
	}

	@Test
	public void loadListsTheSavedFunctionsToLoadOrDelete()
	{
		phone.menu(3);
		// The editor's own record is not listed, so the list starts empty.
		assertEquals(0, phone.list("Load").size());
		phone.back();
		phone.select("Menu", 2);
		phone.await(Alert.class);
		phone.list("Menu");
		phone.back();
		phone.await(TextScreen.class);
		phone.press('2', '1');
		// Records now hold "sinx" and then "sinx+x", listed in format's plain form without marks.
		phone.menu(2);

		phone.select("Menu", 3);
		List load = phone.list("Load");
		assertArrayEquals(new String[] {"sinx", "sinx+x"}, new String[] {load.getString(0), load.getString(1)});
		phone.select("Load", 0);
		phone.select("Load or delete?", 1);
		assertEquals("Deleted!", phone.await(Alert.class).getString());
		// choosing an entry leaves the function of the editor to the menu: Save keeps it
		phone.select("Menu", 2);
		assertEquals("\\sin\\x+x|", Phone.records()[3]);
		phone.select("Menu", 3);
		// After the delete and one more Save, the list again holds two entries. Loading the first
		// puts "\sin\x+x|" back in the editor.
		assertEquals(2, phone.list("Load").size());
		phone.select("Load", 0);
		phone.select("Load or delete?", 0);
		phone.await(TextScreen.class);
		assertEquals("\\sin\\x+x|", phone.text());
	}

	@Test
	public void integralPrecisionPicksTheNumberOfValues()
	{
		phone.menu(4);
		assertEquals(0, phone.list("Integral precision").getSelectedIndex());
		// Index 0 goes with the default precision of 5, and index 2 sets 7. The list shows the
		// choice again when reopened.
		phone.select("Integral precision", 2);
		phone.list("Menu");
		assertEquals(7, Float.precision);
		phone.select("Menu", 4);
		assertEquals(2, phone.list("Integral precision").getSelectedIndex());
		phone.back();
		phone.list("Menu");
	}

	@Test
	public void helpBackAndExit()
	{
		phone.menu(5);
		Alert help = phone.await(Alert.class);
		assertTrue(help.getString().startsWith("It's a function drawer program."));
		// Dismissing the help returns to the menu, and Back from the menu returns to the screen it
		// was opened from.
		phone.display.commandAction(Alert.DISMISS_COMMAND, help);
		phone.list("Menu");
		phone.back();
		phone.await(TextScreen.class);

		phone.press(SEND);
		phone.await(DrawScreen.class);
		phone.press(LEFT_SOFT);
		phone.list("Menu");
		phone.back();
		phone.await(DrawScreen.class);

		// the emulator's event queue ends with the MIDlet, so Exit is chosen without waiting on it
		phone.press(LEFT_SOFT);
		List menu = phone.list("Menu");
		menu.setSelectedIndex(6, true);
		phone.display.commandAction(List.SELECT_COMMAND, menu);
		// Exit counts as done once the emulator no longer holds a context for the MIDlet.
		Phone.await(() -> MIDletBridge.getMIDletContext(phone.midlet) == null);
	}

	@Test
	public void aSumTypedOnTheKeypadIsAConstantOnTheDataScreen()
	{
		phone.press(RIGHT_SOFT, RIGHT_SOFT, RIGHT_SOFT, STAR, STAR, '2', STAR, STAR, '3', '6');
		phone.hold('2', 400);
		phone.press(DOWN, '1', DOWN, '4');
		// Typed on the keypad: sum over k of k² from 1 to 4. DOWN moves from field to field.
		assertEquals("\\sum[\\\\k\\^2;1;4|]", phone.text());
		DrawScreen screen = plot();
		phone.press(RIGHT_SOFT);
		// 1 + 4 + 9 + 16 = 30. The sixth row of the data screen shows it as a constant.
		assertEquals("x=30", phone.strings(screen::paint).get(5));
	}
}
