/*
 * Starts the MIDlet. The first startApp reads the MIDlet-Version property, shows a SplashCanvas and
 * schedules a StartupTask 300 ms later on a Timer, so the splash is on screen before the slower
 * loading runs on the timer thread. That task fills font, stringTable and mainScreen, which the
 * other screens read through this object, and then cancels the Timer. A later startApp, on resume
 * after pauseApp, keeps the screens and data as they are. Two static helpers shift chars by fixed
 * code offsets.
 */
import java.util.Timer;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class JMNApp extends MIDlet
{    
    public SplashCanvas splashCanvas;
    public MetroCanvas mainScreen;
    public StringTable stringTable;
    public BitmapFont font;
    public String versionName="0";
    public Timer launchTimer;

    public void startApp() 
    {
        if(splashCanvas!=null)
        {
            return;
        }
        System.gc();
        versionName=getAppProperty("MIDlet-Version");
        StartupTask startup=new StartupTask(this);
        
        splashCanvas=new SplashCanvas(this);
        Display.getDisplay(this).setCurrent(splashCanvas);
        
        launchTimer=new Timer();
        launchTimer.schedule(startup,300);
    }

    public void destroyApp(boolean unconditional) {}
    
    public void pauseApp() {}

    /**
     * Shifts each char from 192 to 255 up by 848, so 192 becomes 1040; every other char is copied
     * unchanged.
     */
    public static String remapLatinToCyrillic(String source)
    {
        char[] destination=source.toCharArray();
        
        for(int i=0;i<destination.length;i++)
        {
            if((destination[i]>=192)&&(destination[i]<256))
            {
                destination[i]=(char)(destination[i]+848);
            }
        }
        return new String(destination);
    }
    
    /**
     * Adds 32 only to chars from 1040 to 1071, so 1040 becomes 1072; the result is the same length
     * as source.
     */
    public static String toLowerCaseCyrillic(String source)
    {
        char[] destination=new char[source.length()];
        
        for (int i=0;i<source.length();i++)
        {
            destination[i]=source.charAt(i);
            if((source.charAt(i)>=1040)&&(source.charAt(i)<=1071))
            {
                destination[i]=(char)(destination[i]+32);
            }
        }
        return new String(destination);
    }
}
