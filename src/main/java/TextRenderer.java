/*
 * Settings form holding a time field, a two-choice period group and a one-item options group, all
 * mirrored into mainScreen.currentTime, preferFastest and nightMode. updateWidgets copies
 * mainScreen and the current time into the widgets and readWidgets copies them back. saveSettings
 * and loadSettings persist preferFastest, nightMode and keyLayout in one record of a
 * RecordStore. OK saves, shows a command-less alert and starts computeRoute on a worker thread;
 * cancel returns to mainScreen.
 */
import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class TextRenderer extends Form implements CommandListener,Runnable
{
    public Command okCommand,cancelCommand;
    private Command pendingCommand;
    private Displayable pendingDisplayable;
    private Thread worker;

    public ChoiceGroup periodGroup;
    public ChoiceGroup optionsGroup;
    public DateField dateField;
    public int counter=0;
    public int mode=0;
    public JMNApp app;
    public MetroCanvas mainScreen;
    public RecordStore store;
    public String storeName="opt_mos_metro";
    
    public TextRenderer(JMNApp appInstance,MetroCanvas parent)
    {
        super("");
        
        mainScreen=parent;
        app=appInstance;
        setTitle(app.stringTable.strings[15]);
        
        okCommand=new Command(app.stringTable.strings[0],Command.OK,0);
        cancelCommand=new Command(app.stringTable.strings[48],Command.CANCEL,1);
        
        dateField=new DateField(app.stringTable.strings[16],DateField.TIME);
        
        periodGroup=new ChoiceGroup(app.stringTable.strings[19],ChoiceGroup.EXCLUSIVE);
        periodGroup.append(app.stringTable.strings[17],null);
        periodGroup.append(app.stringTable.strings[18],null);

        optionsGroup=new ChoiceGroup(app.stringTable.strings[20],ChoiceGroup.MULTIPLE);
        optionsGroup.append(app.stringTable.strings[21],null);
        
        append(dateField);
        append(periodGroup);
        append(optionsGroup);
        addCommand(okCommand);
        addCommand(cancelCommand);
        
        setCommandListener(this);        
    }
    
    /**
     * One worker thread at a time; commands arriving while it runs are dropped.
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
        if(pendingCommand==okCommand)
        {
            // Saving first also pulls the widget values into mainScreen, so the route below uses
            // the time and choices shown on the form.
            saveSettings();
            // Keeps only the time of day in milliseconds. At 03:00 this is 10,800,000, which lies
            // between 3,600,000 and 21,600,000, so strings[34] is chosen; at 08:00 strings[29] is.
            long compareTime=mainScreen.currentTime.getTime()%(24*3600*1000);
            String startText="";
            if((compareTime>3600*1000)&&(compareTime<6*3600*1000))
            {
                startText=app.stringTable.strings[34];
            }
            else
            {
                startText=app.stringTable.strings[29];
            }
            // Type 3 gives the alert no command, and it is put on screen before computeRoute runs.
            mainScreen.alertDialog.configure(this,app.stringTable.strings[28],startText,3); 
            mainScreen.alertDialog.show();
            mainScreen.computeRoute();
        }
        else if(pendingCommand==cancelCommand)
        {
            Display.getDisplay(app).setCurrent(mainScreen);
        }
        synchronized(this)
        {
            worker=null;
        }
    }
    
    /**
     * Builds a Date holding only today's time of day as an offset in milliseconds. At 2:05 PM HOUR
     * is 2, so 43,200,000 plus 60000 times 125 gives 50,700,000, which is 14 h 05 min.
     */
    public void updateWidgets()
    {
        Date newDate;
        
        Calendar now=Calendar.getInstance();
        now.setTime(new Date());
        long halfDay;
        
        if(now.get(Calendar.AM_PM)==Calendar.AM)
        {
            halfDay=0;
        }
        else
        {
            halfDay=43200000;
        }
        newDate=new Date(halfDay+60000*(now.get(Calendar.HOUR)*60+now.get(Calendar.MINUTE)));
        dateField.setDate(newDate);

        // Choice 0 of periodGroup stands for preferFastest true and choice 1 for false;
        // readWidgets uses the same mapping.
        if(mainScreen.preferFastest)
        {
            periodGroup.setSelectedIndex(0,true);
        }
        else
        {
            periodGroup.setSelectedIndex(1,true);
        }
        optionsGroup.setSelectedIndex(0,mainScreen.nightMode);
    }
    
    /**
     * Overwrites mainScreen's settings with whatever the form currently shows.
     */
    public void readWidgets()
    {
        mainScreen.currentTime=dateField.getDate();
        mainScreen.preferFastest=periodGroup.isSelected(0);
        mainScreen.nightMode=optionsGroup.isSelected(0);
    }
    
    /**
     * Reads the first enumerated record. Returns true whenever a record exists, even if reading it
     * failed; false for an empty store, a bad record id or a RecordStoreException.
     */
    public boolean loadSettings()
    {
        RecordEnumeration enumeration=null;
        try
        {
            store=RecordStore.openRecordStore(storeName,true);
            enumeration=store.enumerateRecords(null,null,false);
            if(enumeration.numRecords()>0)
            {
                int recordId;
                try
                {
                    recordId=enumeration.nextRecordId();
                }
                catch(InvalidRecordIDException error)
                {
                    return false;
                }
                if (recordId!=-1)
                {
                    try
                    {
                        // Record layout: byte 0 is 1 when preferFastest, byte 1 is 1 when
                        // nightMode, byte 2 is keyLayout.
                        byte[] recordBuffer=new byte[store.getRecordSize(recordId)];
                        store.getRecord(recordId,recordBuffer,0);
                        if(recordBuffer[0]==1)
                        {
                            mainScreen.preferFastest=true;
                        }
                        else
                        {
                            mainScreen.preferFastest=false;
                        }
                        if(recordBuffer[1]==1)
                        {
                            mainScreen.nightMode=true;
                        }
                        else
                        {
                            mainScreen.nightMode=false;
                        }
                        mainScreen.keyLayout=recordBuffer[2];
                        // Refreshes the form from the loaded values; this also resets the time
                        // field to the current time.
                        updateWidgets();
                    }
                    catch(Exception oops) {}
                }
                enumeration.destroy();
                store.closeRecordStore();
                return true;
            }
            else
            {
                enumeration.destroy();
                store.closeRecordStore();
                return false;
            }
        }
        catch (RecordStoreException error)
        {
            return false;
        }
    }
    
    /**
     * Any failure is swallowed, so a failed save leaves no stored record and the values only stay
     * in memory.
     */
    public void saveSettings()
    {
        try
        {
            // Deleting the whole store first keeps exactly one record, so loadSettings always
            // finds the latest one first.
            RecordStore.deleteRecordStore(storeName);
        }
        catch(Exception error) {}
        try
        {
            readWidgets();
            // Fifteen bytes are written, but only the first three carry data.
            byte[] recordBuffer=new byte[15];
            if(mainScreen.preferFastest)
            {
                recordBuffer[0]=1;
            }
            if(mainScreen.nightMode)
            {
                recordBuffer[1]=1;
            }
            recordBuffer[2]=mainScreen.keyLayout;
            store=RecordStore.openRecordStore(storeName,true);
            store.addRecord(recordBuffer,0,recordBuffer.length);
            store.closeRecordStore();
        }
        catch(Exception oops) {}
    }
    
    public void showScreen()
    {
        updateWidgets();
        Display.getDisplay(app).setCurrent(this);
    }
}
