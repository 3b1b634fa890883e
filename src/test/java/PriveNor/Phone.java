package PriveNor;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Displayable;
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
	static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, SEND = -10, UP = -1, DOWN = -2;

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

	/** Presses and releases each key in turn. */
	void press(int... keys)
	{
		for (int key : keys)
		{
			display.keyPressed(key);
			display.keyReleased(key);
		}
	}

	/** Holds a key down past the editor's 200 ms long-press delay. */
	void hold(int key, int millis) throws InterruptedException
	{
		display.keyPressed(key);
		Thread.sleep(millis);
		display.keyReleased(key);
	}

	/** Waits, at most five seconds, for the program to reach a state. */
	static void await(BooleanSupplier state)
	{
		for (long end = System.currentTimeMillis() + 5000; !state.getAsBoolean(); )
		{
			if (System.currentTimeMillis() > end)
				fail("the program did not reach the awaited state");
			try { Thread.sleep(10); } catch (InterruptedException e) { throw new RuntimeException(e); }
		}
	}

	/** Waits for a screen of the given kind and returns it. */
	<T> T await(Class<T> kind)
	{
		await(() -> kind.isInstance(display.getCurrent()));
		return kind.cast(display.getCurrent());
	}

	/** Chooses an entry of the List on screen. */
	void select(int index)
	{
		List list = await(List.class);
		list.setSelectedIndex(index, true);
		display.commandAction(List.SELECT_COMMAND, list);
	}

	void back()
	{
		display.commandAction(midlet.back_cmd, display.getCurrent());
	}

	/** From the editor: the left soft key opens the menu, then an entry is chosen. */
	void menu(int entry)
	{
		press(LEFT_SOFT);
		await(() -> display.getCurrent() instanceof List && ((List) display.getCurrent()).size() == 7);
		select(entry);
	}

	/** The editor's text, cursor marker included. */
	String text()
	{
		return (String) field(midlet.textscreen, "string");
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

	/** The records of the store "Function", record 1 first; null where a record is empty. */
	static String[] records() throws Exception
	{
		RecordStore store = RecordStore.openRecordStore("Function", true);
		String[] out = new String[store.getNumRecords()];
		for (int id = 1; id <= out.length; id++)
		{
			byte[] data = store.getRecord(id);
			out[id - 1] = data == null ? null : new String(data);
		}
		store.closeRecordStore();
		return out;
	}
}
