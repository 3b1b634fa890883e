package PriveNor;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Full-screen plot of one function with one value per pixel column. run() computes the columns and
 * handles the movement keys on its own thread. paint draws from data, drdata, valid and
 * calculated.
 */
public class DrawScreen extends FullCanvas implements CommandListener, Runnable
{

	Float data[];
       	int drdata[];
        boolean valid[];
        boolean is_constant;

	int width = getWidth();
	int height = getHeight();

	boolean punctual = false;
	int punctual_changed = 0;

        /**
         * Only ever changed in place. This object is handed to Eval in start(), and every
         * eval.ev() call follows a change to it.
         */
        public volatile Float x;

	public Eval eval;
	volatile Float xstart; //x value at the left edge
	volatile Float ystart; //y value at the bottom edge
	volatile Float step; //x distance between two pixels
   	volatile Float ystep; //y distance between two pixels
	volatile int key = 0;

	public final Float e;
	public final Float k;

	public final char digits[];

	public volatile Thread thread = null;

	private int numcolors;

	volatile boolean drawdatas=false;
	volatile byte drawdatasmode=0;

	boolean calculated[];

	volatile byte calc;
        volatile boolean drawed=false;
	boolean cont=true;
	
	public final PriveNorMidlet midlet;
	public final Display display;


	public DrawScreen(PriveNorMidlet parent,Display aDisplay) {

	    numcolors=aDisplay.numColors();
	    // The origin starts near the centre. With width 128, xstart is -10 after integer division,
	    // so x=0 falls on column 60.
	    xstart=new Float(-width/12);
	    ystart=new Float(-height/2);
    	    ystart.divP(6L);
	    step=new Float(1L);
            step.divP(6L); //1/6 length between each point
	    ystep=new Float(1L);
	    ystep.div(6L); //1/6 length between each y level
    	    e=new Float();
	    e.value=729683222L;
	    e.power=-28;
	    k=new Float();
            x=new Float();
	    data=new Float[width];
	    calculated=new boolean[width];
            valid=new boolean[width];

	    // Every column starts valid, so no invalid marks show before calculation.
	    for (int i=0;i<width;++i) valid[i]=true;

	    drdata=new int[width];
	    digits=new char[10];
	    // The digit characters '0' to '9', passed to convstr.
	    digits[0]='0';
	    digits[1]='1';
	    digits[2]='2';
	    digits[3]='3';
	    digits[4]='4';
	    digits[5]='5';
	    digits[6]='6';
	    digits[7]='7';
	    digits[8]='8';
	    digits[9]='9';

	    display = aDisplay;
	    midlet = parent;

		return;
	}

	public void start()
	{
	    String string=format(midlet.string);
		try //try parse the function string
		{
	    	 	eval=new Eval(string, x, k, e);
		}
		catch (Exception E)
		{
	     		midlet.showWrongInput();
			return;
		}

	 //if eval have only one result, than the graphic will a horizontal line
        	Float.punctual=true;

		// check() runs with punctual forced on. Float.punctual is shared by every Float, so it has
		// to be set back.
		is_constant = eval.check(); //check, if have only a result?
		Float.punctual=punctual; //back to the user's setting

		for (int i=0;i<width;++i)
		{
	    		data[i]=new Float();
	    		calculated[i]=false;
		}
		calc = 7; //calculation (0-7)

		drawdatas=false;
		drawdatasmode=0;

 //the calculation runs in its own thread
		thread=new Thread(this);
		// Replacing thread makes an older loop see it is no longer current and end.
		thread.start();

		return;
	}

	/**
	 * Prepares the user's string for Eval: drops '\' and '|', balances the parentheses and inserts
	 * implicit '*'. Example: "2x)" becomes "(2*x)".
	 */
	public String format(String q)
	{
		String a="";
	//delete the unused \ characters
		for (int i=0;i<q.length();++i)
		{
			if (q.charAt(i)!='\\'&&q.charAt(i)!='|')
			{
				a+=q.charAt(i);
			}
		}
	//everything needs to have (...)
		int j=0;
		for (int i=0;i<a.length();++i)
		{
			if (a.charAt(i)=='(')
			{
				++j;
			}
			if (a.charAt(i)==')')
			{
					--j;
					if (j<0)
					{
						j=0;
						// An unmatched ')' gets a '(' at the front, and i is advanced so it stays
						// on the same character.
						a='('+a;
						++i;
					}
			}
		}
		for (;j>0;j--)
		{
			a+=')';
		}
	//every number,etc. needs multipling character (where needed)
		char ch;
		// The length is read on every round because insertions grow the string. After an insert
		// the next character is '*', so nothing is inserted twice.
		for (int i=0;i<a.length()-1;++i)
		{
			ch=a.charAt(i);
			if ((ch>='0'&&ch<='9')||(ch=='x')||(ch=='i'&&i>0&&a.charAt(i-1)=='P')||ch=='e'||ch==')'||ch=='k'||ch==']')
			{
				ch=a.charAt(i+1);
				if (ch=='x'||ch=='s'||ch=='c'||ch=='t'||ch=='l'||ch=='P'||ch=='i'||ch=='I'||ch=='f'||ch=='a'||ch=='e'||ch=='('||ch=='k')
					a=a.substring(0,i+1)+'*'+a.substring(i+1,a.length());
			}
		}

		return a;
	}

	public void commandAction(Command c,Displayable d)
	{
		return;
	}

	protected void keyPressed(int keyCode)
	{
		switch(keyCode)
		{
			case KEY_UP_ARROW:
			case KEY_DOWN_ARROW:
			{
		//up/down arrow: zoom, or switch the data page
				if (drawdatas)
				{
					// A constant function has no min/max page.
					if (!is_constant)
						drawdatasmode=(byte)(1-drawdatasmode);
				}
                                else
					key = keyCode;
			}break;
			case KEY_SOFTKEY2:
			{
		//right soft key: toggle the data mode
				drawdatas=!drawdatas;
				drawdatasmode=0;
				repaint();
			}break;
			case KEY_SOFTKEY1:
			case KEY_SEND:
			{
				thread = null;
                                if(keyCode==KEY_SEND) midlet.showTextScreen();
				else midlet.openMenuFromDraw();
			}break;
			case KEY_NUM0:
			{
				// Punctual can be toggled only after the calculation has finished (calc below 0).
				// All columns are then recomputed.
				if (calc<0)
				{
       		 	         punctual=!punctual;
				 punctual_changed = 20; //show the notice for 20 thread cycles
        	 		Float.punctual=punctual;
       				 for (int i=0;i<width;++i)
                	            calculated[i]=false;
                 	         calc = 7; //calculation
 	                         repaint();
				}
			}break;
			case KEY_NUM5: //back to the start view
			{
				key = KEY_NUM5;
			}
			break;
			default: key = keyCode;
		}
	}

	protected void keyReleased(int keyCode)
	{
	// A held movement key stays in key, so run() repeats the move every cycle until release. run()
	// clears # and 5 itself after one action.
	if (key!=KEY_POUND&&key!=KEY_NUM5) key=0;
       	if (drawdatas)
           repaint();
	}

	/**
	 * Fills the columns in interleaved passes so a rough curve appears early. While calc runs from
	 * 7 down to 1, a pass computes columns calc, calc+8, calc+16 and so on. The calc==0 pass fills
	 * every column still missing. Afterwards calc is -1, which marks the view as complete.
	 */
	public void calcdata()
	{
		x.conv(xstart);
 		Float tmp=new Float();
 		Float hs=new Float(ystep);
 		// Adding half a y step before the division rounds drdata to the nearest level instead of
 		// truncating it.
 		hs.power--; //half ystep, for rounding

		if (calc==0)
		{
			for (int j=0;j<width;++j)
			{
				if (!calculated[j])
				{
    	         			data[j].conv(eval.ev()); //main calculation
					tmp.conv(data[j]);
		    			tmp.add(hs);
    					tmp.div(ystep); //div with ystep
					drdata[j]=tmp.convint();
	     				calculated[j]=true;
                                   if (!data[j].valid)
                                    {
                                   	valid[j]=false;
					}
                                    else valid[j]=true;
				}
				x.add(step);
			}
		}
		else
		{
			for (int i=0;i<calc;++i)
				x.add(step);
	    		Float step4=new Float(step);
    			// With width 16 and calc 7, x starts at column 7 and this stride moves it to
    			// column 15.
    			step4.power+=3; //multipled it with 8

			for (int j=calc;j<width;j+=8) //every calculation cycle calculate every 8. point data
			{
	    			if (!calculated[j])
	    			{
   		 	         	data[j].conv(eval.ev()); //main calculation
		 			tmp.conv(data[j]);
		 			tmp.add(hs);
    					tmp.div(ystep);
					drdata[j]=tmp.convint();
    					calculated[j]=true;
					valid[j]=data[j].valid;
    				}
		    		x.add(step4);
			}
		}
    		--calc;
		return;
	}


	/**
	 * The parameter hides the field, so the evaluation variable is this.x here. Column x is
	 * evaluated at xstart+x*step.
	 */
	public void calconedata( int x )
	{
		calculated[x]=true;
		this.x.conv(xstart);
    		Float j = new Float(step);
 		Float tmp=new Float();
	    	j.mtp(x);
		this.x.add(j);

	    	data[x].conv(eval.ev());
	    	tmp.conv(data[x]);
	    	j.conv(ystep);
	    	j.power--;
    		tmp.add(j);
    		tmp.div(ystep);
	    	drdata[x]=tmp.convint();
	    	if (!data[x].valid) valid[x]=false;
	    	else valid[x] = true;

		return;
	}

	public void paint(Graphics g)
	{
		// Before the first pass has finished, the screen is left as it is.
		if ((!drawdatas)&&calc==7) return; //nothing calculated yet, draw nothing

		g.setColor(255,255,255); //background color (for floodfill)
		g.fillRect(0,0,width,height); //flood
		g.setColor(0,0,0); //drawing color

                if (punctual_changed>0)
                {
                	if (punctual) g.drawString("Punctual on",0,0,Graphics.TOP|Graphics.LEFT);
                        else g.drawString("Punctual off",0,0,Graphics.TOP|Graphics.LEFT);
                }

		if (!drawdatas) //in normal drawmode
		{
	//print the grid
        	        Float one = new Float(1L);
                	Float tmp=new Float();
//mark 0/0
			tmp.conv(xstart);
			tmp.value*=-1L;
			tmp.divP(step);
			int k=0;
			int w=tmp.convint();

			int j;
			// w is the column of x=0, that is -xstart/step.
			if (w>=0&&w<width) //y axis
			{
				g.drawLine(w,0,w,height);
				if (one.bt(ystep))
				{
                             		//mark smallest value for y axis
					long from = ystart.convlong();
       				        Float tmp2 = new Float(from);
					tmp2.sub(ystart);
					tmp2.div(ystep);
					int frompos=tmp2.convint();

                             		//mark biggest value for y axis
					tmp.conv(ystep);
					tmp.mtp(height);
					tmp2.add(tmp,ystart);
					long till = tmp2.convlong();
       					tmp2.conv(till);
					tmp2.sub(ystart);
					tmp2.div(ystep);
					int tillpos=tmp2.convint();

					//draw the mark
					if (till>from) {
						for (long i=from;i<=till;++i) //the smallest act as the beginning, the biggest act as the end. many(n) mark needed (every i)
						{
							if (i!=0) {
							// Tick positions are interpolated linearly between the first and last
							// integer in view. The product is computed in long.
							j = (int) ((i-from)*(tillpos-frompos)/(till-from)) +frompos; //get the y position  (temp (i-) is the number of i-f)/(n aka till-f)
							g.drawLine(w-1,height-j,w+1,height-j); //draw
							}

						}
					} else //this should rarely happened
					g.drawLine(w-1,height-frompos,w+1,height-frompos); //draw
				}
			}

//mark 0/0 of x axis
			tmp.conv(ystart);
			tmp.value*=-1L; //-(v2)
			tmp.div(ystep); //-(v2)/ystep
			w=tmp.convint();
			if (w>=0&&w<height)
	    		{
       		    		g.drawLine(0,height-w,width,height-w);
	    			// Invalid columns are marked on the x axis in red, or erased in white on
	    			// two-colour displays.
	    			if (numcolors>2)
       					g.setColor(255,0,0);
       				else
       					g.setColor(255,255,255);
	//mark the invalid areas on the x axis
       				for (int i=0;i<width;++i)
		    			if (!valid[i]) g.drawLine(i,height-w,i,height-w);
	    			g.setColor(0,0,0); //drawing color


				if (one.bt(step))
				{
                             		//mark smallest value for x axis
					long from = xstart.convlong();
       				        Float tmp2 = new Float(from);
					tmp2.sub(xstart);
					tmp2.div(step);
					int frompos=tmp2.convint();

                             		//mark biggest value for x axis
					tmp.conv(step);
					tmp.mtp(width);
					tmp2.add(tmp,xstart);
					long till = tmp2.convlong();
       					tmp2.conv(till);
					tmp2.sub(xstart);
					tmp2.div(step);
					int tillpos=tmp2.convint();

					//draw the mark
	    				if (from<till)
		    			{
						for (long i=from;i<=till;++i) //the smallest act as the beginning, the biggest act as the end. many(n) mark needed (every i)
						{
							if (i!=0)
							{
								j = (int) ((i-from)*(tillpos-frompos)/(till-from)) +frompos; //get the x position (temp is the number of i-f)/(n aka till-f)
			     						g.drawLine(j,height-w-1,j,height-w+1); //draw
            						}
	    					}
    					} else //this should rarely happened
	    				g.drawLine(frompos,height-w-1,frompos,height-w+1); //draw
	    			}
    			}

//draw the function
			tmp.div(ystart,ystep);
//draw from the startPoint
			w=tmp.convint();

			int p=0;
			boolean lastvalid=false;
			if (cont) //if continuous mode
			{
				for (int i=0;i<width;++i)
				{
					if (calculated[i])
					{
						// Row of the point above the bottom edge.
						j=drdata[i]-w;

						if (j<=0) j=1;
						// Points off screen are clamped to the bottom or top row.
						if (j>height) j=height;

			                        if (valid[i])
			                        {

			                        	if(lastvalid)
			                        	{
			                        		if (p >= 0)
			                        		g.drawLine(p, height-k,i,height-j);
			                		} else g.drawLine(i,height-j,i,height-j);
			                        	lastvalid=true;
			                        } else lastvalid=false;
			                        // k and p hold the last calculated column, so a gap of
			                        // uncalculated columns is bridged by one line.
			                        k=j; //draw from the last "k"
			                        p=i;
					}
					if (width-p<8) drawed=true;
				}
	    		} else
	    		{
				for (int i=0;i<width;++i)
				{
	    				if (calculated[i]&&valid[i])
		    			{
						j=drdata[i]-w;

						if (j<=0) j=1;
						if (j>height) j=height;	 //if every point will be printed, points don't calculated relative to the previous point


                				g.drawLine(i,height-j,i,height-j);
					}
					if (width-i<8) drawed=true;
				}
    			}
		} else //in data/statistics mode
		{
        		Float tmp=new Float();

		    	g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL)); //normal, small text
            		switch (drawdatasmode)
    	            	{
	    			case 0:
    				{
					g.drawString("Xstart: "+xstart.convstr(digits),0,0,Graphics.TOP|Graphics.LEFT);

        	       			tmp.conv(step);
    					tmp.mtp(width);
    					tmp.add(xstart);
					g.drawString("Xend: "+tmp.convstr(digits),0,9,Graphics.TOP|Graphics.LEFT);

					g.drawString("Ystart: "+ystart.convstr(digits),0,18,Graphics.TOP|Graphics.LEFT);
        				tmp.conv(ystep);
    					tmp.mtp(height);
    					tmp.add(ystart);
					g.drawString("Yend: "+tmp.convstr(digits),0,27,Graphics.TOP|Graphics.LEFT);

        				tmp.conv(step);
    					tmp.div(ystep);
					g.drawString("X/Ystep: "+tmp.convstr(digits),0,36,Graphics.TOP|Graphics.LEFT);

                    			if (is_constant)
	    				{
						g.drawString("x="+eval.ev().convstr(digits),0,45,Graphics.TOP|Graphics.LEFT);
    					} else
    					{
						    g.drawString("Prss dwn 4 minmax",0,45,Graphics.TOP|Graphics.LEFT);
    					}
    				} break;
    				case 1:
    				synchronized (x) //run() pans with x and the evaluator on its own thread
    				{
                    			// Min and max are searched only over a complete set of columns.
                    			if (calc>=0) //when inside of a calculation process
    					{
						g.drawString("Values hasn't",0,0,Graphics.TOP|Graphics.LEFT);
						g.drawString("calculated yet.",0,10,Graphics.TOP|Graphics.LEFT);
						g.drawString("Please wait.",0,20,Graphics.TOP|Graphics.LEFT);
    					} else
    					{
						int k=0;

	        				while (k<width&&!valid[k]) ++k; //first valid point
						if (k==width) //there is no valid point
						{
         						g.drawString("It has no value!",0,0,Graphics.TOP|Graphics.LEFT);
							return;
    						}

						int i;
						for (i=k+1;i<width;++i) //get the maximum point
						{
							if (valid[i]&&data[i].bt(data[k]) ) k=i;
						}

	        			        tmp.conv(step);
			    			tmp.mtp(k);
		    				tmp.add(xstart);

                                   		Float tmp2 = new Float(step);
                                   		Float tmp2last = new Float(step);
				    		x.conv(tmp);
				    		Float tmpval=new Float();
				    		// Each round halves h and tries x+h, then x-h (x+h minus the previous
				    		// h). It returns to x if neither is better. The last trial offset is
				    		// step/2^19.
				    		Float val = new Float(data[k]);
//refining the max point by halving the step
				    		for (i=1;i<20;++i) //step forward or back with halved steps while the value grows
						{
							--tmp2.power;

							x.add(tmp2);
							tmpval.conv(eval.ev());
							if (!tmpval.valid||val.bt(tmpval)) //if not bigger, try the other side, or go back
							{
							    	x.sub(tmp2last);
								tmpval.conv(eval.ev());
								if (!tmpval.valid||val.bt(tmpval)) //if not bigger, go back
									x.add(tmp2);
								else
									val.conv(tmpval);
							}
					      		else
						    		val.conv(tmpval);
							--tmp2last.power;
	 					}
	                             			g.drawString("Max at: "+x.convstr(digits),0,0,Graphics.TOP|Graphics.LEFT); //x
	                             			g.drawString(val.convstr(digits),0,9,Graphics.TOP|Graphics.LEFT); //y
        	 			        Float max=new Float(x); //max location where x will be reused, and here we save it


	        			        k=0;
	        			        while (k<width&&!valid[k]) ++k; //first valid point
	        	        		for (i=k+1;i<width;++i) //get the minimum point
	    					{
							if (valid[i]&&!data[i].bt(data[k])) k=i;
						}

	        	    			tmp.conv(step);
			    			tmp.mtp(k);
    					        tmp.add(xstart);


                                   		tmp2.conv(step);
                                   		tmp2last.conv(step);
				    		x.conv(tmp);
				    		val.conv(data[k]);
//refining the min point by halving the step
				    		for (i=1;i<20;++i) //step forward or back with halved steps while the value falls
						{
							--tmp2.power;
							x.add(tmp2);

							tmpval.conv(eval.ev());
    						        if (!tmpval.valid||!val.bt(tmpval)) //if not smaller, try the other side, or go back
							{
							    	x.sub(tmp2last);
								tmpval.conv(eval.ev());
								if (!tmpval.valid||!val.bt(tmpval)) //if not smaller, go back
								x.add(tmp2);
								else val.conv(tmpval);
							}
					      		else val.conv(tmpval);
							--tmp2last.power;
	 					}

	                         		g.drawString("Min at: "+x.convstr(digits),0,18,Graphics.TOP|Graphics.LEFT); //x
	                         		g.drawString(val.convstr(digits),0,27,Graphics.TOP|Graphics.LEFT); //y
                                           	// Bisection runs only when the minimum is negative and
                                           	// the value at the maximum is positive. max always
                                           	// keeps the positive side. It stops at an invalid
                                           	// value, and then no root is printed.
                                           	Float min=new Float(x); //min location where x will be reused, and here we save it

//finding a root by bisection between min and max
	        	        		if (val.value<0L)
						{
							x.conv(max);
							tmp.conv(eval.ev());
							if (tmp.value>0L)
							{
								for (i=1;i<20;++i)
								{

									// Midpoint of min and max: the sum, halved by lowering power.
									x.add(min,max);
									--x.power;
									tmp.conv(eval.ev());

									if (!tmp.valid) break;
									if (tmp.value>0L)
										max.conv(x);
									else
										min.conv(x);


	 	        		    			}
						        	if (tmp.valid)
                                             					g.drawString("root: "+x.convstr(digits),0,36,Graphics.TOP|Graphics.LEFT); //x
                                           	      		}
    						}
    					}
    				} break;
    			}
		 }
		 return;
	}

	public void run()
	{
		Thread currentThread = Thread.currentThread();
		int time=3; //3ms interval sleep
		try
		{
	    		// The loop ends once thread is replaced or set to null, for example by the exit
	    		// keys.
	    		while (currentThread == thread) //buffered thread looping
			{
				// The notice counts down once per cycle, and the repaint at zero removes its text.
				if (punctual_changed>0)
				{
					--punctual_changed;
					if (punctual_changed==0)
					repaint();
				}

			synchronized (x) //paint's min/max search moves x and evaluates too
			{
		    		if (key!=0) //handle key functions
		    		{
                            		if (key==KEY_NUM5) //the return to the "0,0"/"start point" point
					{
        		    			// Key 5 restores the constructor's view and computes the first
        		    			// pass at once.
        		    			xstart.conv(-width/12);
			   			ystart.conv(-height/2);
		    				ystart.div(6L);
		   				step=new Float(1L);
		    				step.div(6L); //1/6 length between each point
		  				ystep=new Float(1L);
		   				ystep.div(6L); //1/6 length between each y level
			   			for (int i=0;i<width;++i)
				    			calculated[i]=false;
				    		calc = 7; //calculation (0-7)
				    		key=0;

	   		            		calcdata();
				    		repaint();

				    	}
//normal handling
					Float tmp=new Float();
		    			switch(key)
		    			{
			    			case KEY_NUM4:
			    			{ //left
			    				// Horizontal panning shifts the cached columns by one and
			    				// evaluates only the column that came into view.
			    				xstart.sub(step);
                            				for (int i=width-1;i>0;--i)
								{
									data[i].conv(data[i-1]);
           			 			       	drdata[i]=drdata[i-1];
	       							calculated[i]=calculated[i-1];
		       						valid[i]=valid[i-1];
       	                					}
								calconedata(0); //calculates for the first item

					  	  	    	repaint();
				    		} break;
			    			// Vertical panning needs no recalculation. drdata counts levels from
			    			// y=0, and paint subtracts the bottom-edge level ystart/ystep.
			    			case KEY_NUM8:
			    			{
			//down
		        		    		ystart.sub(ystep);
				    			repaint();
				    		} break;
			    			case KEY_NUM6:
			    			{
			//right
	    			        		xstart.add(step);
                            				for (int i=0;i<width-1;++i)
				    				{
								data[i].conv(data[i+1]);
           			 			       	drdata[i]=drdata[i+1];
		   				   		calculated[i]=calculated[i+1];
				    		   		valid[i]=valid[i+1];
		                                        }
								calconedata(width-1); //calculates for the last item

						        repaint();
						} break;
						case KEY_NUM2:
						{
			//up
			    		    		ystart.add(ystep);
				    			repaint();
				    		} break;

					case KEY_DOWN_ARROW: //zoom out
			    			{
			    				// Zoom is ignored until paint has set drawed.
			    				if (!drawed)
			    					repaint();
			    				else if (step.power<=28&&ystep.power<=28)
				    			//if not too big
       	                  	    			{
			    			            	    	// Zoom keeps the screen centre fixed: move the start
			    			            	    	// to the centre, rescale the step, then move back by
			    			            	    	// the new half span. Example with height 120 and
			    			            	    	// ystep 1/6: ystart gains 10, ystep becomes 2/9,
			    			            	    	// then ystart loses 13.33, a net drop of 3.33.
			    			            	    	tmp.conv(height/2);
			    					    	tmp.mtp(ystep);
		    					            	ystart.add(tmp);

								    	ystep.value/=3;
								    	ystep.value*=4;
            			                		    	ystep.normalize();

            			                		    	tmp.value/=3;
								    	tmp.value*=4;
								    	tmp.normalize();
							            	ystart.sub(tmp);

							    	        tmp.conv(width/2);
							                tmp.mtp(step);
							                xstart.add(tmp);

							    	        step.value/=3;
							    	        step.value*=4;

							            	step.normalize();
    								    	tmp.value/=3;
								    	tmp.value*=4;
								    	tmp.normalize();
							                xstart.sub(tmp);


        	           				    	for (int i=0;i<width;++i)
            								calculated[i]=false;
								    	// Restarts the interleaved calculation at the new scale.
								    	calc = 7;
								    	drawed = false;

							            	calcdata();
							            	repaint();
		    					}
						    } break;
		    		    case KEY_UP_ARROW: //zoom in
			    			{
			    				if (!drawed)
			    					repaint();
			    				else if (step.power>=-48&&ystep.power>=-48)
				    			//if not too small, for enhancing the resolution of the screen
       	                  	    			{
			    			            	    	// Same centring as zoom out, with the factor 3/4
			    			            	    	// instead of 4/3.
			    			            	    	tmp.conv(height/2);
			    					    	tmp.mtp(ystep);
		    					            	ystart.add(tmp);

								    	ystep.value/=4;
								    	ystep.value*=3;
            			                		    	ystep.normalize();

            			                		    	tmp.value/=4;
								    	tmp.value*=3;
								    	tmp.normalize();
							            	ystart.sub(tmp);

							    	        tmp.conv(width/2);
							                tmp.mtp(step);
							                xstart.add(tmp);

							    	        step.value/=4;
							    	        step.value*=3;

							            	step.normalize();
    								    	tmp.value/=4;
								    	tmp.value*=3;
								    	tmp.normalize();
							                xstart.sub(tmp);


        	           				    	for (int i=0;i<width;++i)
            								calculated[i]=false;
								    	calc = 7;
								    	drawed = false;

							            	calcdata();
							            	repaint();
		    					}
						    } break;
                                     case KEY_POUND:
                                     	cont = !cont;
                                        key = 0; //toggle only once per key press
                                        repaint();
                                     break;

        			}
		    	}

		    	else
		    	{
                    		if (calc>=0)
		    		{
					calcdata(); // not interrupted. Calculation again...
					repaint();
               		    	}
		    	}
			}
			// wait() needs the monitor of this. It gives a pause of about 3 ms per cycle.
			synchronized (this) {wait(time);}

	    		} //while looping

		}
		catch (InterruptedException e) {}

	}
}
