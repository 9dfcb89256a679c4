/*
 * The first startApp builds the one GameCanvas, shows it and runs it on a new thread; later calls
 * only show the same canvas again, and destroyApp calls GameCanvas.pause().
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameMidlet extends MIDlet
{
    private static GameCanvas canvas;
    private static Display display;

    public final void startApp()
    {
        display = Display.getDisplay(this);
        // canvas is static, so a restarted MIDlet reuses it and never starts a second thread.
        if (canvas == null)
        {
            canvas = new GameCanvas(this);
            display.setCurrent(canvas);
            new Thread(canvas).start();
        }
        else
        {
            display.setCurrent(canvas);
        }
    }

    public final void pauseApp()
    {
    }

    public final void destroyApp(boolean unconditional)
    {
        if (canvas != null)
        {
            GameCanvas.pause();
        }
    }
}
