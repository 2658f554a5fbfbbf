/*
 * MIDlet that, on its first start, shows a logo alert and stores or reads the first launch time in
 * the record store "data". It then creates the MapCanvas, shows it and starts a thread that calls
 * processAction in an endless loop. firstStart stops later startApp calls, such as after a resume,
 * from repeating this setup.
 */
import java.util.Calendar;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class VGPS extends MIDlet implements Runnable
{
    Display display;
    MapCanvas canvas;
    /**
     * Seconds since the epoch at construction; replaced by the stored first launch time when that
     * can be read.
     */
    long startTime = Calendar.getInstance().getTime().getTime() / 1000;
    boolean firstStart = true;

    public VGPS()
    {
        display = Display.getDisplay(this);
    }

    protected void startApp()
    {
        RecordStore recStore = null;
        // Holds the current time as decimal digit bytes; the same array then receives record 1.
        byte[] buffer = Long.toString(startTime).getBytes();
        StringBuffer sb = new StringBuffer();

        if (firstStart)
        {
            try
            {
                // show the logo
                Alert a = new Alert("", "", Image.createImage(this.getClass().getResourceAsStream("logo.png")), null);
                display.setCurrent(a);

                // checking if this is the first launch; the time of the first launch is saved in an RMS named "data"
                recStore = RecordStore.openRecordStore("data", true);
                // Only an empty store gets a record, so record 1 keeps the first launch time.
                if (recStore.getNumRecords() == 0)
                {
                    recStore.addRecord(buffer, 0, buffer.length);
                }

                // get the time of the first launch
                recStore.getRecord(1, buffer, 0);
                recStore.closeRecordStore();
                // Each byte becomes one char, and the digits are parsed back into a long; any
                // failure leaves startTime at this launch's time.
                for (byte i = 0; i < buffer.length; i++)
                {
                    sb.append((char)(buffer[i]));
                }
                startTime = Long.parseLong(sb.toString());
                recStore = null;
                sb = null;
            }
            catch (Exception e)
            {
            }
            buffer = null;
            Runtime.getRuntime().gc();
            canvas = new MapCanvas(this);
            display.setCurrent(canvas);
            firstStart = false;
            // The background thread has no exit condition and calls processAction for as long as
            // the application runs.
            new Thread(this).start();
        }
    }

    public void run()
    {
        while (true)
        {
            canvas.processAction();
        }
    }

    protected void pauseApp()
    {
    }

    protected void destroyApp(boolean unconditional)
    {
    }

    public void exit()
    {
        destroyApp(true);
        notifyDestroyed();
    }
}
