import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

/**
 * The program's start. Creates the game's screen, controller number 1
 * with the listener that joins it to the screen, and the controller
 * menu's session; shows the game and runs the start-up branch. Each
 * state of the menu is shown with LCDUI: a list, a form for a task
 * (followed until it is done), an alert for a message; the start state
 * shows the game.
 */
public final class GameMIDlet extends MIDlet implements CommandListener, Runnable {

	private final Command menuCommand = new Command("Controller", Command.SCREEN, 1);

	private final Command exitCommand = new Command("Exit", Command.EXIT, 2);

	private final Command backCommand = new Command("Back", Command.BACK, 1);

	final Command cancelCommand = new Command("Cancel", Command.CANCEL, 1);

	/** Joins the controller to the game's screen; holds the shown state. */
	EventListener listener;

	private Display display;

	/** Screen of the shown state. */
	Displayable screen;

	/** Status of the shown task. */
	private StringItem status;

	private volatile boolean running;

	protected final void startApp() {
		// startApp runs again after a pause; a set listener means the program already started, so
		// a second call does not make a new screen, session or follow thread.
		if (this.listener != null) {
			return;
		}
		this.display = Display.getDisplay(this);
		GameScreen gameScreen = new GameScreen(this);
		// The game's screen is made global before anything reads it: show for the start state and
		// the static key release both use Globals.gameScreen.
		Globals.gameScreen = gameScreen;
		gameScreen.addCommand(this.menuCommand);
		gameScreen.addCommand(this.exitCommand);
		gameScreen.setCommandListener(this);
		this.listener = new EventListener(gameScreen);
		this.listener.controller = new Connection2(1);
		this.listener.controller.addStartListener(this.listener);
		this.listener.controller.addUpdateListener(this.listener);
		this.listener.controller.addMoveListener(this.listener);
		EventListener.menu = new SyncSession(this, this.listener.controller);
		// Set before the thread starts, or its loop would end at once.
		this.running = true;
		new Thread(this).start();
		// The follow thread already runs, so a start-up branch that enters a task is followed.
		show(EventListener.menu.startState().chooseBranchFallback());
	}

	protected final void pauseApp() {
	}

	protected final void destroyApp(boolean unconditional) {
		// Lets the follow thread leave its loop within one 200 ms tick.
		this.running = false;
		try {
			// A failed disconnect does not stop the exit.
			this.listener.controller.disconnectGame();
		}
		catch (IOException e) {}
	}

	/**
	 * Show a state of the menu.
	 */
	final synchronized void show(MenuItem item) {
		// The state is set before its screen is made; run and commandAction read it under the same
		// lock.
		this.listener.currentNode = item;
		switch (item.type) {
			case 0:
				this.screen = Globals.gameScreen;
				break;
			case 1: {
				IndexedNode node = (IndexedNode) item;
				List list = new List(node.title, List.IMPLICIT, node.names, null);
				list.addCommand(this.backCommand);
				this.screen = list;
				break;
			}
			case 2: {
				BaseTask task = (BaseTask) item;
				Form form = new Form(task.title);
				this.status = new StringItem(null, task.label);
				form.append(this.status);
				if (task.hasCancelNode()) {
					form.addCommand(this.cancelCommand);
				}
				this.screen = form;
				break;
			}
			default: {
				// Type 0 shows as an info alert titled by message 0; every other type shows as an
				// error titled by message 18.
				TypedValueNode message = (TypedValueNode) item;
				this.screen = new Alert(TextResources.getInstance().getMessage(
						message.typeId == 0 ? 0 : 18), message.label, null,
						message.typeId == 0 ? AlertType.INFO : AlertType.ERROR);
				break;
			}
		}
		this.screen.setCommandListener(this);
		this.display.setCurrent(this.screen);
	}

	public final synchronized void commandAction(Command c, Displayable d) {
		if (c == this.exitCommand) {
			destroyApp(true);
			notifyDestroyed();
		}
		else if (c == this.menuCommand) {
			Globals.gameScreen.enterMenu();
		}
		else if (d != this.screen) {
			return;
		}
		else if (c == this.backCommand) {
			// Back is only added to lists, so the shown state is an IndexedNode here.
			show(((IndexedNode) this.listener.currentNode).resolve());
		}
		else if (c == this.cancelCommand) {
			show(((BaseTask) this.listener.currentNode).resolveCancel());
		}
		else if (d instanceof List) {
			show(((IndexedNode) this.listener.currentNode)
					.getChild(((List) d).getSelectedIndex()));
		}
		else {
			// the alert of a message is dismissed
			show(((TypedValueNode) this.listener.currentNode).resolve());
		}
	}

	/**
	 * Follow the shown task: show its status, and its outcome once done.
	 */
	public final void run() {
		while (this.running) {
			try {
				// Sleeps outside the lock so commands are not held up.
				Thread.sleep(200);
			}
			catch (InterruptedException e) {}
			// Holds the same lock as show, so the state cannot change between the check and the
			// show.
			synchronized (this) {
				if (this.listener.currentNode instanceof BaseTask) {
					BaseTask task = (BaseTask) this.listener.currentNode;
					if (task.done) {
						show(task.resolveNext());
					}
					else {
						this.status.setText(task.label);
					}
				}
			}
		}
	}

}
