/*
 * Parses an infix expression string into a tree of Eval nodes and evaluates it with the Float
 * arithmetic type. The constructor calls build, which strips enclosing parentheses and then picks
 * the node kind. It tries, in order, named leaves, number literals, the rightmost top-level + or
 * -, then * or /, fixed powers and factorial, general ^, one-argument functions, and finally
 * sum[...] and Int[...], recursing on the substrings. Every node is handed the same x, k and e
 * Float objects, so changing x or k in place changes what ev() returns. check may be called after
 * construction to fold subtrees that don't read x into constants, and ev() then walks the tree and
 * combines the children's results.
 */
package PriveNor;

public class Eval {

	/**
	 * Node kind chosen by build and switched on in ev: 0 is a constant in fl, 22 is x, 27 is k, 1
	 * to 4 are + - * /, 26 is sum, 28 is integral, and the rest are one-argument operations or
	 * powers; check rewrites folded nodes to 0.
	 */
	public byte type;
	/**
	 * Expression text for this node; build replaces it with the version stripped of enclosing
	 * parentheses.
	 */
	public String string;
	/**
	 * Parses at once, so malformed input raises ArithmeticException from the deliberate divisions
	 * by zero in build.
	 */
	public Eval(String string, Float x, Float k, Float e) {
		this.string = string;
		this.x = x;
		this.k = k;
		this.e = e;
		build();
	}
	/**
	 * Value of a leaf; for x and k it is the shared object itself, so in-place updates to it are
	 * seen by ev.
	 */
	public Float fl = null;
	/**
	 * One-argument kinds use ev1, binary kinds ev1 and ev2, and sum and integral use ev1 as the
	 * body with ev2 and ev3 as the bounds.
	 */
	public Eval ev1 = null, ev2 = null, ev3 = null;
	/**
	 * Passed unchanged to every child, so the whole tree reads the same variable objects.
	 */
	public final Float x, k, e;
	public void build() {
		int l = this.string.length();
		// Empty input becomes a constant node holding a default-constructed Float.
		if (l == 0) {
			this.type = 0;
			this.fl = new Float();
			return;
		}
		// Strips outer parentheses only if they match each other: for "(a)+(b)" the count reaches
		// zero at the first ')', so the loop stops and the string is kept.
		while (string.charAt(0) == '(' && string.charAt(l - 1) == ')') {
			boolean flag = true;
			int control = 1;
			for (int i = 1; i < l - 1; i++) {
				if (string.charAt(i) == '(')
					control++;
				if (string.charAt(i) == ')')
					control--;
				if (control == 0) {
					flag = false;
					break;
				}
			}
			if (!flag) {
				break;
			}
			string = string.substring(1, l - 1);
			l -= 2;
		}
		// Names match only the whole string, so "x" is a leaf but "2x" is not.
		if (string.equals("x")) {
			this.type = 22; // x
			this.fl = x;
			return;
		}
		if (string.equals("k")) {
			this.type = 27; // k
			this.fl = k;
			return;
		}
		if (string.equals("Pi")) {
			this.type = 0; // constant
			this.fl = new Float();
			this.fl.value = 843314857L;
			this.fl.power = -28;
			return;
		}
		if (string.equals("e")) {
			this.type = 0; // constant
			this.fl = new Float(e);
			return;
		}
		boolean flag = true;
		int j;
		// A number literal may hold only digits and commas; the comma is the decimal separator.
		for (int i = l - 1; i >= 0; i--) {
			if ((string.charAt(i) < '0' || string.charAt(i) > '9') && string.charAt(i) != ',') {
				flag = false;
				break;
			}
		}
		if (flag) {
			long r = 0;
			int i;
			for (i = 0; i < l; i++) {
				if (string.charAt(i) == ',')
					break;
				else
					r = r * 10 + (string.charAt(i) - '0');
			}
			this.fl = new Float(r);
			this.type = 0;
			// No comma means an integer constant.
			if (i >= l) {
				return;
			}
			j = 0;
			long p = 1L;
			// For "3,25", r is 3, then j becomes 2 and 25 while p becomes 10 and 100, so 25/100 is
			// added to 3. The p bound stops after nine fractional digits, which keeps j within int
			// range.
			for (i++; i < l && p < 1_000_000_000L; i++) {
				p *= 10;
				j *= 10;
				if (!(string.charAt(i) == ','))
					j = j + (string.charAt(i) - '0');
			}
			Float last = new Float(j);
			last.divP(p);
			this.fl.add(last);
			return;
		}
		// Splitting at the rightmost top-level + or - makes them left-associative: "a-b-c" becomes
		// (a-b) minus c. Bracket depth skips operators inside parentheses or sum[...].
		int depth = 0;
		for (int i = l - 1; i >= 0; i--) {
			if (string.charAt(i) == ')' || string.charAt(i) == ']')
				depth++;
			if (string.charAt(i) == '(' || string.charAt(i) == '[')
				depth--;
			if (depth == 0 && string.charAt(i) == '+') {
				this.type = 1; // ev1 ev2
				this.ev1 = new Eval(string.substring(0, i), x, k, e);
				this.ev2 = new Eval(string.substring(i + 1, l), x, k, e);
				return;
			}
			// A '-' right after '*', '/' or '^' is the sign of the operand that follows it.
			if (depth == 0 && string.charAt(i) == '-' && (i == 0 || "*/^".indexOf(string.charAt(i - 1)) < 0)) {
				this.type = 2; // ev1 ev2
				// A leading minus, as in "-x", is evaluated as 0 minus x.
				if (i == 0) {
					this.ev1 = new Eval("0", x, k, e); // unary
				} else {
					this.ev1 = new Eval(string.substring(0, i), x, k, e);
				}
				this.ev2 = new Eval(string.substring(i + 1, l), x, k, e);
				return;
			}
		}
		// * and / are sought only when no top-level + or - exists, so they bind tighter; "a/b*c"
		// splits into (a/b)*c.
		depth = 0;
		for (int i = l - 1; i >= 0; i--) {
			if (string.charAt(i) == ')' || string.charAt(i) == ']')
				depth++;
			if (string.charAt(i) == '(' || string.charAt(i) == '[')
				depth--;
			if (depth == 0 && string.charAt(i) == '*') {
				this.type = 3; // ev1 ev2
				this.ev1 = new Eval(string.substring(0, i), x, k, e);
				this.ev2 = new Eval(string.substring(i + 1, l), x, k, e);
				return;
			}
			if (depth == 0 && string.charAt(i) == '/') {
				this.type = 4; // ev1 ev2
				this.ev1 = new Eval(string.substring(0, i), x, k, e);
				this.ev2 = new Eval(string.substring(i + 1, l), x, k, e);
				return;
			}
		}
		// Fixed exponents and factorial are tested on the whole string before the general ^ split,
		// so "2^x^2" becomes (2^x)^2.
		if (string.endsWith("^2")) {
			this.type = 5; // ev1
			this.ev1 = new Eval(string.substring(0, l - 2), x, k, e);
			return;
		}

		if (string.endsWith("^3")) {
			this.type = 18; // ev1
			this.ev1 = new Eval(string.substring(0, l - 2), x, k, e);
			return;
		}
		if (string.endsWith("^4")) {
			this.type = 19; // ev1
			this.ev1 = new Eval(string.substring(0, l - 2), x, k, e);
			return;
		}
		if (string.endsWith("^5")) {
			this.type = 20; // ev1
			this.ev1 = new Eval(string.substring(0, l - 2), x, k, e);
			return;
		}
		if (string.endsWith("^6")) {
			this.type = 21; // ev1
			this.ev1 = new Eval(string.substring(0, l - 2), x, k, e);
			return;
		}

		if (string.endsWith("!")) {
			this.type = 25; // ev1
			this.ev1 = new Eval(string.substring(0, l - 1), x, k, e);
			return;
		}

		// general power

		depth = 0;
		// The rightmost top-level '^' is chosen, so "a^b^c" is (a^b)^c.
		for (int i = l - 1; i >= 0; i--) {
			if (string.charAt(i) == ')' || string.charAt(i) == ']')
				depth++;
			if (string.charAt(i) == '(' || string.charAt(i) == '[')
				depth--;
			if (depth == 0 && string.charAt(i) == '^') {
				this.type = 16; // ev1 ev2
				this.ev1 = new Eval(string.substring(0, i), x, k, e);
				this.ev2 = new Eval(string.substring(i + 1, l), x, k, e);
				return;
			}
		}

		// functions of one argument

		if (string.startsWith("sin")) {
			this.type = 7; // ev1
			this.ev1 = new Eval(string.substring(3, l), x, k, e);
			return;
		}
		if (string.startsWith("cos")) {
			this.type = 8; // ev1
			this.ev1 = new Eval(string.substring(3, l), x, k, e);
			return;
		}
		if (string.startsWith("tan")) {
			this.type = 9; // ev1
			this.ev1 = new Eval(string.substring(3, l), x, k, e);
			return;
		}
		if (string.startsWith("arcsin")) {
			this.type = 10; // ev1
			this.ev1 = new Eval(string.substring(6, l), x, k, e);
			return;
		}
		if (string.startsWith("arccos")) {
			this.type = 11; // ev1
			this.ev1 = new Eval(string.substring(6, l), x, k, e);
			return;
		}
		if (string.startsWith("arctan")) {
			this.type = 12; // ev1
			this.ev1 = new Eval(string.substring(6, l), x, k, e);
			return;
		}
		if (string.startsWith("sqrt")) {
			this.type = 6; // ev1
			this.ev1 = new Eval(string.substring(4, l), x, k, e);
			return;
		}
		if (string.startsWith("int")) {
			this.type = 14; // ev1
			this.ev1 = new Eval(string.substring(3, l), x, k, e);
			return;
		}
		if (string.startsWith("frac")) {
			this.type = 15; // ev1
			this.ev1 = new Eval(string.substring(4, l), x, k, e);
			return;
		}
		if (string.startsWith("abs")) {
			this.type = 13; // ev1
			this.ev1 = new Eval(string.substring(3, l), x, k, e);
			return;
		}
		if (string.startsWith("ln")) {
			this.type = 17; // ev1
			this.ev1 = new Eval(string.substring(2, l), x, k, e);
			return;
		}
		if (string.startsWith("sh")) {
			this.type = 23; // ev1
			this.ev1 = new Eval(string.substring(2, l), x, k, e);
			return;
		}
		if (string.startsWith("ch")) {
			this.type = 24; // ev1
			this.ev1 = new Eval(string.substring(2, l), x, k, e);
			return;
		}

		// math commands

		if (string.startsWith("sum[")) {
			this.type = 26; // ev1 ev2 ev3
			int p1 = 3, p2 = 3;
			while (p1 < l && string.charAt(p1) != ';') {
				p1++;
			}
			this.ev1 = new Eval(string.substring(4, p1), x, k, e);
			p2 = p1 + 1;
			while (p2 < l && string.charAt(p2) != ';') {
				p2++;
			}
			this.ev2 = new Eval(string.substring(p1 + 1, p2), x, k, e);
			p1 = p2 + 1;
			while (p1 < l && string.charAt(p1) != ']') {
				p1++;
			}
			this.ev3 = new Eval(string.substring(p2 + 1, p1), x, k, e);
			// Text after the closing ']' is rejected by an integer division by zero, which throws
			// ArithmeticException.
			if (p1 < l - 1) {
				p1 = p1 / 0; // exception error
			}
			return;
		}
		
		// Split like sum[...]; matching is case-sensitive, so this does not collide with the int
		// function tested earlier.
		if (string.startsWith("Int[")) {
			this.type = 28; // ev1 ev2 ev3
			int p1 = 3, p2 = 3;
			while (p1 < l && string.charAt(p1) != ';') {
				p1++;
			}
			this.ev1 = new Eval(string.substring(4, p1), x, k, e);
			p2 = p1 + 1;
			while (p2 < l && string.charAt(p2) != ';') {
				p2++;
			}
			this.ev2 = new Eval(string.substring(p1 + 1, p2), x, k, e);
			p1 = p2 + 1;
			while (p1 < l && string.charAt(p1) != ']') {
				p1++;
			}
			this.ev3 = new Eval(string.substring(p2 + 1, p1), x, k, e);
			if (p1 < l - 1) {
				p1 = p1 / 0; // exception error
			}
			return;
		}

		// unknown expression

		this.type /= 0; // exception error

	}

	/**
	 * Returns true when this subtree reads neither x nor a free k, after replacing it with its
	 * constant value. All children are visited even when one fails, so in "x+2*3" the "2*3" node
	 * is folded while the root stays a sum.
	 */
	public boolean check() {
		if (this.type == 22) { // x
			return false;
		} else if (this.type == 27) { // k
			return false;
		} else if ((this.type == 26 || this.type == 28) && check_no_x()) { // sum or integral without x
			this.fl = ev();
			this.type = 0;
			return true;
		} else {
			boolean f1 = false, f2 = false, f3 = false;
			if (this.ev1 == null || this.ev1.check()) {
				f1 = true;
			}
			if (this.ev2 == null || this.ev2.check()) {
				f2 = true;
			}
			if (this.ev3 == null || this.ev3.check()) {
				f3 = true;
			}
			if (f1 && f2 && f3) {
				this.fl = ev();
				this.type = 0;
				return true;
			}
		}
		return false;
	}

	/**
	 * True when no node in the subtree is x; k leaves count as free here, unlike in check.
	 */
	public boolean check_no_x() {
		if (this.type == 22) { // x
			return false;
		}
		boolean f1 = false, f2 = false, f3 = false;
		if (this.ev1 == null || this.ev1.check_no_x()) {
			f1 = true;
		}
		if (this.ev2 == null || this.ev2.check_no_x()) {
			f2 = true;
		}
		if (this.ev3 == null || this.ev3.check_no_x()) {
			f3 = true;
		}
		if (f1 && f2 && f3) {
			return true;
		}
		return false;
	}

	/**
	 * Children are evaluated first and their results combined into ret by the receiver's own
	 * methods, then ret is returned.
	 */
	public Float ev() {
		Float ret = null;
		switch (type) {
		case 0: {
			ret = new Float(fl);
			break;
		}
		case 1: {
			ret = ev1.ev();
			ret.add(ev2.ev());
			break;
		}
		case 2: {
			ret = ev1.ev();
			ret.sub(ev2.ev());
			break;
		}
		case 3: {
			ret = ev1.ev();
			ret.mtp(ev2.ev());
			break;
		}
		case 4: {
			ret = ev1.ev();
			ret.divP(ev2.ev());
			break;
		}
		case 5: {
			ret = ev1.ev();
			ret.mtp(ret);
			break;
		}
		case 6: {
			ret = ev1.ev();
			ret.sqrt();
			break;
		}
		case 7: {
			ret = new Float();
			ret.sin(ev1.ev());
			break;
		}
		case 8: {
			ret = new Float();
			ret.cos(ev1.ev());
			break;
		}
		case 9: {
			ret = new Float();
			ret.tan(ev1.ev());
			break;
		}
		case 10: {
			ret = ev1.ev();
			ret.arcsin();
			break;
		}
		case 11: {
			ret = ev1.ev();
			ret.arccos();
			break;
		}
		case 12: {
			ret = ev1.ev();
			ret.arctan();
			break;
		}
		case 13: {
			ret = ev1.ev();
			// Absolute value is taken by flipping the sign of the value field.
			ret.value = (ret.value >= 0 ? ret.value : -ret.value);
			break;
		}
		case 14: {
			ret = ev1.ev();
			ret.conv(ret.convlong());
			break;
		}
		case 15: {
			ret = ev1.ev();
			long l = ret.convlong();
			// Subtracting the same long that the int case keeps leaves only what convlong drops.
			ret.sub(l);
			break;
		}
		case 16: {
			ret = ev1.ev();
			ret.pow(ev2.ev());
			break;
		}
		case 17: {
			ret = ev1.ev();
			// Only a positive value reaches ln; zero or negative marks the result invalid instead.
			if (ret.value > 0L) {
				ret.ln();
			} else {
				ret.valid = false;
			}
			break;
		}
		case 18: {
			ret = ev1.ev();
			// v keeps the base, so ret times v times v gives the cube.
			Float v = new Float(ret);
			ret.mtp(v);
			ret.mtp(v);
			break;
		}
		case 19: {
			ret = ev1.ev();
			// Squaring twice gives the fourth power.
			ret.mtp(ret);
			ret.mtp(ret);
			break;
		}
		case 20: {
			ret = ev1.ev();
			// Base times base, squared again, times base gives the fifth power.
			Float v = new Float(ret);
			ret.mtp(v);
			ret.mtp(ret);
			ret.mtp(v);
			break;
		}
		case 21: {
			ret = ev1.ev();
			// After squaring, v keeps the square; squaring again and multiplying by v gives the
			// sixth power.
			ret.mtp(ret);
			Float v = new Float(ret);
			ret.mtp(ret);
			ret.mtp(v);
			break;
		}
		case 22: {
			ret = new Float(fl);
			break;
		}
		case 23: {
			ret = ev1.ev();
			ret.sh();
			break;
		}
		case 24: {
			ret = ev1.ev();
			ret.ch();
			break;
		}
		case 25: {
			ret = ev1.ev();
			long r = ret.convlong();
			// Negative, invalid or over 3210 inputs are marked invalid; otherwise the loop
			// multiplies by 1 up to r, so 4 gives 1·2·3·4 = 24.
			if (r < 0 || !ret.valid || r > 3210) {
				ret.valid = false;
				break;
			}
			ret.conv(1L);
			for (long m = 1; m <= r; m++) {
				ret.mtp(m);
			}
			break;
		}
		case 26: {
			// sum of ev1 for k running from ev2 to ev3 in steps of one
			Float k = new Float(this.k);
			ret = new Float(0L);
			Float one = new Float(1L);
			this.k.conv(ev2.ev());
			Float lim = new Float(ev3.ev());
			while (!this.k.bt(lim)) {
				ret.add(ev1.ev());
				this.k.add(one);
			}
			// Restores k so an enclosing sum, or a later evaluation, sees its earlier value.
			this.k.conv(k);
			break;
		}
		case 27: {
			ret = new Float(this.fl);
			break;
		}
		case 28: {
			// midpoint-rule integral of ev1 over k from ev2 to ev3
			Float k = new Float(this.k);
			ret = new Float(0L);
			Float step = new Float();
			this.k.conv(ev2.ev());
			Float lim = new Float(ev3.ev());
			// step starts as upper minus lower bound; width keeps that span for the final scaling.
			step.sub(lim, this.k);
			Float width = new Float(step);
			// The step with power lowered by precision+1 is added once, then its power is raised
			// by one for the moves between samples; 2 << (precision - 1) is 2 to the power
			// precision, e.g. 1024 samples when precision is 10.
			step.power -= (Float.precision + 1);
			this.k.add(step);
			step.power++;
			long lim2 = 2 << (Float.precision - 1);
			for (int i = 0; i < lim2; i++) {
				ret.add(ev1.ev());
				this.k.add(step);
			}
			// Lowering power by precision averages the samples, and multiplying by width turns the
			// average into the integral estimate.
			ret.power -= Float.precision;
			ret.mtp(width);
			this.k.conv(k);
			break;
		}
		}
		return ret;
	}

}
