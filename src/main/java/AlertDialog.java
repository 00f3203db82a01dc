/*
 * Reusable message form. configure replaces the body and title, sets the displayable to return to
 * and picks which command to show from the type. Commands run on a worker thread: OK either
 * returns to returnDisplayable or ends the MIDlet, and cancel always returns. show only puts the
 * form on screen, so configure must be called before it.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public class AlertDialog extends Form implements CommandListener,Runnable
{
    public JMNApp app;
    public Displayable returnDisplayable;
    private Command pendingCommand;
    private Displayable pendingDisplayable;
    private Thread worker;

    /**
     * 0 and 1 match RETURN_ALERT and EXIT_ALERT; configure also handles 2, which shows only
     * cancel, and 3, which shows no command.
     */
    public int exitAction=0;
    public static final int RETURN_ALERT=0;
    public static final int EXIT_ALERT=1;
    public Command okCommand,cancelCommand;
    
    public AlertDialog(JMNApp application,Displayable parent,String title,String message,int exitType)
    {
        super(title);
        app=application;
        // Both commands are created before configure runs, because configure removes and adds
        // them.
        okCommand=new Command(app.stringTable.strings[0],Command.OK,0);
        cancelCommand=new Command(app.stringTable.strings[48],Command.CANCEL,10);
        
        configure(parent,title,message,exitType);
        
        setCommandListener(this);
    }
    
    /**
     * Only one worker runs at a time; commands that arrive meanwhile are ignored.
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
            switch(exitAction)
            {
                case RETURN_ALERT:
                {
                    Display.getDisplay(app).setCurrent(returnDisplayable);
                    break;
                }
                case EXIT_ALERT:
                {
                    // Ends the MIDlet without calling destroyApp.
                    app.notifyDestroyed();
                    break;
                }
            }
        }
        else if(pendingCommand==cancelCommand)
        {
            Display.getDisplay(app).setCurrent(returnDisplayable);
        }
        synchronized(this)
        {
            worker=null;
        }
    }
    
    public void show()
    {
        Display.getDisplay(app).setCurrent(this);
    }
    
    /**
     * Deletes every item from the end so the form holds only the new message, and removes both
     * commands before adding the one this type needs.
     */
    public void configure(Displayable display,String title,String message,int type)
    {
        while(size()>0)
        {
            delete(size()-1);
        }
        removeCommand(okCommand);
        removeCommand(cancelCommand);
        
        returnDisplayable=display;
        exitAction=type;
        
        setTitle(title);
        append(message);
        
        // type 3 shows the message without any command
        if(exitAction!=3)
        {
            if((exitAction==RETURN_ALERT)||(exitAction==EXIT_ALERT))
            {
                addCommand(okCommand);
            }
            else if(exitAction==2)
            {
                addCommand(cancelCommand);
            }
        }
    }
}
