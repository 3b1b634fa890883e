/*
 * Runs a full-screen formula editor for a text that holds one '|' marker as the cursor, with
 * function names written between backslashes. The text comes from start(String), or from load(),
 * which reads record 1 of the "Function" record store. Key presses and releases change the text
 * and cursor under this object's lock, and a worker thread started on each press either saves the
 * text back to the store or repeats the held key. The mode field picks both the keypad legend that
 * paint draws and the token that a released key inserts.
 */
package PriveNor;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Serves as its own Runnable; shouldsave decides whether a started thread saves the text or runs
 * the key-repeat loop.
 */
public class TextScreen extends FullCanvas implements Runnable {

    /**
     * Receives the finished text and the calls that leave this screen.
     */
    private PriveNorMidlet midlet;
    /**
     * The formula text; string.charAt(pos) is the '|' cursor marker once start(String) or load has
     * run.
     */
    private volatile String string;
    /**
     * 0 inserts digits, 1 operators, 2 functions, 3 factorial, sum, k and integral.
     */
    private volatile int mode;
    private volatile int pos;
    /**
     * Set by a press that may insert or repeat, and cleared by the next press or by the release
     * that consumes it.
     */
    private volatile boolean pressed;
    /**
     * The held key that the repeat loop in run acts on.
     */
    private volatile int keycode;
    /**
     * Tells the next started thread to save instead of repeating a key.
     */
    private volatile boolean shouldsave;
    /**
     * Set to null on each press and release; a running repeat loop is stopped through pressed and
     * pressedcode, not through this field.
     */
    public volatile Thread thread;
    /**
     * Increased on every press, so a repeat loop that captured an older value stops; a wrap past
     * 127 is harmless because it is only compared for equality.
     */
    private volatile byte pressedcode;

    /**
     * string starts as null, so start(String) or load must run before paint or any key event,
     * since both call string.length().
     */
    TextScreen(PriveNorMidlet midlet) {
        string = null;
        mode = 1;
        pos = -1;
        pressed = false;
        shouldsave = false;
        thread = null;
        pressedcode = 0;
        this.midlet = midlet;

    }

    /**
     * Resets only the mode to operators, keeping the text and the cursor.
     */
    public void start() {
        mode = 1;
    }

    /**
     * Places the cursor at the first '|', or appends one if there is none, so "x+1" becomes "x+1|"
     * with pos 3.
     */
    public void start(String st) {
        string = st;
        mode = 1;
        pos = -1;
        for (int i = 0; i < string.length(); i++) {
            if (string.charAt(i) == '|') {
                pos = i;
                break;
            }
        }
        if (pos == -1) {
            string += '|';
            pos = string.length() - 1;
        }
    }
    /**
     * Record 1 of this store holds the text, marker included, as bytes in the platform default
     * encoding.
     */
    private final String storeName = "Function";

    public void load() {
        RecordStore store = null;
        try {

            store = RecordStore.openRecordStore(storeName, true);
            byte[] st = store.getRecord(1);

            // Decodes with the default encoding, matching getBytes in run.
            string = new String(st);
            store.closeRecordStore();

        } catch (Exception e) {
            // Any failure, including a fresh store with no record 1, falls back to this default
            // text, and a store that was opened is closed.
            string = "\\sin\\x|";
            try { store.closeRecordStore(); } catch (Exception ex) {}
        }
        // Same cursor search as start(String), applied to the loaded or default text.
        pos = -1;
        for (int i = 0; i < string.length(); i++) {
            if (string.charAt(i) == '|') {
                pos = i;
                break;
            }
        }
        if (pos == -1) {
            string += '|';
            pos = string.length() - 1;
        }
    }

    public void paint(Graphics g) {
        g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        // The width table is built once; every entry starts at the width of 'x', and the
        // characters the editor can insert get their own measured width.
        if(charwidth==null){
            charwidth=new int[256];
            Font f=Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            int j=f.charWidth('x');
            for(int i=0;i<256;i++)charwidth[i]=j;
            charwidth['x']=f.charWidth('x');
            charwidth['*']=f.charWidth('*');
            charwidth['/']=f.charWidth('/');
            charwidth['|']=f.charWidth('|');
            charwidth['1']=f.charWidth('1');
            charwidth['2']=f.charWidth('2');
            charwidth['3']=f.charWidth('3');
            charwidth['4']=f.charWidth('4');
            charwidth['5']=f.charWidth('5');
            charwidth['6']=f.charWidth('6');
            charwidth['7']=f.charWidth('7');
            charwidth['8']=f.charWidth('8');
            charwidth['9']=f.charWidth('9');
            charwidth['0']=f.charWidth('0');
            charwidth['+']=f.charWidth('+');
            charwidth['-']=f.charWidth('-');
            charwidth['^']=f.charWidth('^');
            charwidth['s']=f.charWidth('s');
            charwidth['q']=f.charWidth('q');
            charwidth['r']=f.charWidth('r');
            charwidth['t']=f.charWidth('t');
            charwidth['(']=f.charWidth('(');
            charwidth[')']=f.charWidth(')');
            charwidth['i']=f.charWidth('i');
            charwidth['n']=f.charWidth('n');
            charwidth['c']=f.charWidth('c');
            charwidth['o']=f.charWidth('o');
            charwidth['a']=f.charWidth('a');
            charwidth['e']=f.charWidth('e');
            charwidth['P']=f.charWidth('P');
            charwidth['b']=f.charWidth('b');
            charwidth['f']=f.charWidth('f');
            charwidth['l']=f.charWidth('l');
            charwidth[',']=f.charWidth(',');
            charwidth['I']=f.charWidth('I');
            charwidth['h']=f.charWidth('h');
        }
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(0, 0, 0);
        String st = "";
        int width = getWidth();
        int height = getHeight();
        int length = string.length();
        // Backslashes only delimit function names and are not shown
        for (int i = 0; i < length; i++) {
            if (string.charAt(i) != '\\') {
                st += string.charAt(i);
            }
        }
        // y is the top of the current row, k the width used on it, j the index where it starts,
        // and l the width of the current character.
        int y = 0;
        int k = 0;
        int j = 0;
        int l = 0;
        length = st.length();

        // Wrap the text onto new lines when it exceeds the screen width
        for (int i = 0; i < length; i++) {
            l = charwidth[st.charAt(i)];
            // Closes the row before the character that would overflow it; with width 10 and
            // characters 4 pixels wide, characters 0 and 1 fill a row and character 2 starts the
            // next one, 10 pixels lower.
            if (k + l > width) {
                k = 0;
                g.drawString(st.substring(j, i), 0, y, Graphics.TOP | Graphics.LEFT);
                j = i;
                y += 10;

            }
            k += l;
        }


        // The last row is always drawn, even when it is empty.
        g.drawString(st.substring(j, length), 0, y, Graphics.TOP | Graphics.LEFT);
        // The legend rows sit 28, 19 and 10 pixels above the bottom, and their entries follow the
        // keypad order 1 to 9 then 0, with ',' on '#' in mode 0.
        switch (mode) {
            case 0:
                g.drawString("1     2     3", 0, height - 28, Graphics.TOP | Graphics.LEFT);
                g.drawString("4     5     6", 0, height - 19, Graphics.TOP | Graphics.LEFT);
                g.drawString("7     8     9   0  ,", 0, height - 10, Graphics.TOP | Graphics.LEFT);
                break;
            case 1:
                g.drawString("x     +     -", 0, height - 28, Graphics.TOP | Graphics.LEFT);
                g.drawString("*     /      ^", 0, height - 19, Graphics.TOP | Graphics.LEFT);
                g.drawString("(      )      ln  sqrt", 0, height - 10, Graphics.TOP | Graphics.LEFT);
                break;
            case 2:
                g.drawString("sin  cos   tan", 0, height - 28, Graphics.TOP | Graphics.LEFT);
                g.drawString("sh   ch     Pi", 0, height - 19, Graphics.TOP | Graphics.LEFT);
                g.drawString("int   fra   abs  e", 0, height - 10, Graphics.TOP | Graphics.LEFT);
                break;
            case 3:
                g.drawString("!    sum    k", 0, height - 28, Graphics.TOP | Graphics.LEFT);
                g.drawString("Int  ---   ---", 0, height - 19, Graphics.TOP | Graphics.LEFT);
                g.drawString("---  ---   ---  -", 0, height - 10, Graphics.TOP | Graphics.LEFT);
                break;

        }
    }

    /**
     * Shares the lock with keyReleased and the repeat step in run, so the text and cursor change
     * in one thread at a time.
     */
    protected synchronized void keyPressed(int keyCode) {
        pressedcode++;
        pressed = false;
        thread = null;
        int length = string.length();
        // shouldsave is set before the thread starts so that run saves instead of repeating;
        // pressed stays false, so the release of this key changes nothing.
        if (keyCode == KEY_SOFTKEY1) {
            shouldsave = true;
            midlet.openMenuFromText();
            thread = new Thread(this);
            thread.start();
            midlet.string = string;
            return;

        }else if (keyCode == KEY_SEND) {
            shouldsave = true;
            thread = new Thread(this);
            thread.start();
            midlet.string = string;
            midlet.showDrawScreen();
            return;

        }
            
        // Cycles 1, 2, 3, 1; mode 0 is reached only by a long press, and '*' from 0 goes back to
        // 1.
        if (keyCode == KEY_STAR) {
            mode++;
            if (mode > 3) {
                mode = 1;
            }
        } else if(keyCode== KEY_UP_ARROW){
            // The cursor moves at once, and the repeat thread keeps it moving while the key is
            // held.
            if (pos > 0) {
                keycode = keyCode;
                pressed = true;
                thread = new Thread(this);
                thread.start();
                up();
            }
        }else if(keyCode== KEY_DOWN_ARROW){
            if(pos<string.length()-1){
                
                keycode = keyCode;
                pressed = true;
                thread = new Thread(this);
                thread.start();
                down();
            }
        }else if(keyCode==KEY_SOFTKEY2){
            erase();
            thread = new Thread(this);
                thread.start();
                keycode = keyCode;
                pressed = true;
        }else {
            keycode = keyCode;
            pressed = true;
            thread = new Thread(this);
                thread.start();
        }
        repaint();

    }
    /**
     * Moves the marker right past one character or one whole token, so "|\sin\x" becomes "\sin\|x"
     * and pos goes from 0 to 5.
     */
    private void down(){
        int i=1;
        // Skip over a whole \name\ token at once
        if(string.charAt(pos+i)=='\\'){
            i++;
            while(string.charAt(pos+i)!='\\'&&pos+i<string.length()-1){
                i++;
            }
        }
        string=string.substring(0,pos)+string.substring(pos+1,pos+i+1)+"|"+string.substring(pos+i+1,string.length());
        pos+=i;
    }
    /**
     * Mirror of down: "\sin\|x" with pos 5 scans back to the opening backslash at 0, giving
     * "|\sin\x" and pos 0.
     */
    private void up(){
            int i=1;
            // Skip over a whole \name\ token at once
            if(string.charAt(pos-i)=='\\'){
                i++;
                while(string.charAt(pos-i)!='\\'&&pos-i>0){
                    i++;
                }
            }
            string=string.substring(0,pos-i)+"|"+string.substring(pos-i,pos)+string.substring(pos+1,string.length());
            pos-=i;
        
    }
    /**
     * Deletes the character or token left of the cursor; "\sin\|" becomes "|" with pos 0.
     */
    private void erase(){
        if (string.length() > 0 && pos > 0) {
            if (string.charAt(pos - 1) == '\\') {
                // An opening such as "\sum[\" is not removed from inside its brackets; it goes
                // only as a whole, through the ']' case.
                if (string.charAt(pos - 2) != '[') {
                    int i = pos - 2;
                    while (i >= 0 && string.charAt(i) != '\\') {
                        i--;
                    }
                    string = string.substring(0, i) + string.substring(pos, string.length());
                    pos = i;
                }
            } else if (string.charAt(pos - 1) == ']') {
                // Remove a whole \sum[...] or \Int[...] construct, with any construct inside it
                int i = pos - 2;
                int depth = 0;
                while (i >= 0 && (string.charAt(i) != '[' || depth > 0)) {
                    if (string.charAt(i) == ']') depth++;
                    if (string.charAt(i) == '[') depth--;
                    i--;
                }
                // The scan stops on the matching '['; "\sum" and "\Int" are both 4 characters, so
                // i - 4 is where the construct starts, and "\sum[\x;1;5]|" becomes "|".
                string = string.substring(0, i - 4) + string.substring(pos, string.length());
                pos = i -4;
            } else if (string.charAt(pos - 1) != ';' && string.charAt(pos - 1) != '[') {
                string = string.substring(0, pos - 1) + string.substring(pos, string.length());
                pos--;
            }
        }
    }

    /**
     * Inserts the released key's token only when the matching press set pressed; a press of '*',
     * the left soft key or send leaves it false.
     */
    protected synchronized void keyReleased(int keyCode) {

        if (!pressed) {
            return;
        }
        pressed=false;
        thread=null;
        String st = "";
        String st2 = "";
        switch (mode) {
            case 0:
                // KEY_NUM0 to KEY_NUM9 are in a row, so keyCode - KEY_NUM0 is the digit. Mode
                // 0 is not reset here, so digits continue until '*' is pressed.
                if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
                    st = String.valueOf(keyCode - KEY_NUM0);
                }
                if (keyCode == KEY_POUND) {
                    st = ",";
                }
                break;
            case 1:
                switch (keyCode) {
                    case KEY_NUM1:
                        st = "x";
                        break;
                    case KEY_NUM2:
                        st = "+";
                        break;
                    case KEY_NUM3:
                        st = "-";
                        break;
                    case KEY_NUM4:
                        st = "*";
                        break;
                    case KEY_NUM5:
                        st = "/";
                        break;
                    case KEY_NUM6:
                        st = "^";
                        break;
                    case KEY_NUM7:
                        st = "(";
                        break;
                    case KEY_NUM8:
                        st = ")";
                        break;
                    case KEY_NUM9:
                        st = "\\ln\\";
                        break;
                    case KEY_NUM0:
                        st = "\\sqrt\\";
                        break;
                }
                break;
            case 2:
                switch (keyCode) {
                    case KEY_NUM1:
                        st = "\\sin\\";
                        break;
                    case KEY_NUM2:
                        st = "\\cos\\";                        
                        break;
                    case KEY_NUM3:
                        st = "\\tan\\";
                        break;
                    case KEY_NUM4:
                        st = "\\sh\\";
                        break;
                    case KEY_NUM5:
                        st = "\\ch\\";
                        break;
                    case KEY_NUM6:
                        st = "\\Pi\\";
                        break;
                    case KEY_NUM7:
                        st = "\\int\\";
                        break;
                    case KEY_NUM8:
                        st = "\\frac\\";
                        break;
                    case KEY_NUM9:
                        st = "\\abs\\";
                        break;
                    case KEY_NUM0:
                        st = "e";
                            break;
                }
                // After one function, input returns to operators; releasing erase or an arrow key
                // keeps the current mode.
                if(keyCode!=KEY_SOFTKEY2&&keyCode!=KEY_UP_ARROW&&keyCode!=KEY_DOWN_ARROW)mode=1;
                break;
            case 3:
                switch (keyCode) {
                    case KEY_NUM1:
                        st = "\\!\\";
                        break;
                    case KEY_NUM2:
                        // The closing part goes after the marker, so the cursor lands inside the
                        // brackets; "x+|" becomes "x+\sum[\|;;]" and pos moves from 2 to 8.
                        st = "\\sum[\\";
                        st2=";;]";
                        break;
                    case KEY_NUM3:
                        st = "\\k\\";
                        break;
                    case KEY_NUM4:
                        st = "\\Int[\\";
                        st2=";;]";
                        break;
                }
                if(keyCode!=KEY_SOFTKEY2&&keyCode!=KEY_UP_ARROW&&keyCode!=KEY_DOWN_ARROW)mode=1;
                break;
        }
        // Replaces the marker at pos; when the key has no token, st and st2 are empty and the text
        // stays the same.
        string = string.substring(0, pos) + st + "|"+st2 +string.substring(pos + 1, string.length());
        pos += st.length();
        repaint();

    }

    /**
     * Runs one of two jobs: it saves the text when shouldsave is set, otherwise it repeats the
     * held key until that key is released or another key is pressed.
     */
    public void run() {
        if(shouldsave){
            try{
                // Cleared first so that threads started later run the repeat loop.
                shouldsave=false;
            RecordStore store = RecordStore.openRecordStore(storeName, true);

            byte[] data = string.getBytes();
            try {
                // A new store has no record 1, so setRecord fails and addRecord creates the first
                // record, which MIDP numbers 1.
                store.setRecord(1, data, 0, data.length);
            } catch (InvalidRecordIDException ridex) {
                try {
                    store.addRecord(data, 0, data.length);
                } catch (RecordStoreException ex) {
                }
            }
            store.closeRecordStore();
            }catch(Exception e){

            }
            return;
        }
        // First repeat after 200 ms, then every 35 ms while the key stays held.
        int time=200;
        try {
            // Snapshot of the press counter; a later press changes pressedcode and ends this loop.
            int code=pressedcode;
            // Key auto-repeat: first delay is longer, then repeats quickly while held
            do{
                // wait needs the monitor and releases it during the pause, so key handlers are not
                // blocked.
                synchronized(this){
                    wait(time);
                }
                time=35;
                // The key handlers change string and pos too, so a repeat runs under the same lock.
                synchronized(this){
                if (pressed && code==pressedcode) {
                    if (keycode == KEY_SOFTKEY2) {
                        erase();
                    } else if(keycode== KEY_UP_ARROW){
                        if (pos > 0) {
                            up();
                        }
                    }else if(keycode== KEY_DOWN_ARROW){
                         if(pos<string.length()-1)   down();
                    }else{
                        // Long press on any other key switches to digit input
                        mode=0;
                        repaint();
                        break;
                    }
                    repaint();
                }
                }
            }while(pressed && code==pressedcode);
        } catch (InterruptedException e) {
        }

    }
    /**
     * Character widths by character code, filled on the first paint.
     */
    private int[] charwidth;
}
