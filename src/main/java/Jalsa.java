/*
 * MIDlet that builds the game canvas and starts the game in its constructor, shows that canvas on
 * start, and passes vibration requests to the display.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Jalsa extends MIDlet {
    
  public GameScreen gameCanvas;
  public Display display;
  
  public Jalsa() 
  {
    this.gameCanvas= new GameScreen(this);
    display = Display.getDisplay(this);
    gameCanvas.startGame();
  }

  public void startApp() {   
	  display.setCurrent(gameCanvas);
  }
  
  public void pauseApp() {
  }

  public void destroyApp(boolean unconditional) { 
  }
  public void vibra(int duration)
  {
	  display.vibrate(duration);
  }

}
