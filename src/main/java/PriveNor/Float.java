/*
 * Binary floating point in software: a long mantissa and a short exponent, where the number is
 * value*2^power and normalize keeps each nonzero mantissa at 30 significant bits. Every arithmetic
 * method writes its result into the receiver, so a.add(b) means a += b, and the two-operand forms
 * let the receiver be either input or a third object. The valid flag travels through the
 * operations: an invalid operand, division by zero, or a root or log of a negative number makes
 * the result invalid, and many methods then return without change. Elementary functions are built
 * from these operations with range reduction and truncated series, and convstr prints a result as
 * decimal digits.
 */
package PriveNor;

public class Float
{
  /**
   * When true, div hands every call to divP, the bit-by-bit long division, instead of its two-step
   * estimate.
   */
  static public boolean punctual=false;
  static public byte precision=5;
  public long value;
  public short power;
  public Float() { value=0; power=0; valid=true; }
  public Float(long val)
    { value=val;
      power=0;
      normalize();
    }
   public Float(Float flo)
   {
     value=flo.value;
     power=flo.power;
     valid=flo.valid;
   }
  /**
   * Cleared by failing operations and copied by the copy constructor and conv(Float); conv(long)
   * leaves it unchanged, and normalize does nothing while it is false.
   */
  public boolean valid=true;

  public void conv(long val)
   {
     value=val;
     power=0;
     normalize();
   }
  public void conv(long val, short pow, boolean valid)
   {
     value=val;
     power=pow;
     this.valid=valid;
     normalize();
   }
  /**
   * Copies all three fields without normalizing, so the result is only as normalized as F.
   */
  public void conv(Float F)
   {
     value=F.value;
     power=F.power;
     valid=F.valid;
   }
  public void add(Float b)
   {
     add(this, b);
   }
  public void add(Float a, Float b)
   {
     if (!(a.valid&&b.valid))
        { valid=false;
		  return; }
     valid=true;
     if (a.value == 0)
        { conv(b);
          return; }
     // When the powers are more than 30 apart, the smaller operand would be shifted out entirely,
     // so the larger one is copied.
     if ((b.value!=0)&&(a.power+30<b.power))
       { conv(b);
         return; }
     if (b.value==0)
       { conv(a);
         return; }
     if ((a.value!=0)&&(b.power+30<a.power))
       { conv(a);
         return; }
     long x;
     // The mantissa with the lower power is shifted right to the other power, losing its low bits.
     // Both magnitudes are below 2^30, so the sum cannot overflow before normalize. Example: 1+1
     // gives 2^30 at power -29, which normalizes to 2^29 at -28, i.e. 2.
     if (b.power <= a.power)
        { x=b.value;
          x = x >> (a.power-b.power);
          value=a.value + x;
          power=a.power;
          }
     else
       { x=a.value;
         x = x >> (b.power-a.power);
         value=x + b.value;
         power=b.power;
         }
     normalize();
   }
  public void add(long lo)
   {
     if (!valid)
        return;
     Float f=new Float(lo);
     f.normalize();
     add(this, f);
   }
  public void sub(Float b)
   {
     sub(this, b);
   }

  public void sub(Float a, Float b)
   {
     if (!(a.valid&&b.valid))
        { valid=false;
		  return; }
     valid=true;
     // A zero minuend gives b negated; negating a normalized mantissa keeps it in range.
     if (a.value == 0)
        { conv(b);
          value *= -1;
          return; }
     if ((b.value==0)||(b.power+30<a.power))
       { conv(a);
         return; }
     if ((a.value==0)||(a.power+30<b.power))
       { conv(b);
         value *= -1;
         return; }
     value=a.value;
     long x;
     if (b.power <= a.power)
        { x=b.value;
          x = x >> (a.power-b.power);
          value=a.value - x;
          power=a.power;
          }
     else
       { x=a.value;
         x = x >> (b.power-a.power);
         value=x - b.value;
         power=b.power;
         }
     normalize();
   }

  public void sub(long lo)
   {
     if (!valid)
        return;
     Float f=new Float(lo);
     f.normalize();
     sub(f);
   }

  public void mtp(Float b)
   {
     mtp(this, b);
   }

  public void mtp(Float a, Float b)
   {
     if (!(a.valid&&b.valid))
        { valid=false;
		  return; }
     valid=true;
     // Each mantissa is split into a high part (value>>15) and 15 low bits, and the low-times-low
     // term is dropped. The result is about a.value*b.value/2^30, which stays within a long.
     // Example: 1*1 gives t1=t2=2^14, value 2^28, power -29-29+30=-28.
     long t2,t1;
     t1 = a.value >> 15;
     t2 = b.value >> 15;
     value=(t1)*(t2)
            +((t1)*(b.value & 32767) >> 15)
            +((t2)*(a.value & 32767) >> 15);
     power = (short)(a.power+b.power+30);
     normalize();
  }
  public void mtp(long lo)
   {
     if (!valid)
        return;
     Float f=new Float(lo);
     f.normalize();
     mtp(f);
   }


  public void div(Float b)
   {
     div(this, b);
   }
  public void div(Float a, Float b)
   {
     if (punctual)
       { divP(a, b);
         return;
         }
     if ((b.value==0)||(!b.valid)||(!a.valid))
        { valid=false;
		  return; }
     valid=true;
     // The quotient mantissa is about w*2^30/q, hence the -30. Signs are removed first and put
     // back through min.
     power = (short)(a.power-b.power-30);
     boolean min=false;
     long q=b.value;
     long w=a.value;
     if (q<0)
       { q *= -1;
         if (w<0)
              w *= -1;
         else
              min=true;
          }
     else
     if (w<0)
       { w *= -1;
         min=true;
         }
     // First w is divided by the top bits of q, giving a 15-bit estimate. The remainder, corrected
     // for the low bits of q, is then divided again for 15 more bits. Example 1/1: qpart=2^14,
     // value=2^15, tmp2=0, final value 2^30 at power -30.
     final short psize=15;
     long qpart=q >> psize;
     long tmp2;
     value = w / qpart;
     tmp2 = w - value * qpart
             - ((value * (q & ((1 << psize)-1))) >> psize);
     value=value << psize;
     tmp2 = tmp2 << psize;
     value+=(tmp2 / qpart);
     if (min)
        value *= -1;
     normalize();
   }
  public void div(long lo)
   {
     if (!valid)
        return;
     Float f=new Float(lo);
     f.normalize();
     div(f);
   }

  public void divP(Float b)
   {
     divP(this, b);
   }
  public void divP(Float a, Float b)
   {
     if ((b.value==0)||(!b.valid)||(!a.valid))
        { valid=false;
		  return; }
     valid=true;
     // As in div, the result mantissa is about w*2^30/q, because the last left shift runs after
     // the final step as well; 1/1 yields 2^30 at power -30.
     power = (short)(a.power-b.power-30);
     byte i;
     boolean min=false;
     long q=b.value;
     long w=a.value;
     if (q<0)
       { q *= -1;
         if (w<0)
              w *= -1;
         else
              min=true;
          }
     else
     if (w<0)
       { w *= -1;
         min=true;
         }
     value = 0;
     // bitwise long division, 30 result bits
     for (i=0;i<30;i++)
        { if (w>=q)
            { w-=q;
              value++;
              }
          w<<=1;
          value<<=1;
         }
     if (min)
        value*=-1;
     normalize();
   }
  public void divP(long lo)
   {
     if (!valid)
        return;
     Float f=new Float(lo);
     f.normalize();
     divP(f);
   }
  /**
   * Nonzero results keep their magnitude in [2^29, 2^30), so the number is value*2^power; zero
   * always gets power 0. Larger values are shifted right, again until they fit.
   * Example: 1 becomes value 2^29 at power -29.
   */
  public void normalize()
   {
     if (!valid)
        return;
     // Each recursive call shifts one bit right. For negative values the arithmetic shift rounds
     // toward minus infinity.
     if ((value >=(1L<<30))||(value <=-(1L<<30)))
       { value=value>>1;
         power++;
         normalize();
         }
     else
     if (value==0)
       { power=0;
         return;
         }
     else
     if (value>0)
       { if (value<(1L<<4))
           { value = value<<26;
             power -= 26;
             }
         while (value < (1L<<29))
           { value = value<<1;
             power--;
             }
         }
     else
       { while (value > -(1L<<29))
           { value = value<<1;
             power--;
             }
         }
   }
  /**
   * Powers above 2 return -1. Right shifts floor, so -2.5 (value -671088640, power -28) gives -3.
   */
  public long convlong()
   {
     if (!valid)
         return 0;
     long a = value;
     if (power>2)
       return -1;
     if (power>0)
         a<<=power;
     else
         a>>=-power;
     return a;
   }
  /**
   * Negative powers halve an int repeatedly, which truncates toward zero, so -2.5 gives -2 here.
   * Powers above 2 are clamped to plus or minus 999999.
   */
  public int convint()
   {
     if (!valid)
         return 0;
     int a = (int)value;
     short i;
     if (power<0)
        { for (i=0;i>power;i--)
            a/=2;
          return a;
          }
     if (power>2)
        if (value>0)
            return 999999;
        else
            return -999999;
      return a;
   }
  public String convstr(char[] digits)
   {
     if (!valid)
         return "----";
     int i, j, ten=0;
     boolean first=true;
     Float t,tmp,a=new Float(this);
     Float c;
     String str="";
     // Numbers that are large or very small are divided by 10^ten. ten is estimated from
     // ln(|this|)/ln10, and the power of ten is built by square-and-multiply.
     if ((power>0)||(power<-40))
       { t=new Float(a);
         t.value=Math.abs(t.value);
         t.ln();
         Float ln10=new Float();
         ln10.value=618095479;
         ln10.power=-28;
         t.divP(ln10);
         // ten is the truncated estimate. The branch runs for power>0 (magnitude at least 2^30) or
         // power<-40.
         ten=t.convint();
         if (power>0)
           { tmp=new Float(10);
             j=ten;
             t.conv(1); }
         else
           { tmp=new Float(1);
             tmp.divP(10);
             j=-ten;
             t.conv(1); }
         while (j>0)
           { if ((j & 1)==1)
               t.mtp(tmp);
             tmp.mtp(tmp);
             j>>=1;
             }
         a.divP(this, t);
         }
     if (value<0)
        {
          a.value *= -1;
          str="-";
          }
     c=new Float();
     long out=0;
     // For each position i from 9 down to -6, c is 10^i. Subtracting c while a is not below it, at
     // most nine times, leaves the digit in j. Leading zeros are dropped until a nonzero digit or
     // the point. Example 12: i=1 gives "1", i=0 gives "12", the remainder is 0 so the loop breaks
     // before any ".".
     for (i=9; i>-7; i--)
       { c.conv(1);
         if (i>=0)
            { c.value=1;
              for (j=0; j<i; j++)
                c.value *= 10;
              c.power=0;
              c.normalize();
              }
         else
         switch (i)
           { case -1: c.value=858993459; c.power=-33; break;
             case -2: c.value=687194767; c.power=-36; break;
             case -3: c.value=549755814; c.power=-39; break;
             case -4: c.value=879609302; c.power=-43; break;
             case -5: c.value=703687442; c.power=-46; break;
             case -6: c.value=562949953; c.power=-49; break;
             case -7: c.value=900719926; c.power=-53; break;
             }
         // Each position takes at most nine subtractions, so digits must hold at least ten entries,
         // indexed by digit.
         for(j=0; (!c.bt(a))&&(j<9); j++)
           a.sub(c);
         if ((!first)||(j>0))
            { str=str + digits[j];
              first=false;
              }
         if ((i<=0)&&(a.value==0))
             break;
         if (i==0)
            { first=false;
              str=str + ".";}
         }
     if (ten!=0)
        str=str + "*10^" + String.valueOf(ten);
     if (str.length()==0)
       str="0";
     return str;
   }
  /**
   * A strict greater-than. It relies on normalized mantissas, where a larger power means a larger
   * magnitude. Zero (always power 0) is caught by the sign tests before powers are compared.
   */
  public boolean bt(Float b)
   {
     if (value<0)
       { if (b.value>=0)
           return false;
         if ((power<b.power)||(power==b.power)&&(value>b.value))
           return true;
         return false; }
     else
     if ((b.value<0)||(value>0 && b.value==0))
       return true;
     else
     if ((value!=0)&&((power>b.power)||(power==b.power)&&(value>b.value)))
       return true;
     return false;
   }
  /**
   * Adds the Pi/2 constant and takes the sine. Only this.valid is checked; an invalid xx makes j
   * invalid through add.
   */
  public void cos(Float xx)
   {
     if (!valid)
         return;
     Float j=new Float();
     j.value=843314857;
     j.power=-29;
     j.add(xx);
     sin(j);
   }
  /**
   * When the cosine is zero, div marks the result invalid.
   */
  public void tan(Float xx)
   {
     if (!valid)
         return;
     Float j = new Float();
     sin(xx);
     j.cos(xx);
     div(j);
   }
  public void arcsin()
   {
     if (!valid)
         return;
     // arcsin(a) is 2*arctan(a/(1+sqrt(1-a^2))). For |a|>1 the square root makes it invalid.
     Float t=new Float();
     t.mtp(this, this);
     t.value*=-1;
     t.add(1);
     t.sqrt();
     t.add(1);
     divP(this, t);
     arctan();
     // Doubles the arctan of the reduced argument.
     mtp(2);
   }
  public void arccos()
   {
     // An invalid arcsin result carries through sub and conv.
     arcsin();
     // Pi/2 - arcsin(a), with the constant of cos.
     Float t=new Float();
     t.value=843314857;
     t.power=-29;
     t.sub(t, this);
     conv(t);
   }
  public void arctan()
   {
     if (!valid)
         return;
     // Above 1 the series runs on 1/|a| and the result is Pi/2 minus it. Two halvings by
     // a/(1+sqrt(1+a^2)) bring the argument below 0.2, the series a - a^3/3 + a^5/5 ... then
     // gives a quarter of the result, and the sign is put back at the end.
     boolean min=(value<0);
     Float a=new Float(this);
     if (min)
        a.value*=-1;
     Float one=new Float(1);
     // inv holds when |a|>1; divP then replaces a with 1/a.
     boolean inv=a.bt(one);
     if (inv)
        a.divP(one, a);
     Float t=new Float();
     for (int n=0; n<2; n++)
       { t.mtp(a, a);
         t.add(one);
         t.sqrt();
         t.add(one);
         a.divP(a, t);
         }
     Float a2=new Float();
     a2.mtp(a, a);
     Float afact=new Float(a);
     Float step=new Float(1);
     conv(0);
     // The series stops after 20 terms, or when a term falls 28 powers below the running sum.
     for (int i=0; i<20; i++)
       { t.divP(afact, step);
         if ((i>0)&&((t.value==0)||(t.power<power-28)))
            break;
         if ((i & 1)==0)
            add(t);
         else
            sub(t);
         afact.mtp(a2);
         step.add(2);
         }
     // Multiplying by 4 undoes the two halvings.
     mtp(4);
     if (inv)
       { t.value=843314857;
         t.power=-29;
         t.sub(t, this);
         conv(t);
         }
     if (min)
        value*=-1;
   }
  public void sh()
   {
     // Computes (e^x - e^-x)/2; decrementing power halves without touching the mantissa.
     exp();
     Float tmp=new Float(1);
     tmp.divP(tmp, this);
     sub(tmp);
     power--;
   }
  public void ch()
   {
     exp();
     Float tmp=new Float(1);
     tmp.divP(tmp, this);
     add(tmp);
     power--;
   }
  public void pow(Float xx)
   {
     // convlong returns -1 for power>2, so exponents from 2^32 up fail the integer test. Example
     // 2^3: j=3, tmp=0; squaring gives t=2, then t=8.
     long j=xx.convlong();
     Float tmp=new Float(j);
     tmp.sub(xx);
     // An exact positive integer exponent uses repeated squaring. Other exponents go through ln
     // and exp, so a negative base is accepted only with an integer exponent.
     if ((tmp.value==0)&&(j>0))
      {
        tmp.conv(this);
        Float t=new Float(1);
        while (j>0)
          { if ((j & 1)==1)
               t.mtp(tmp);
            tmp.mtp(tmp);
            j>>=1;
            }
        conv(t);
        return;
      }
     if (value>0)
       { ln();
         mtp(xx);
         exp();
          }
     else
     if (value<0)
       { Float tmp3=new Float(xx);
         long z=tmp3.convlong();
         Float tmp2=new Float(z);
         // The exponent counts as an integer only if converting z back reproduces the normalized
         // mantissa and power exactly.
         if ((tmp2.value!=tmp3.value)||(tmp2.power!=tmp3.power))
            valid=false;
         else
           { value*=-1;
             ln();
             mtp(tmp2);
             exp();
             // An odd exponent restores the sign, since the ln and exp path only sees |base|.
             if (z % 2!=0)
               value*=-1;
             }
          }
     else
     if (xx.value<=0)
        valid=false;
     else
        conv(0);
     return;
   }
  public void sin(Float xx)
   {
     if (!valid)
         return;
     long i;
     Float x=new Float();
     Float x2=new Float();
     Float j=new Float();
     Float k=new Float();
     k.value=843314857;
     k.power=-27;
     // With k as 2Pi, x becomes xx minus whole turns, in [0, 2Pi).
     x2.div(xx, k);
     i=x2.convlong();
     j = new Float(k);
     j.mtp(i);
     x.sub(xx, j);
     j.conv(k);
     j.power--;
     // With j as Pi, values above Pi move down by 2Pi. Then, with j as Pi/2, x is folded by x ->
     // Pi-x or -Pi-x into [-Pi/2, Pi/2], where the series converges fast.
     if (x.bt(j))
        x.sub(k);
     j.power--;
     if (x.bt(j))
       { j.power++;
         x2.sub(j, x);
         x.conv(x2);
         }
     else {
         j.value*=-1;
         if (j.bt(x))
            { j.power++;
              x2.sub(j, x);
              x.conv(x2);
              }
          }
     x2.mtp(x, x);
     Float xfact=new Float(x);
     long plusmin=1;
     value=0;
     power=-30;
     k.conv(1);
    // k builds (2i+1)!: 1, 6, 120 and so on. Terms alternate in sign through plusmin and stop when
    // zero or 27 powers below the sum.
    for (i=0; i<13; i++)
       { if (i>0)
            k.mtp(2*i*(2*i  +1));
         j.div(xfact, k);
         j.value*=plusmin;
         if ((power-j.power>27)||(j.value==0))
            break;
         add(j);
         xfact.mtp(x2);
         plusmin*=-1;
         }
  }
  public void sqrt()
   {
     if ((value<0)||(!valid))
        { valid=false;
		  return; }
     Float a= new Float(this);
     // The first guess keeps the mantissa and halves the power, minus 15 for the mantissa's own
     // scale. Heron steps a=(a+k)/2 then run until k=this/a matches a within one unit at the same
     // power.
     a.power=(short)(power>>1);
     a.power-=15;
     Float k=new Float();
     do {
         k.div(this, a);
         if ((k.power==a.power)&&
          ((k.value < a.value+2)&&(k.value > a.value-2)))
            { value=a.value;
              power = a.power;
              return;
              }
         a.add(k);
         a.power--;
         } while (true);
   }
  public void ln()
   {
     if (!valid)
         return;
     if (value>0)
       { Float ln2=new Float();
         ln2.value=744261118;
         ln2.power=-30;
         // With the power set to -30, the mantissa m lies in [0.5, 1) and i is its binary
         // exponent. The result is the series -sum x^n/n with x = 1-m in (0, 0.5], plus i times
         // ln2.
         int i=30+power;
         ln2.mtp(i);
         power=-30;
         Float one=new Float(1);
         Float x=new Float(this);
         x.value*=-1;
         x.add(1);
         Float xfact=new Float(x);
         conv(0);
         Float step=new Float(1);
         Float tmp=new Float();
         // At most 15 terms. Example ln(1): i=1, m=0.5, x=0.5, so the series gives ln 0.5 and
         // adding ln2 returns 0.
         for (i=0; i<15; i++)
           { tmp.div(xfact, step);
             if ((i>0)&&((tmp.value==0)||(tmp.power<power-28)))
                  break;
             sub(tmp);
             xfact.mtp(x);
             step.add(one);
             }
         add(ln2);
         }
      else
        valid=false;
   }
  public void exp()
   {
     if (!valid)
         return;
     // A negative argument is negated, its exponential is computed the same way, and div takes the
     // reciprocal at the end.
     if (value<0)
       { value*=-1;
         Float x=new Float(this);
         conv(1);
         Float step=new Float();
         Float tmp=new Float();
         tmp.value=729683222;
         tmp.power=-28;
         // The constant is raised to the integer part by square-and-multiply. The fraction x goes
         // through the Taylor sum 1 + x + x^2/2! + ..., where each term is the previous one times
         // x over step.
         int j=x.convint();
         x.sub(j);
         while (j>0)
           { if ((j & 1)==1)
                mtp(tmp);
             tmp.mtp(tmp);
             j>>=1;
             }
         tmp.conv(1);
         Float result=new Float(1);
         Float one=new Float(tmp);
         tmp.conv(one);
         step.conv(one);
         do {
            tmp.mtp(x);
            tmp.div(step);
            if ((tmp.value==0)||(tmp.power<result.power-28))
               break;
            result.add(tmp);
            step.add(one);
            } while (true);
         // The term that ended the loop is added as well.
         result.add(tmp);
         mtp(result);
         tmp.conv(1);
         div(tmp, this);
         }
      else
        { Float x=new Float(this);
          conv(1);
          Float step=new Float();
          Float tmp=new Float();
          tmp.value=729683222;
          tmp.power=-28;
          int j=x.convint();
          x.sub(j);
          while (j>0)
            { if ((j & 1)==1)
                 mtp(tmp);
              tmp.mtp(tmp);
              j>>=1;
              }
          tmp.conv(1);
          Float result=new Float(1);
          Float one=new Float(tmp);
          tmp.conv(one);
          step.conv(one);
          do {
             tmp.mtp(x);
             tmp.div(step);
             if ((tmp.value==0)||(tmp.power<result.power-28))
                break;
             result.add(tmp);
             step.add(one);
             } while (true);
          result.add(tmp);
          mtp(result);
  
       }
   }
}
