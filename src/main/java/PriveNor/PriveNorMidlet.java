/*
 * Runs a MIDlet that moves the user between a text screen for entering a function, a draw screen
 * and a command menu, and can tabulate, save, load and delete that function. A single
 * commandAction handles every list command and branches on the mode field, so each screen change
 * sets mode to match the displayable it shows. The current function text lives in string: save
 * appends it to a RecordStore, load lists the live records, and delete marks a record dead with a
 * leading ';'. The table is filled by a background thread that start() launches and that stops
 * when the thread field no longer names it.
 */
package PriveNor;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

public class PriveNorMidlet extends MIDlet implements CommandListener, Runnable 
{
    /**
     * Stop signal for the table worker: run loops only while this still names the running thread,
     * so setting it to null or to a new thread ends the old worker at its next check. It is
     * volatile so the worker sees the UI thread's write.
     */
    private volatile Thread thread = null;
    /**
     * RecordStore shared by save, load and delete; each entry is the raw bytes of a function
     * string.
     */
    private final String storeName = "Function";
    public  DrawScreen drawscreen=null;
    public  TextScreen  textscreen=null;
    /**
     * Current function text; startApp sets it to "x|", loading replaces it, save writes it, and
     * start formats it for evaluation.
     */
    public  String      string=null;
    /**
     * True when the menu was opened from the draw screen; it decides the label and target of menu
     * item 0 and where Back goes.
     */
    private boolean     from_draw;
    
    public  final Command back_cmd = new Command("Back", Command.BACK, 1);
    public  final Command ok       = new Command("Ok"  , Command.OK, 0);

    /**
     * Stored as the integral list index plus 5, so it ranges from 5 to 8, matching 32 to 256
     * values (2^5 to 2^8).
     */
    private byte    precision      = 5;

    private List    menu;
    private List    load;
    private List    load_or_del;
    private List    integral;
    private volatile List    table;
    
    private Float   to;
    private Float   from;
    private Float   step;
    
    /**
     * Screen state read by commandAction: 0 text screen, 1 menu, 2 draw, 4 load list, 5
     * load-or-delete, 6 table, 10 integral precision.
     */
    private byte    mode           = 0;
    
    private Eval    eval;
    private volatile Float   x;
    private Float   k;
    private Float   e;
    
    /**
     * Record id of the entry picked in the load list; set in mode 4 and used by Load or Delete in
     * mode 5. If no entry matches, it keeps its previous value.
     */
    private int     found_id;
    
    private Alert   error          = new Alert("Error" , "ERROR"        , null, AlertType.ERROR        );
    private Alert   saved          = new Alert("Saved" , "Saved successfully!" , null, AlertType.CONFIRMATION      );

    public PriveNorMidlet()
    {
        e = new Float();
        from=new Float();
        to=new Float();
        step=new Float();
        e.value = 729683222;
        e.power = -28;

        // Timeouts are in milliseconds: the error alert shows for 1 s, the saved alert for 0.5 s.
        error.setTimeout(1000);
        saved.setTimeout(500);

        menu = new List( "Menu", List.IMPLICIT );

                             menu.append("Draw", null);
                             menu.append("Table", null);
                             menu.append("Save", null);
                             menu.append("Load", null);
                             menu.append("Integral prec.", null);
                             menu.append("Help", null);
                             menu.append("Exit"   , null);

                             menu.addCommand(back_cmd);

        load = new List( "Load", List.IMPLICIT );
                             load.addCommand(back_cmd);
                             load.setCommandListener(this);

        load_or_del = new List( "Load or delete?" , List.IMPLICIT );
                             load_or_del.append("Load", null);
                             load_or_del.append("Delete", null);
                             load_or_del.addCommand(back_cmd);
                             load_or_del.setCommandListener(this);

        // Item order matters: the selected index plus 5 becomes precision.
        integral = new List( "Integral precision" , List.IMPLICIT );
                             integral.append("32 values"  , null);
                             integral.append("64 values"  , null);
                             integral.append("128 values" , null);
                             integral.append("256 values" , null);
                             integral.addCommand(back_cmd);
                             integral.setCommandListener(this);
    }


    /**
     * Checks run in a fixed order, and branches that change screen mostly return so later checks,
     * which test the new mode, do not fire on the same event. For example, menu item Load sets
     * mode 4 and returns; without that return the mode 4 branch below would act on the load list
     * at once.
     */
    public void commandAction(Command c, Displayable d)
    {
        if( c == List.SELECT_COMMAND )
          if( mode==5 )
          {
            // Index 0 is Load and 1 is Delete in load_or_del.
            if(load_or_del.getSelectedIndex()==0)
            {
               // Mode 0 because the text screen comes next; if reading fails, string keeps its old
               // value and the text screen is still shown.
               mode = 0;

               try
               {
                  RecordStore store = RecordStore.openRecordStore( storeName, true );
                  store.getRecord( 1 );
                  byte[] st = store.getRecord( found_id );

                  string = new String(st);
                  store.closeRecordStore();
                  textscreen.start( string );
               }
               catch(Exception e)
               {}

               Display.getDisplay(this).setCurrent(textscreen);
            }
            else
            {
               // Delete goes back to the menu, so mode returns to 1.
               mode = 1;
               
               try
               {
                  RecordStore store = RecordStore.openRecordStore( storeName, true );
                               // records are not removed, only marked as deleted by a leading ';'
                               byte[] data = ";".getBytes();
           
                               try
                               { 
                                  // Overwriting keeps the record id, so later records keep their
                                  // ids and the load scan hides this one.
                                  store.setRecord( found_id, data, 0, data.length );
                               }
                               catch(InvalidRecordIDException ridex)
                               {
                                  // Shows the alert, then switches to the menu when it times out.
                                  Display.getDisplay(this).setCurrent(error,menu);
                                  
                                  return;
                               }

                  store.closeRecordStore();
               }
               catch(Exception e)
               {
                  Display.getDisplay(this).setCurrent(error,menu);
                  
                  return;
               }

               Alert deleted=new Alert("Deleted" , "Deleted!", null, AlertType.ERROR      );
               deleted.setTimeout(500);
               Display.getDisplay(this).setCurrent(deleted,menu);
            }

            return;
          }
          else if( mode==6 )
          {            
            // jump 10 rows ahead, wrapping to the top
            // Example: row 95 of 101 gives 105, past the end, so selection wraps to 0.
            int i=table.getSelectedIndex()+10;
            if(i>=table.size()) i=0;
            
            table.setSelectedIndex(i,true);
            
            return;
          }

        // Back from load-or-delete or from the table returns to the menu. Clearing thread stops
        // any table worker at its next loop check.
        if( c == back_cmd && ( mode == 5 || mode == 6 ) )
        {
            mode = 1;
            thread = null;
            Display.getDisplay(this).setCurrent(menu);
            return;
        }
        
        if( c == List.SELECT_COMMAND && mode==1 )
            { 
                         switch ( menu.getSelectedIndex() )
                         {
                             // Item 0 reads Draw when the menu was opened from the text screen and
                             // Function when it was opened from the draw screen; choosing it
                             // switches to the other screen.
                             case 0:
                                     // draw
                                     if(from_draw) showTextScreen(); else showDrawScreen();
                                     
                                     break;
                                     
                             case 1:
                                     // table
                                     table = new List( "Table", List.IMPLICIT );
                                     table.addCommand(back_cmd);
                                     table.setCommandListener(this);
                                     
                                     Display.getDisplay(this).setCurrent(table);
                                     // Mode is set before start(), which resets it to 0 and shows
                                     // an error if the function does not parse.
                                     mode=6;
                                     
                                     start();
                                     
                                     return;
                                     
                             case 2:
                                     // save
                                     mode = 1;

                                     try
                                     {
                                           RecordStore store = RecordStore.openRecordStore( storeName, true );

                                           // Each save adds a new record, so saving the same
                                           // function twice gives two entries.
                                           byte[] data = string.getBytes();

                                           try
                                           {
                                              store.addRecord( data, 0, data.length );
                                           }
                                           catch(InvalidRecordIDException ridex)
                                           {
                                              Display.getDisplay(this).setCurrent(error,menu);
                                              
                                              return;
                                           }

                                           store.closeRecordStore();
                                     }
                                     catch(Exception e)
                                     {
                                        Display.getDisplay(this).setCurrent(error,menu);
                                        
                                        return;
                                     }

                                     Display.getDisplay(this).setCurrent(saved,menu);                                     

                                     break;
                                     
                             case 3:
                                     // load
                                     mode = 4;

                                     while(load.size()!=0) load.delete(0);

                                     // Declared outside the try so the catch can close it.
                                     RecordStore store = null;
                                     try
                                     {
                                           store = RecordStore.openRecordStore( storeName, true );
                                           String st;
                                           store.getRecord(1);

                                           for( int id = 2, num = store.getNumRecords(); id <= num; id ++ ) 
                                           {       
                                              byte[] data = store.getRecord( id );
                                              st = new String(data);

                                              // Entries marked deleted are skipped; the selection
                                              // mapping in the mode 4 branch must use the same filter.
                                              if (!st.startsWith(";")) 
                                              {
                                                 // Removes every '\' and '|' from the label; i--
                                                 // rechecks the character that shifted into place.
                                                 // Example: "x|" becomes "x", since i=1 is removed, i
                                                 // drops to 0, and the loop ends at length 1.
                                                 for( int i = 0; i < st.length(); i++ )
                                                      if( (st.charAt(i) == '\\') ||  (st.charAt(i) == '|') )
                                                      {
                                                          st = (st.substring(0,i))+(st.substring(i+1,st.length()) );
                                                          i--;
                                                      }

                                                 load.append(st, null);
                                              }
                                           }

                                           store.closeRecordStore();
                                     }
                                     catch(Exception e)
                                     {
                                        try { store.closeRecordStore(); } catch(Exception ex) {}
                                     }

                                     Display.getDisplay(this).setCurrent(load);
                                     
                                     return;
                                     
                             case 4:
                                     // integral values
                                     Display.getDisplay(this).setCurrent(integral);
                                     // Preselects the current setting: precision 5 selects index 0
                                     // ("32 values").
                                     integral.setSelectedIndex(precision-5, true);
                                     mode=10;
                                     
                                     return;
                                     
                             case 5:
                                     // help
                                     Alert help = new Alert("Help" , "It's a function drawer program. You can enter functions by pressing numbers. Use * for special functions. If you want to enter a number then press a number for long time. At the draw you can zoom by up and down. Use the 2,4,6,8 keys to move, # to connect or not connect the points and 0 to change punctuality. For more help and newer versions go to my homepage: www.privenor.example Author: Sam Carter", null, AlertType.INFO      );
                                                    help.setTimeout(Alert.FOREVER);
                                     Display.getDisplay(this).setCurrent(help,menu);
                                     
                                     break;
                                     
                             case 6:
                                     // exit
                                     notifyDestroyed();
                                     
                                     break;                             
                         }
            }
        
        if( c == back_cmd )
            if( ( mode == 1 ) )
            { 
                // Back returns to where the menu was entered from: textscreen when from_draw is
                // false, drawscreen when true.
                if( !from_draw )
                     showTextScreen();
                else
                     showDrawScreen();
            }

        if( c == back_cmd )
            if( ( mode == 4 ) || ( mode==10 ) )
            {
                Display.getDisplay(this).setCurrent(menu);
                mode=1;
                return;
            }

        if( c == List.SELECT_COMMAND )
          if( mode==4 )
          {
             // Mode 5 routes the next select to the Load/Delete branch.
             mode = 5;

             try
             {
                   RecordStore store = RecordStore.openRecordStore( storeName, true );
                   store.getRecord(1);
                   int k=0;
                   // Maps the list position back to a record id with the same ';' filter the list
                   // was built with. Example: ids 2=";", 3="a", 4="b" show "a","b"; selecting
                   // index 1 gives q=2, k reaches 2 at id 4, so found_id=4.
                   int q=load.getSelectedIndex()+1;
                   for( int id = 2, num = store.getNumRecords(); id <= num; id ++ )
                   {
                      byte[] st = store.getRecord( id );
                      String text = new String(st);
                      
                      if (!text.startsWith(";"))
                      {
                         k++;
                         if( k==q )
                         {
                            found_id = id;
                            break;
                         }
                      }
                   }

                   store.closeRecordStore();
             }
             catch(Exception e)
             {
              
             }

             // Always preselects Load.
             load_or_del.setSelectedIndex(0, true);
             Display.getDisplay(this).setCurrent(load_or_del);
          }
          
          if( c == List.SELECT_COMMAND )
             if(mode==10)
             {
                // Index 0..3 becomes 5..8, and it is also copied into e for the evaluator.
                precision=(byte)(integral.getSelectedIndex()+5);
                e.precision=precision;

                mode=1;
                
                Display.getDisplay(this).setCurrent(menu);
                return;
             }
    }

    /**
     * Appends one "x>value" row per step, from the x value set in start up to to. The table, x and
     * eval are read once into locals, so a later start that replaces those fields does not change
     * what this worker writes.
     */
    public void run()
    {
        Thread currentThread = Thread.currentThread();
        List t=table;
        Float tmp=new Float();
        // xx is the same Float object passed to the Eval constructor in start, and xx.add(step)
        // advances it after each row.
        Float xx=x;
        Eval ev=eval;

        try
        {

            while (currentThread == thread)
            {
                // The worker ends once xx passes to, so the row for to is the last one.
                if (xx.bt(to))
                {
                    return;
                }

                tmp.conv( ev.ev() );
                // Each row is "x>value", formatted with drawscreen.digits.
                String st = tmp.convstr(drawscreen.digits);
                st = xx.convstr(drawscreen.digits)+">"+st;

                t.append(st,null);

                xx.add(step);
                
                // wait needs this object's monitor. The 3 ms pause between rows gives the UI
                // thread time to run.
                synchronized(this)
                {
                  this.wait(3);
                }
            }
        } 
        catch (InterruptedException e)
        {
        }
    }

    /**
     * Parses the formatted function and tabulates x from 0 to 100 with step 1, which gives 101
     * rows. On a parse failure no worker starts.
     */
    public void start()
    {
        String st=drawscreen.format(string);

        k=new Float();
        x=new Float();

        try
        {
          // The evaluator is built around x, k and e.
          eval=new Eval(st,x,k,e);
        }
        catch(Exception E)
        {
          mode=0;
          showWrongInput();
          return;
        }
        
        x.punctual = true;
    
        from = new Float((long)0);  
        // Copies from into x, so rows start at 0.
        x.conv(from);

        to        = new Float((long)100);
        step      = new Float((long)1);
        
        // Replacing thread also ends any earlier worker, since its loop check now fails.
        thread=new Thread(this);
        thread.start();
    }


    public void startApp()
    {
         // Runs on every startApp call, including a resume, so string is reset to "x|" each time.
         string = "x|";

        // No current displayable means first launch: build the screens and show the intro alert.
        // Otherwise the current screen is shown again.
        if( (Display.getDisplay(this).getCurrent() == null) )
        { 
           drawscreen = new DrawScreen(this, Display.getDisplay(this));
           textscreen = new TextScreen(this);

           // Called before the intro alert, which then switches to textscreen after 1 s.
           textscreen.load();
           
           Alert al = new Alert("PriveNor" , "Ver: 1.0\nAuthor: fdev\nHave fun!", null, AlertType.INFO      );
                al.setTimeout(1000);
           mode=0;
           Display.getDisplay(this).setCurrent(al,textscreen);
        }
        else
            Display.getDisplay(this).setCurrent(Display.getDisplay(this).getCurrent());
    }


    public void destroyApp(boolean b)
    {
    }


    public void pauseApp()
    {
    }

    /**
     * Mode 0 marks the text screen as active.
     */
    public void showTextScreen()
    {
        mode=0;
        Display.getDisplay(this).setCurrent(textscreen);
        
        textscreen.start();
    }

    /**
     * Order matters: openMenuFromText sets from_draw to false and the label to "Draw", and both
     * are then overwritten here.
     */
    public void openMenuFromDraw()
    {
        openMenuFromText();
        from_draw=true;

        menu.set(0,"Function",null); 
    }

    public void showWrongInput()
    {
        mode=0;
        
        Alert error = new Alert("Error" , "Wrong input!", null, AlertType.ERROR      );
              error.setTimeout(1000);
        // Shows the alert, then textscreen after 1 s; mode is already 0 for that screen.
        Display.getDisplay(this).setCurrent(error,textscreen);
        
        textscreen.start();
    }

    /**
     * Registers the listener here, on first entry to the menu; the constructor does not register
     * one for the menu.
     */
    public void openMenuFromText()
    {
        mode=1;
        Display.getDisplay(this).setCurrent(menu);
        menu.setCommandListener(this);
        // The selection is reset to the first item on each entry.
        menu.setSelectedIndex(0,true);
        from_draw=false;

        menu.set(0,"Draw",null);       
    }
    
    public void showDrawScreen()
    {
        // Mode 2 marks the draw screen as active; commandAction has no branch for it.
        mode=2;
        Display.getDisplay(this).setCurrent(drawscreen);
        
        drawscreen.start();
    }
}
