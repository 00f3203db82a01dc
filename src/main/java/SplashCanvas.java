/*
 * Startup splash screen. The first paint clears the screen and draws /splash.png centred at the
 * top, recording its size. Later paints, each triggered by addProgress, draw the version text over
 * the logo once and then a progress bar with a percentage below it.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SplashCanvas extends Canvas
{
    public JMNApp app;
    public boolean splashPending=true;
    public byte progress=0;
    public byte spareByte=0;
    public int imageHeight=0;
    public int imageWidth=0;
    
    public SplashCanvas(JMNApp application)
    {
        app=application;
    }
    
    public void paint(Graphics g)
    {
        
        if(splashPending)
        {
            g.setColor(0xFFFFFF);
            g.fillRect(0,0,getWidth(),getHeight());
            try
            {
                Image logo=Image.createImage("/splash.png");
                imageHeight=logo.getHeight();
                imageWidth=logo.getWidth();
                g.drawImage(logo,getWidth()/2-imageWidth/2,2,Graphics.LEFT|Graphics.TOP);
            }
            catch(IOException exception) {}
            // After this, paints leave the logo in place and only update the parts below.
            splashPending=false;
        }
        else
        {
            if(imageHeight!=0)
            {
                app.font.drawText(g,"Версия "+app.versionName,getWidth()/2-imageWidth/2+8,2+imageHeight-29,false);
                // Zeroing the height makes the version text draw only once.
                imageHeight=0;
            }
            g.setColor(0xFFFFFF);
            // Clears the old percentage text before the new one is drawn.
            g.fillRect(getWidth()/2-15,getHeight()-14,30,12);
            g.setColor(0xFF);
            g.drawRect(getWidth()/2-50,getHeight()-14,100,12);
            // The bar box is 100 pixels wide, so progress is both a percentage and a width in
            // pixels; two steps of 20 give a 40-pixel bar.
            g.fillRect(getWidth()/2-50,getHeight()-14,progress,12);
            g.setColor(0x0);
            app.font.drawText(g,progress+"%",getWidth()/2,getHeight()-14,true);
        }
        System.gc();
    }
    
    public void addProgress(byte increment)
    {
        progress+=increment;
        repaint();
    }
}
