/*
 * MIDlet entry point: startApp creates the GameManager once and makes it the current display, so
 * resuming after pauseApp keeps the running game. exitGame ends the application through
 * notifyDestroyed and prints any exception instead of throwing it.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class GameMidlet extends MIDlet{
    private GameMidlet midlet=this;
    private GameManager screen;
  
    public final void startApp() throws MIDletStateChangeException{
        if(screen==null){
            screen=new GameManager(this);
            Display.getDisplay(midlet).setCurrent(screen);
        }
    }

    public final void pauseApp(){
    }

    public final void destroyApp(boolean unconditional) throws MIDletStateChangeException{
    }

    public final void exitGame(){
        try{
            midlet.notifyDestroyed();
            System.gc();
        }catch(Exception exception){
            System.out.println("exitGame err:"+exception);
        }
    }
}
