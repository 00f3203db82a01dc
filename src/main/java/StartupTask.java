import java.util.TimerTask;

import javax.microedition.lcdui.Display;

public class StartupTask extends TimerTask
{
    public JMNApp app;
    
    public StartupTask(JMNApp application)
    {
        app=application;
    }
    
    public void run()
    {
        app.font=new BitmapFont();
        app.splashCanvas.addProgress((byte)20);
        app.stringTable=new StringTable(app);
        app.splashCanvas.addProgress((byte)20);
        app.mainScreen=new MetroCanvas(app);
        Display.getDisplay(app).setCurrent(app.mainScreen);
        // The timer ran its only task, so its thread is ended.
        app.launchTimer.cancel();
    }
}
