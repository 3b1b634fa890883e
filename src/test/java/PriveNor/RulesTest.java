/*
 * Checks the rules the jobs rest on, mostly without keys: Eval and Float for precedence, each
 * function, invalid results and convstr, then DrawScreen.format and the editor's token moves
 * through a Phone. The shared x, k and e Floats are handed to each Eval built by at(), which sets
 * x to a fraction before evaluating. defaults puts back the static precision and punctual that one
 * test changes.
 */
package PriveNor;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import static PriveNor.Phone.DOWN;
import static PriveNor.Phone.RIGHT_SOFT;
import static PriveNor.Phone.STAR;
import static PriveNor.Phone.UP;

/** The rules that the jobs rest on: Eval and Float, DrawScreen.format, the editor's tokens. */
public class RulesTest
{
	/**
	 * convstr takes its digit characters as a table; the plain ASCII digits give ordinary decimal
	 * text.
	 */
	static final char[] DIGITS = "0123456789".toCharArray();

	final Float x = new Float(), k = new Float(), e = new Float();

	@After
	public void defaults()
	{
		Float.precision = 5;
		Float.punctual = false;
	}

	/** The value of a formatted expression at x = numerator / denominator, as the plot computes it. */
	Float at(String expression, long numerator, long denominator)
	{
		// e is set to the same fixed Float before every Eval is built.
		e.value = 729683222L;
		e.power = -28;
		Eval eval = new Eval(expression, x, k, e);
		// x becomes numerator / denominator, so (1, 2) gives 0.5 and (-2, 1) gives -2.
		x.conv(numerator);
		x.divP(denominator);
		return eval.ev();
	}

	void assertValue(double expected, String expression, long numerator, long denominator)
	{
		Float f = at(expression, numerator, denominator);
		// The tolerance is absolute, 2e-6, for |expected| up to 1 and relative above it, so an
		// expected 1e9 allows 2000.
		assertEquals(expression, expected, JobsTest.value(f), 2e-6 * Math.max(1, Math.abs(expected)));
	}

	@Test
	public void evalFollowsPrecedenceAndComputesEachFunction()
	{
		// at x = 1/2
		assertValue(0.5, "x+2*x-1", 1, 2);
		// Minus and divide group from the left: 0.5 - 1 - 1 = -1.5, and 6 / 0.5 / 2 = 6.
		assertValue(-1.5, "x-1-1", 1, 2);
		assertValue(6, "6/x/2", 1, 2);
		// Power also groups from the left: (2^3)^2 = 64, not 2^9 = 512.
		assertValue(64, "2^3^2", 1, 2);
		assertValue(-0.5, "-x", 1, 2);
		assertValue(-1, "x*-2", 1, 2);
		assertValue(Math.sqrt(0.5), "2^-x", 1, 2);
		// Adding 2^-35 to 1e9 gives 1e9 on either side of the plus.
		assertValue(1000000000, "1000000000+1/2^35", 1, 2);
		assertValue(1000000000, "1/2^35+1000000000", 1, 2);
		// The comma is the decimal point.
		assertValue(1.25, "2,5*x", 1, 2);
		assertValue(Math.PI / 2, "Pi*x", 1, 2);
		assertValue(0.25, "x^2", 1, 2);
		assertValue(0.125, "x^3", 1, 2);
		assertValue(0.0625, "x^4", 1, 2);
		assertValue(0.03125, "x^5", 1, 2);
		assertValue(0.015625, "x^6", 1, 2);
		assertValue(Math.sqrt(0.5), "sqrtx", 1, 2);
		assertValue(Math.log(0.5), "lnx", 1, 2);
		assertValue(Math.exp(0.5), "e^x", 1, 2);
		assertValue(Math.sin(0.5), "sinx", 1, 2);
		assertValue(Math.cos(0.5), "cosx", 1, 2);
		assertValue(Math.tan(0.5), "tanx", 1, 2);
		assertValue(Math.asin(0.5), "arcsinx", 1, 2);
		assertValue(Math.acos(0.5), "arccosx", 1, 2);
		assertValue(Math.atan(0.5), "arctanx", 1, 2);
		assertValue(-Math.atan(4), "arctan(0-8*x)", 1, 2);
		assertValue(Math.sinh(0.5), "shx", 1, 2);
		assertValue(Math.cosh(0.5), "chx", 1, 2);
		// int rounds down, so int(-0.5) = -1, and frac(-0.5) = -0.5 - (-1) = 0.5.
		assertValue(-1, "int(0-x)", 1, 2);
		assertValue(0.5, "frac(0-x)", 1, 2);
		assertValue(0.5, "abs(0-x)", 1, 2);
		assertValue(6, "3!", 1, 2);
		assertValue(1, "0!", 1, 2);
		assertValue(30, "sum[k^2;1;4]", 1, 2);
		assertValue(2, "Int[k;0;2]", 1, 2);
		// Worked through at x = 1/2: the integral of k/2 from 0 to 2 is 1.
		assertValue(1, "Int[k*x;0;2]", 1, 2);
		// the midpoint rule with 2^precision values: 1/3 - 1/(12 n^2)
		assertValue(1 / 3.0 - 1 / (12.0 * 32 * 32), "Int[k^2;0;1]", 1, 2);
		Float.precision = 8;
		// With precision 8, n = 2^8 = 256.
		assertValue(1 / 3.0 - 1 / (12.0 * 256 * 256), "Int[k^2;0;1]", 1, 2);
	}

	@Test
	public void powersOfANegativeBaseKeepTheSign()
	{
		// At x = -2, odd exponents keep the minus sign and even ones drop it.
		assertValue(-0.5, "x^(0-1)", -2, 1);
		assertValue(0.25, "x^(0-2)", -2, 1);
		assertValue(-0.125, "x^(0-3)", -2, 1);
		assertValue(-128, "x^7", -2, 1);
		assertValue(1, "x^0", -2, 1);
	}

	@Test
	public void invalidResultsShowAsDashes()
	{
		for (String expression : new String[] {"lnx", "sqrtx", "1/(x+2)", "x^0,5", "x!", "ln(x+2)+x", "arcsinx"})
		{
			Float f = at(expression, -2, 1);
			assertFalse(expression, f.valid);
			// An invalid Float prints as four dashes whatever its digits.
			assertEquals("----", f.convstr(DIGITS));
		}
		assertFalse(at("x^-1", 0, 1).valid);
	}

	@Test
	public void convstrWritesLargeAndSmallNumbersWithAPowerOfTen()
	{
		assertEquals("0", new Float().convstr(DIGITS));
		// A value below 1 prints without a leading zero. Large and small values move to a power of
		// ten with six digits.
		assertEquals(".500000", at("1/2", 0, 1).convstr(DIGITS));
		assertEquals("-8", new Float(-8L).convstr(DIGITS));
		assertEquals("100", new Float(100L).convstr(DIGITS));
		assertEquals("1.500000*10^12", at("1500000*1000000", 0, 1).convstr(DIGITS));
		assertEquals("-1.500000*10^12", at("-1500000*1000000", 0, 1).convstr(DIGITS));
		assertEquals(".150000*10^-12", at("15/10000000/10000000", 0, 1).convstr(DIGITS));
		assertEquals("-.150000*10^-12", at("-15/10000000/10000000", 0, 1).convstr(DIGITS));
	}

	@Test
	public void formatDropsMarksBalancesBracketsAndInsertsTheImpliedTimes()
	{
		DrawScreen screen = new Phone().midlet.drawscreen;
		assertEquals("2*tanx", screen.format("2\\tan\\x|"));
		assertEquals("sinx", screen.format("\\sin\\x"));
		assertEquals("2,5*x*x", screen.format("2,5xx"));
		// An unmatched ")" gets its "(" at the front, and unclosed "(" are closed at the end.
		assertEquals("(2*x)", screen.format("2x)"));
		assertEquals("((x))", screen.format("((x"));
		// Adjacent factors get an explicit "*" between them.
		assertEquals("()*()", screen.format(")("));
		assertEquals("Pi*x*Pi", screen.format("\\Pi\\x\\Pi\\"));
		assertEquals("e*sinx", screen.format("e\\sin\\x"));
		assertEquals("k*(x)", screen.format("k(x)"));
		assertEquals("sum[k;1;2]*x", screen.format("\\sum[\\k;1;2]x"));
		assertEquals("2*intx+3*Int[k;0;1]", screen.format("2\\int\\x+3\\Int[\\k;0;1]"));
	}

	@Test
	public void theEditorMovesAndErasesWholeTokens()
	{
		// The steps run in pairs: the key, then the text expected after it. UP and DOWN stop at
		// the ends and step through the sum's fields and out past its "]". Erasing does nothing at
		// the start of a field, and STAR alone only changes the palette.
		Phone phone = new Phone();
		// each key, then the text it leaves, from "\sin\x|"
		Object[] steps = {
			UP, "\\sin\\|x", UP, "|\\sin\\x", UP, "|\\sin\\x", DOWN, "\\sin\\|x", DOWN, "\\sin\\x|", DOWN, "\\sin\\x|",
			RIGHT_SOFT, "\\sin\\|", STAR, "\\sin\\|", STAR, "\\sin\\|", '2', "\\sin\\\\sum[\\|;;]",
			RIGHT_SOFT, "\\sin\\\\sum[\\|;;]", DOWN, "\\sin\\\\sum[\\;|;]", RIGHT_SOFT, "\\sin\\\\sum[\\;|;]",
			UP, "\\sin\\\\sum[\\|;;]", UP, "\\sin\\|\\sum[\\;;]", DOWN, "\\sin\\\\sum[\\|;;]",
			DOWN, "\\sin\\\\sum[\\;|;]", DOWN, "\\sin\\\\sum[\\;;|]", DOWN, "\\sin\\\\sum[\\;;]|",
			RIGHT_SOFT, "\\sin\\|", RIGHT_SOFT, "|", RIGHT_SOFT, "|"
		};
		for (int i = 0; i < steps.length; i += 2)
		{
			phone.press(steps[i] instanceof Character ? (Character) steps[i] : (Integer) steps[i]);
			assertEquals("step " + i / 2, steps[i + 1], phone.text());
		}
		// a sum inside a sum goes as a whole with the outer one
		phone.press(STAR, STAR, '2', STAR, STAR, '2', DOWN, DOWN, DOWN, DOWN, DOWN, DOWN);
		assertEquals("\\sum[\\\\sum[\\;;];;]|", phone.text());
		phone.press(RIGHT_SOFT);
		assertEquals("|", phone.text());
	}
}
