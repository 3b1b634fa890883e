package PriveNor;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.fail;

/**
 * Test helper: starts PriveNorMidlet in MicroEmulator's Headless mode, with a fresh in-memory
 * record store, and makes the calls that the phone window's buttons make.
 */
class Phone
{
	static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, SEND = -10, UP = -1, DOWN = -2, STAR = 42, POUND = 35;

	final PriveNorMidlet midlet;
	final DisplayAccess display;
	/** What the phone showed right after the start, before the splash timed out. */
	final Displayable first;

	Phone()
	{
		System.setProperty("java.awt.headless", "true");
		Headless.main(new String[] {"--appclassloader", "system", "PriveNor.PriveNorMidlet"});
		midlet = (PriveNorMidlet) MIDletBridge.getCurrentMIDlet();
		display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
		first = display.getCurrent();
		await(() -> display.getCurrent() == midlet.textscreen);
	}

	/** Presses and releases each key in turn, and waits until the program has handled them. */
	void press(int... keys)
	{
		for (int key : keys)
		{
			display.keyPressed(key);
			display.keyReleased(key);
		}
		handled();
	}

	/** Holds a key down until the program reaches a state, or for the editor's long press. */
	void hold(int key, BooleanSupplier until)
	{
		display.keyPressed(key);
		await(until);
		display.keyReleased(key);
		handled();
	}

	void hold(int key, int millis)
	{
		long end = System.currentTimeMillis() + millis;
		hold(key, () -> System.currentTimeMillis() > end);
	}

	/** Events reach the screens through the emulator's event queue: waits until it has run. */
	void handled()
	{
		CountDownLatch done = new CountDownLatch(1);
		display.getDisplay().callSerially(done::countDown);
		await(() -> done.getCount() == 0);
	}

	/** Waits, at most five seconds, for the program to reach a state. */
	static void await(BooleanSupplier state)
	{
		for (long end = System.currentTimeMillis() + 5000; !state.getAsBoolean(); )
		{
			if (System.currentTimeMillis() > end)
				fail("the program did not reach the awaited state");
			try { Thread.sleep(5); } catch (InterruptedException e) { throw new AssertionError(e); }
		}
	}

	/** Waits for a screen of the given kind and returns it. */
	<T> T await(Class<T> kind)
	{
		await(() -> kind.isInstance(display.getCurrent()));
		return kind.cast(display.getCurrent());
	}

	/** Waits for the List with this title. */
	List list(String title)
	{
		await(() -> display.getCurrent() instanceof List && ((List) display.getCurrent()).getTitle().equals(title));
		return (List) display.getCurrent();
	}

	/** Chooses an entry of the List with this title. */
	void select(String title, int index)
	{
		List list = list(title);
		list.setSelectedIndex(index, true);
		display.commandAction(List.SELECT_COMMAND, list);
		handled();
	}

	void back()
	{
		display.commandAction(midlet.back_cmd, display.getCurrent());
		handled();
	}

	/** From the editor or the plot: the left soft key to the menu, once the function is kept. */
	void menu(int entry)
	{
		press(LEFT_SOFT);
		saved();
		select("Menu", entry);
	}

	/** Waits until the editor's thread, which saves the function on leaving it, has ended. */
	void saved()
	{
		Thread save = midlet.textscreen.thread;
		await(() -> save == null || !save.isAlive());
	}

	/** The editor's text, cursor marker included. */
	String text()
	{
		return (String) field(midlet.textscreen, "string");
	}

	/** The texts that a screen paints, in order, painted on the emulator's event thread. */
	java.util.List<String> strings(Consumer<Graphics> screen)
	{
		final java.util.List<String> texts = new ArrayList<>();
		display.getDisplay().callSerially(() -> screen.accept(new Graphics()
		{
			@Override
			public void setFont(Font font) {}

			@Override
			public Font getFont()
			{
				return Font.getDefaultFont();
			}

			@Override
			public void setColor(int red, int green, int blue) {}

			@Override
			public void fillRect(int x, int y, int width, int height) {}

			@Override
			public void drawString(String text, int x, int y, int anchor)
			{
				texts.add(text);
			}
		}));
		handled();
		return texts;
	}

	static Object field(Object owner, String name)
	{
		try
		{
			Field f = owner.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(owner);
		}
		catch (ReflectiveOperationException e)
		{
			throw new AssertionError(e);
		}
	}

	/** The records of the store "Function", record 1 first. */
	static String[] records()
	{
		try
		{
			RecordStore store = RecordStore.openRecordStore("Function", true);
			String[] out = new String[store.getNumRecords()];
			for (int id = 1; id <= out.length; id++)
				out[id - 1] = new String(store.getRecord(id));
			store.closeRecordStore();
			return out;
		}
		catch (Exception e)
		{
			throw new AssertionError(e);
		}
	}
}
