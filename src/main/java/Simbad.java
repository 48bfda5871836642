/*
 * MIDlet entry point that creates the cGame canvas once, shows it full screen and runs it on its
 * own thread; a later startApp only shows the existing canvas again.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class Simbad extends MIDlet implements CommandListener
{
	private cGame game = null;

	public final void destroyApp(boolean unconditional) {
		try {
			Display.getDisplay(this).setCurrent(null);
			this.notifyDestroyed();
		} catch (Exception ignored) {}
	}
	protected final void pauseApp() {
		this.notifyPaused();
	}
	protected final void startApp() {
		// startApp also runs on resume, so the game and its thread are built only on the first
		// call.
		if (game == null) {
			game = new cGame(this);
			game.setFullScreenMode(true);

			Display.getDisplay(this).setCurrent(game);
			try {
				Thread thread = new Thread(game);
				thread.start();
			} catch (Error e){
				destroyApp(false);
				this.notifyDestroyed();
			}
		} else {
			cGame.repaintNeeded = false;
			Display.getDisplay(this).setCurrent(game);
		}
	}

	public final void commandAction(Command command, Displayable screen) {
	}
}
