/*
 * The map's tick, run every 700 ms on MetroCanvas.tickTimer: while a route is shown it toggles
 * routeVisible so the route blinks, clears the message that run() shows, and repaints the canvas.
 */
import java.util.TimerTask;

public class BlinkTask extends TimerTask
{
    public MetroCanvas canvas;
    
    public BlinkTask(MetroCanvas parent)
    {
        canvas=parent;
    }
    
    public void run()
    {
        if(canvas.routeActive)
        {
            canvas.routeVisible=!canvas.routeVisible;
        }
        canvas.showMessage=false;
        canvas.repaint();
    }
}
