package PriveNor;

import javax.microedition.lcdui.Alert;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** One test for each job of ../shared/JOBS.md, driving the MIDlet as the phone does. */
public class JobsTest
{
	@Test
	public void startShowsTheSplashThenTheEditorWithTheDefaultFunction()
	{
		Phone phone = new Phone();
		assertTrue(phone.first instanceof Alert);
		assertEquals("PriveNor", ((Alert) phone.first).getTitle());
		assertTrue(((Alert) phone.first).getString().startsWith("Ver: 1.0"));
		assertEquals("\\sin\\x|", phone.text());
	}
}
