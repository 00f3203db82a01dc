/*
 * Text-entry screen for finding a station by name prefix. keyPressed turns digit keys into
 * characters by multi-tap over the active key table and edits inputText at cursorPos. In modes 0
 * and 1 it then looks up the first station whose lowercased name starts with the lowercased input,
 * shows it as hintText and offers okCommand only when there is a match. OK, or key code -5 after a
 * match, runs run() on a worker thread, which fills resultList with every match and shows it;
 * picking a row selects that station on mainScreen. The key table follows mainScreen.keyLayout,
 * which the pound key cycles and saves.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;

public class InfoCanvas extends Canvas implements CommandListener,Runnable
{
    public Command okCommand,cancelCommand;
    private Command pendingCommand;
    private Displayable pendingDisplayable;
    private Thread worker;

    /**
     * The search on OK and the live hint run only when this is 0 or 1.
     */
    public byte mode=0;
    public JMNApp app;
    public MetroCanvas mainScreen;
    public Displayable previousDisplayable;
    public List resultList;
    /**
     * Counts appended rows; run() compares the selected row against it before selecting a station.
     */
    public int resultCount=0;
    
    /**
     * Holds one Integer station index per resultList row, in the same order, so a selected row
     * number maps straight to a station.
     */
    public Vector resultIndices=new Vector(5,5);
    
    /**
     * Position within the current key's row; it wraps to 0 after keyCycle[key]-1.
     */
    public byte charIndex=0;
    /**
     * keyCycle and keyChars stay null until selectKeyTable runs, which the constructor does not
     * call, so setMode or clearInput must run before a digit key arrives.
     */
    public byte[] keyCycle;
    public char[][] keyChars;

    /**
     * Entry k is the length of row k of keyCharsLayout0, and row k holds the characters for digit
     * key k; the two arrays must be kept the same shape.
     */
    public byte[] keyLengthsLayout0={2,7,5,5,5,5,5,5,5,5};
    public char[][] keyCharsLayout0=
    {
        {' ','0'},
        {'.',',','-','1','!','/','&'},
        {'А','Б','В','Г','2'},
        {'Д','Е','Ж','З','3'},
        {'И','Й','К','Л','4'},
        {'М','Н','О','П','5'},
        {'Р','С','Т','У','6'},
        {'Ф','Х','Ц','Ч','7'},
        {'Ш','Щ','Ъ','Ы','8'},
        {'Ь','Э','Ю','Я','9'}
    };
    public byte[] keyLengthsLayout1={2,7,5,5,4,5,4,6,5,6};
    public char[][] keyCharsLayout1=
    {
        {' ','0'},
        {'.',',','-','1','!','/','&'},
        {'А','Б','В','Г','2'},
        {'Д','Е','Ж','З','3'},
        {'И','Й','К','4'},
        {'Л','М','Н','О','5'},
        {'П','Р','С','6'},
        {'Т','У','Ф','Х','Ц','7'},
        {'Ч','Ш','Щ','Ъ','8'},
        {'Ы','Ь','Э','Ю','Я','9'}
    };
    /**
     * Unlike the other tables, row 0 here holds the punctuation and row 1 the space and '0'.
     */
    public byte[] keyLengthsLayout2={7,2,5,5,5,4,4,5,6,6};
    public char[][] keyCharsLayout2=
    {
        {'.',',','-','1','!','/','&'},
        {' ','0'},
        {'А','Б','В','Г','2'},
        {'Д','Е','Ж','З','3'},
        {'И','Й','К','Л','4'},
        {'М','Н','О','5'},
        {'П','Р','С','6'},
        {'Т','У','Ф','Х','7'},
        {'Ц','Ч','Ш','Щ','Ъ','8'},
        {'Ы','Ь','Э','Ю','Я','9'}
    };
    public byte[] keyLengthsLatin={2,7,4,4,4,4,4,5,4,5};
    public char[][] keyCharsLatin=
    {
        {' ','0'},
        {'.',',','-','1','!','/','&'},
        {'A','B','C','2'},
        {'D','E','F','3'},
        {'G','H','I','4'},
        {'J','K','L','5'},
        {'M','N','O','6'},
        {'P','Q','R','S','7'},
        {'T','U','V','8'},
        {'W','X','Y','Z','9'}
    };
    public byte resetCounter=0;    
    public String localeCode="RU";
    
    /**
     * Capped at 12 characters by keyPressed.
     */
    public StringBuffer inputText=new StringBuffer(0);
    public String hintText="";
    public byte cursorPos=0;
    /**
     * -1 means no key pressed yet, so the next digit always starts a new character.
     */
    public int lastKey=-1;
    
    public InfoCanvas(JMNApp appInstance,MetroCanvas parent)
    {
        app=appInstance;
        mainScreen=parent;
        previousDisplayable=parent;
        
        // okCommand is only added to the canvas once a hint matches; the canvas starts with
        // cancelCommand alone.
        okCommand=new Command(app.stringTable.strings[0],Command.OK,0);
        cancelCommand=new Command(app.stringTable.strings[48],Command.CANCEL,1);
        
        buildResultList();
        
        addCommand(cancelCommand);
        setCommandListener(this);
    }

    /**
     * Runs the command on a new thread; while a worker is still set, further commands are dropped
     * rather than queued.
     */
    public void commandAction(Command command,Displayable displayable)
    {
        synchronized (this)
        {
            if(worker!=null)
            {
                return;
            }
            pendingCommand=command;
            pendingDisplayable=displayable;
            worker=new Thread(this);
            worker.start();
        }
    }
    
    public void run()
    {
        // Commands from this canvas are told apart from those of resultList by the displayable
        // that sent them.
        if(pendingDisplayable==this)
        {
            if(pendingCommand==okCommand)
            {
                if((mode==0)||(mode==1))
                {
                    // A new List replaces the old one so rows from an earlier search do not
                    // remain, and the index vector is emptied to stay parallel with it.
                    resultIndices.removeAllElements();
                    buildResultList();
                    
                    System.gc();
                    int rangeStart=0;
                    int rangeEnd=0;
                    // The input is lowercased before its first char is taken, so stationForLetter
                    // always receives the lowercase form.
                    int firstLetter=app.toLowerCaseCyrillic(inputText.toString()).charAt(0);
                    // Picks the slice of sortedStations to scan: a first char below 'А' scans from
                    // 0 up to the entry for 'А'; otherwise from the entry for this letter up to
                    // the entry for the next letter, or up to stationCount when the letter is 'я'
                    // or later.
                    if(firstLetter<'А')
                    {
                        rangeStart=0;
                        rangeEnd=mainScreen.stationForLetter('А');
                    }
                    else
                    {
                        rangeStart=mainScreen.stationForLetter((char)firstLetter);
                        if(firstLetter<'я')
                        {
                            rangeEnd=mainScreen.stationForLetter((char)(firstLetter+1));
                        }
                        else
                        {
                            rangeEnd=mainScreen.stationCount;
                        }
                    }
                    
                    for(int i=rangeStart;i<rangeEnd;i++)
                    {
                        // Both sides are lowercased, so the prefix match ignores case in the 1040
                        // to 1071 range only.
                        if(app.toLowerCaseCyrillic(mainScreen.stationNames[mainScreen.sortedStations[i]]).startsWith(app.toLowerCaseCyrillic(inputText.toString())))
                        {
                            // The row icon comes from the line that the station belongs to.
                            resultList.append(mainScreen.stationNames[mainScreen.sortedStations[i]],mainScreen.lineIcons[mainScreen.lineOf(mainScreen.sortedStations[i])]);
                            resultIndices.addElement(new Integer(mainScreen.sortedStations[i]));
                            resultCount++;
                        }
                    }
                    
                    resultList.setSelectedIndex(0,true);
                    
                    Display.getDisplay(app).setCurrent(resultList);
                }
            }
            else if(pendingCommand==cancelCommand)
            {
                clearInput();
                Display.getDisplay(app).setCurrent(this.previousDisplayable);
            }
        }
        else
        {
            // SELECT_COMMAND is what an IMPLICIT list sends when a row is chosen, so it is handled
            // like OK.
            if((pendingCommand==okCommand)||(pendingCommand==List.SELECT_COMMAND))
            {
                // The selected row number indexes resultIndices directly, because rows and indices
                // were appended together.
                Integer stationIndex=(Integer)resultIndices.elementAt(resultList.getSelectedIndex());
                if(resultList.getSelectedIndex()<resultCount)
                {
                    mainScreen.selectStation(stationIndex.intValue());
                }
                clearInput();
                mainScreen.centerOnSelected();
                Display.getDisplay(app).setCurrent(mainScreen);
                // The list is emptied and rebuilt after leaving it so the next search starts
                // fresh.
                resultIndices.removeAllElements();
                buildResultList();
                
                System.gc();
            }
            else if(pendingCommand==cancelCommand)
            {
                clearInput();
                // Going back from the list to the canvas leaves empty input, so OK is removed
                // until a new hint matches.
                removeCommand(okCommand);
                Display.getDisplay(app).setCurrent(this);
            }
        }
        // Clearing worker lets commandAction accept the next command.
        synchronized(this)
        {
            worker=null;
        }
    }
    
    public void paint(Graphics g)
    {
        g.setColor(0xFFFFFF);
        g.fillRect(0,0,getWidth(),getHeight());
        
        g.setColor(0x555555);
        g.drawRect(8,34,getWidth()-16,14);
        
        // Labels come from fixed entries of stringTable.strings; the input text sits inside the box
        // drawn at y 34 to 48.
        app.font.drawText(g,app.stringTable.strings[23],10,5,false);
        
        app.font.drawText(g,inputText.toString(),10,35,false);
        app.font.drawText(g,app.stringTable.strings[24],10,18,false);
        app.font.drawText(g,app.stringTable.strings[25],10,52,false);
        app.font.drawText(g,hintText,10,66,false);
        
        g.setColor(0x8888FF);
        // The cursor bar is placed after the measured width of the text left of cursorPos.
        g.drawRect(10+app.font.measureWidth(inputText.toString(),cursorPos),35,1,12);

        // The corner label shows strings 40, 41 or 42 for the active key table.
        app.font.drawText(g,app.stringTable.strings[40+mainScreen.keyLayout],getWidth()-30,getHeight()-14,false);
    }
    
    public void keyPressed(int keyCode)
    {
        boolean hintFound=false;
        
        // Cycles keyLayout 0, 1, 2, 0, swaps the key table to match and stores it; saveSettings
        // also reads the settings form back into mainScreen before writing.
        if(keyCode==KEY_POUND)
        {
            charIndex=0;
            if(mainScreen.keyLayout<2)
            {
                mainScreen.keyLayout++;
            }
            else
            {
                mainScreen.keyLayout=0;
            }
            selectKeyTable();
            mainScreen.settingsForm.saveSettings();
        }
        
        // Deletes the char left of the cursor and moves the cursor back one; at position 0 nothing
        // happens.
        if((keyCode==KEY_STAR)||(keyCode==-8))
        {
            if((cursorPos-1)>=0)
            {
                inputText.deleteCharAt(cursorPos-1);
                if(cursorPos>0)
                {
                    cursorPos--;
                }
            }
        }
        
        if((keyCode>='0')&&(keyCode<'0'+10))
        {
            // At 12 chars every digit key is ignored, including further presses that would cycle
            // the last char.
            if(inputText.length()<12)
            {
                // A different key inserts the first char of its row; the same key again replaces
                // the char just typed with the next one. With table 0, pressing 2 three times
                // gives 'А', then 'Б', then 'В'.
                if(lastKey!=keyCode)
                {
                    charIndex=0;
                    inputText.insert(cursorPos,keyChars[keyCode-'0'][charIndex]);
                    cursorPos++;
                }
                else
                {
                    if(charIndex<(keyCycle[keyCode-'0']-1))
                    {
                        charIndex++;
                    }
                    else
                    {
                        charIndex=0;
                    }
                    // Replaces the char left of the cursor, which is the one the previous press of
                    // this key inserted.
                    inputText.setCharAt(cursorPos-1,keyChars[keyCode-'0'][charIndex]);
                }
                lastKey=keyCode;
            }
        }
        else
        {
            if(inputText.length()>0)
            {
                int action=getGameAction(keyCode);
                if(((keyCode==KEY_NUM4)||(action==LEFT))&&(cursorPos>0))
                {
                    cursorPos--;
                }
                
                if(((keyCode==KEY_NUM6)||(action==RIGHT))&&(cursorPos<inputText.length()))
                {
                    cursorPos++;
                }
            }
            // Any non-digit key, including pound and star, is stored here, so the next digit
            // always starts a new character instead of cycling.
            lastKey=keyCode;
        }
        if((mode==0)||(mode==1))
        {
            if(inputText.length()>0)
            {
                // Uses the same slice of sortedStations as run() but stops at the first match,
                // which becomes the hint.
                int suggestionStation=-1;
                boolean suggestionFound=false;
                int rangeStart=0;
                int rangeEnd=0;
                int firstLetter=app.toLowerCaseCyrillic(inputText.toString()).charAt(0);
                
                if(firstLetter<'А')
                {
                    rangeStart=0;
                    rangeEnd=mainScreen.stationForLetter('А');
                }
                else
                {
                    rangeStart=mainScreen.stationForLetter((char)firstLetter);
                    if(firstLetter<'я')
                    {
                        rangeEnd=mainScreen.stationForLetter((char)(firstLetter+1));
                    }
                    else
                    {
                        rangeEnd=mainScreen.stationCount;
                    }
                }
                
                for(int i=rangeStart;i<rangeEnd;i++)
                {
                    if(app.toLowerCaseCyrillic(mainScreen.stationNames[mainScreen.sortedStations[i]]).startsWith(app.toLowerCaseCyrillic(inputText.toString())))
                    {
                        suggestionFound=true;
                        suggestionStation=i;
                        break;
                    }
                }
                
                if(suggestionFound)
                {
                    hintText=mainScreen.stationNames[mainScreen.sortedStations[suggestionStation]];
                    addCommand(okCommand);
                    // hintFound is true only when a match was found on this press, which is what
                    // lets key code -5 start the search.
                    hintFound=true;
                }
                else
                {
                    // No match or empty input shows strings[26] and removes okCommand, so OK
                    // cannot run a search that would return nothing.
                    hintText=app.stringTable.strings[26];
                    removeCommand(okCommand);
                }
            }
            else
            {
                hintText=app.stringTable.strings[26];
                removeCommand(okCommand);
            }
        }
        // Starts the same worker as OK from the canvas would, and like commandAction drops the key
        // while a worker is still set.
        if(keyCode==-5)
        {
            if(hintFound)
            {
                synchronized (this)
                {
                    if(worker==null)
                    {
                        pendingCommand=okCommand;
                        pendingDisplayable=this;
                        worker=new Thread(this);
                        worker.start();
                    }
                }
            }
        }
        System.gc();
        repaint();
    }
    
    /**
     * Resetting charIndex and choosing the table makes the next digit start from the first char of
     * its row.
     */
    public void setMode(byte newMode)
    {
        mode=newMode;
        charIndex=0;
        resetCounter=0;
        selectKeyTable();
    }
    
    /**
     * Empties the input and hint, forgets the last key and reapplies the current mode so multi-tap
     * state and key table are reset.
     */
    public void clearInput()
    {
        inputText.delete(0,inputText.length());
        hintText="";
        cursorPos=0;
        lastKey=-1;
        removeCommand(okCommand);
        setMode(mode);
    }

    public void buildResultList()
    {
        // IMPLICIT makes choosing a row deliver SELECT_COMMAND to commandAction, which run()
        // treats as OK.
        resultList=new List(app.stringTable.strings[27],List.IMPLICIT);
        resultList.addCommand(okCommand);
        resultList.addCommand(cancelCommand);
        resultList.setCommandListener(this);
    }
    
    /**
     * keyLayout outside 0 to 2 leaves the previous table in place.
     */
    public void selectKeyTable()
    {
        if(mainScreen.keyLayout==0)
        {
            keyCycle=keyLengthsLayout0;
            keyChars=keyCharsLayout0;
        }
        else if(mainScreen.keyLayout==1)
        {
            keyCycle=keyLengthsLayout1;
            keyChars=keyCharsLayout1;
        }
        else if(mainScreen.keyLayout==2)
        {
            keyCycle=keyLengthsLayout2;
            keyChars=keyCharsLayout2;
        }
    }
}
