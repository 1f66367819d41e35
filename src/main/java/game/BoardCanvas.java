/*
 * Runs a dots-and-boxes game on a MIDP canvas, along with its menu, game-over and Bluetooth lobby
 * screens. The board is a 6-by-4 grid of dots; players draw sides with a keypad cursor or by
 * dragging between neighbouring dots, and whoever draws a box's fourth side scores it. A game
 * thread started in the constructor ticks about every 35 ms: it calls processAction to consume the
 * single pendingKey left by the key and pointer callbacks, advances timers and the computer
 * player, then repaints, while paint reads the same fields, with screenMode choosing the screen
 * and phase the stage of play. In two-phone play, sendMessage turns each local step into a byte
 * message led by a request code, and handleMessage replays it on the other phone; the sending and
 * receiving flags keep the two apart, and isMyTurn lets the hosting phone act only on turn 0 and
 * the other only on turn 1. Scores live in static fields, and setScreen(5) builds the board on its
 * first call and only resets it afterwards.
 */
package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.ServiceRecord;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

import unnamed.BoardListener;
import unnamed.ClientConnection;
import unnamed.ServerConnection;
import unnamed.ServiceDiscovery;
import unnamed.ServiceRecordListener;

/**
 * Implements the board and service-record listener interfaces used by the connection classes, and
 * Runnable for its own frame loop, so network callbacks, input callbacks and the game thread all
 * mutate the same fields below.
 */
public final class BoardCanvas extends Canvas implements BoardListener, ServiceRecordListener, Runnable {

	public MakeYourBoxMidlet midlet;

	/**
	 * Static, so it is created only once across every canvas instance; the constructor builds it
	 * on first use and passes it to the menu, and the game-over screen uses it to draw the score
	 * text.
	 */
	private static BitmapFont textRenderer;
	/**
	 * Holds the menu state, images and settings; the board screen also borrows its background
	 * image and reads its sound and vibration switches.
	 */
	MainMenu menuScreen;
	private Thread gameThread;
	private long frameStart;
	/**
	 * Selects both the update logic in run/processAction and the drawing in paint; the values used
	 * are 0 menu, 1 play, 3, 4 game over, 5 touch-to-start prompt and 10 Bluetooth lobby.
	 */
	int screenMode;
	/**
	 * Stage within play: 0 waits for a move, 1 runs the fill animation after a box is completed, 2
	 * pauses before the turn passes to the other player.
	 */
	private int phase;
	/**
	 * Layout coordinates are fixed to a 360-by-640 design size set in the constructor, independent
	 * of the real canvas size read into canvasWidth and canvasHeight.
	 */
	private int designWidth;
	private int designHeight;
	/**
	 * Single-slot input buffer: the latest key or synthesised key wins, and processAction zeroes
	 * it after acting, so only one action is taken per frame.
	 */
	int pendingKey = 0;
	/**
	 * Recorded when a side is confirmed; sendMessage(2) writes it and, when it equals KEY_NUM5,
	 * appends the changed cell records and resets it to 0.
	 */
	private int lastKey;
	/**
	 * Soft keys are compared by absolute value in keyPressed; rightKeyCode in play leaves the game
	 * for the main menu, and the home button on the board sends the same code.
	 */
	int leftKeyCode = 6;
	int rightKeyCode = 7;
	/**
	 * Frame counter incremented at the start of every loop pass and reset on screen or phase
	 * changes; it gates input delays, the computer's move delay, the turn-change pause and doubles
	 * as the fill-bar height.
	 */
	int stateTimer;
	/**
	 * Blink counter stepped every frame in play, cycling through 0 to 6; paint hides the side
	 * under the cursor when it is 3 or more.
	 */
	private int animFrame;
	int canvasWidth;
	int canvasHeight;
	/**
	 * Chosen item for touch screens: on game over 0 is play again and 1 is exit, in the lobby 0
	 * and 1 pick the two buttons or a row of the service list, and -1 means nothing chosen.
	 */
	private int selectedIndex;

	/**
	 * Finger position while dragging, used as the free end of the drag line when the finger is not
	 * near another dot.
	 */
	private int touchX;
	private int touchY;
	private Random random;
	/**
	 * Used for the WAITING and SEARCHING labels and to centre service names in the lobby list.
	 */
	private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
	private Button homeButton;
	private Image boardBackground;
	private Image bottomBar;
	private Image topBar;
	private Image scoreBox;
	private Image scoreText;
	private Image player1Banner;
	private Image player2Banner;
	private Image p1Avatar;
	private Image p1AvatarFlip;
	private Image p2Avatar;
	private Image p2AvatarFlip;
	private Image p1TurnFlip;
    private Image p2TurnImage;
	private Image drawBanner;
	private Image touchPrompt; //touch screen to start / continue
	private Button p1TurnButton;
	private Button p2TurnButton;
	private Button mobileTurnButton;
	private Button playAgainButton;
	private Button exitButton;
	/**
	 * Created on the first completed box and then reused for every later box sound.
	 */
	Player soundPlayer;
	/**
	 * Nine dot images chosen by where a dot sits on the grid: four corners, four edges and the
	 * interior.
	 */
	private Image[] borderImages;
	/**
	 * Indexed [owner][orientation]: orientation 1 is drawn for top and bottom sides, 0 for left
	 * and right, so any drawn side must have an owner of 0 or 1.
	 */
	private Image[][] lineImages;
	/**
	 * Static, so they persist across canvas instances; setScreen(5) resets them, run ends the game
	 * when their sum reaches the number of scoring boxes, and message 2 overwrites them from the
	 * other phone.
	 */
	private static int player0Score;
	private static int player1Score;
	/**
	 * Pixel spacing between dots and also the size of a box; paint insets a filled box by 10 px on
	 * each side, giving an 80-by-67 fill.
	 */
	private static int cellWidth = 100;
	private static int cellHeight = 87;
	/**
	 * Dimensions of the dot grid; a cell's index is row * columns + column, so with 4 columns
	 * index 11 is row 2, column 3.
	 */
	private byte columns = 4;
	private byte rows = 6;
	/**
	 * Each Sprite is a dot and the box whose top-left corner it marks; it holds four side flags,
	 * their owners (-1 for none), sideCount, fillState (0 open, 1 animating, 2 filled) and
	 * fillColor.
	 */
	private Sprite[][] cells;
	/**
	 * A Sprite reused as the selection: index picks the cell and one of its top, right, bottom or
	 * left flags set to 1 picks the side that KEY_NUM5 draws.
	 */
	private Sprite cursor;
	/**
	 * Drag-line colour for each turn value; its length of 2 is also the bound readTurn and
	 * ownedSide apply to received turns and owners.
	 */
	private int[] playerColors = {
		255, 65280
	};
	/**
	 * Player to move, 0 or 1; in local play the computer moves on 1, and in two-phone play the
	 * hosting phone moves on 0.
	 */
	private byte turn;

	/**
	 * Dot where a drag started, or -1 when no drag is active.
	 */
	private byte selectedRow;
	private byte selectedCol;
	/**
	 * Dot under the finger during a drag when it differs from the start dot, otherwise -1.
	 */
	private byte dragRow;
	private byte dragCol;
	/**
	 * When set, both players share this phone: sendMessage sends nothing, isMyTurn always agrees,
	 * and turn 1 is played by the computer in run.
	 */
	public boolean localOnly;
	/**
	 * Treated like localOnly for sending, turn checks and drawing, except that the computer player
	 * only runs when localOnly is set.
	 */
	public boolean remoteClosed;
	private ServerConnection serverConnection;
	/**
	 * True after choosing the new-game option; decides which connection object sendMessage writes
	 * to and that this phone plays turn 0.
	 */
	private boolean hosting = false;
	private ClientConnection clientConnection;
	private ServiceDiscovery discovery;
	/**
	 * Entries listed in lobby state 1; processAction casts the chosen element to String and hands
	 * it to serverConnection.connectTo.
	 */
	public Vector foundServices;
	/**
	 * Set by markDisconnected and by the cancel buttons; while set, the play screen draws the
	 * board instead of the waiting screen, and enterBluetoothMenu clears it after closing every
	 * link.
	 */
	public boolean disconnectPending;
	/**
	 * While either sending or receiving is set, sendMessage and handleMessage refuse new work and
	 * isMyTurn reports false, so an incoming replay cannot trigger an outgoing message.
	 */
	public boolean sending;
	private boolean receiving;
	public String playerName;
	private Image newPhoneImage;
	private Image bluetoothImage;
	private Image playWithFriendImage;
	private Button joinButton;
	private Button newGameButton;
	private Button cancelButton;
	/**
	 * One button object drawn once per list row with its y and label changed each time;
	 * serviceItemButton is the matching object moved row by row for hit tests.
	 */
	private Button serviceItemTemplate;
	private Button serviceItemButton;
	/**
	 * Lobby sub-state: 0 offers join or new game, 1 shows the search or the list of found
	 * services.
	 */
	private static int btMenuState;

	/**
	 * Sizes the canvas to full screen before reading its dimensions, creates the menu and its
	 * shared font, then starts the frame loop at once.
	 */
	public BoardCanvas(MakeYourBoxMidlet midlet) {
		super();
		this.setFullScreenMode(true);
        this.midlet = midlet;
        canvasWidth = getWidth();
        canvasHeight = getHeight();

	    designWidth = 360;
	    designHeight = 640;

		// The menu is built once per canvas, but the font renderer is static and shared, so later
		// canvases reuse the same instance.
		if (menuScreen == null) {
			if (textRenderer == null) {
				textRenderer = new BitmapFont();
			}
			menuScreen = new MainMenu(this, textRenderer);
		}    
        menuScreen.loadImages();
        
		// The loop in run keeps going only while gameThread still refers to the running thread, so
		// replacing or nulling this field ends it.
		gameThread = new Thread(this);
		gameThread.start();
		random = new Random();
    }

	/**
	 * Loads the touch-to-continue prompt unless the current prompt already has width 529;
	 * handleMessage calls it when the other phone asks to show the prompt, and a load failure
	 * leaves the previous image in place.
	 */
	public final void loadContinuePrompt() {
        if (touchPrompt == null || (touchPrompt != null && touchPrompt.getWidth() != 529)) {
            try {
                touchPrompt = Image.createImage("/res/touchToContinue.png");
            } catch (Exception be) {
            }
        }
	}

	/**
	 * Loads the touch-to-start prompt unless the current one has width 457, switches to the prompt
	 * screen, then sets turn to 0; because the assignment follows setScreen(5), it replaces the
	 * turn that the reset branch there chooses.
	 */
	public final void startGame() {
		System.out.println("initGame()");
		if (touchPrompt == null || (touchPrompt != null && touchPrompt.getWidth() != 457)) {
			try {
				touchPrompt = Image.createImage("/res/touchToStart.png");
			} catch (Exception be) {
			}
		}
		setScreen(5);
		turn = 0;
	}

	/**
	 * Runs per-screen preparation first and assigns screenMode last; screen ids without a case
	 * here, such as 1, only change screenMode.
	 */
	private void setScreen(int screenId) {
		switch (screenId) {
		case 0:
			menuScreen.setState(MainMenu.STATE_MAIN);
			break;
		case 3:
			stateTimer = 0;
			break;
		case 4: // game over
			// Game-over art is loaded only while scoreBox is still null; an exception leaves the
			// remaining images unloaded.
			if (scoreBox == null) {
				try {
					scoreBox = Image.createImage("/res/scoreBox.png");
					scoreText = Image.createImage("/res/scoreText.png");
					player1Banner = Image.createImage("/res/player1.png");
					player2Banner = Image.createImage("/res/player2.png");
					Image.createImage("/res/win.png");
					Image.createImage("/res/lose.png");
					drawBanner = Image.createImage("/res/draw.png");
				} catch (Exception be) {
				}
			}
			if (playAgainButton == null) {
				// The exit button is the same object as homeButton, so homeButton must already
				// exist; case 5 and enterBluetoothMenu create it.
				playAgainButton = new Button(16, designHeight - 48, "/res/playAgain0.png", "/res/playAgain1.png");
				exitButton = homeButton;
			}
			stateTimer = 0;
			break;
		case 5: // touch screen to play
			if (homeButton == null) {
				// Positioned from the real canvas size, unlike most of the board layout, which
				// uses the 360-by-640 design size.
				homeButton = new Button(canvasWidth - 55, canvasHeight - 54, "/res/menu/homeIcon0.png", "/res/menu/homeIcon1.png");
			}
			// The first entry builds images, buttons and the grid; every later entry takes the
			// else branch and only resets the existing grid.
			if (boardBackground == null) {
				try {
					boardBackground = this.menuScreen.bgImage;
					bottomBar = Image.createImage("/res/bottom.png");
					topBar = Image.createImage("/res/top.png");
					p1TurnFlip = Image.createImage("/res/p1turn1flip.png");
					p2TurnImage = Image.createImage("/res/p2turn1.png");
					p1Avatar = Image.createImage("/res/p1.png");
					p1AvatarFlip = Image.createImage("/res/p1flip.png");
					p2Avatar = Image.createImage("/res/p2.png");
					p2AvatarFlip = Image.createImage("/res/p2flip.png");
					// The shift binds after the subtraction, so the x is (360 - 212) >> 1 = 74,
					// centring a 212-wide button; player 1's button sits 70 px above the bottom,
					// the others at the top.
					p1TurnButton = new Button(designWidth - 212 >> 1, designHeight - 70, "/res/p1turn0.png", "/res/p1turn1.png");
					p2TurnButton = new Button(designWidth - 212 >> 1, 0, "/res/p2turn0.png", "/res/p2turn1flip.png");
					mobileTurnButton = new Button(designWidth - 212 >> 1, 0, "/res/mobileTurn0.png", "/res/mobileTurn1.png");
					borderImages = new Image[9];
					borderImages[0] = Image.createImage("/res/0.png");
					borderImages[1] = Image.createImage("/res/1.png");
					borderImages[2] = Image.createImage("/res/2.png");
					borderImages[3] = Image.createImage("/res/3.png");
					borderImages[4] = Image.createImage("/res/4.png");
					borderImages[5] = Image.createImage("/res/00.png");
					borderImages[6] = Image.createImage("/res/11.png");
					borderImages[7] = Image.createImage("/res/22.png");
					borderImages[8] = Image.createImage("/res/33.png");
					lineImages = new Image[2][2];
					lineImages[0][0] = Image.createImage("/res/blueLine0.png");
					lineImages[0][1] = Image.createImage("/res/blueLine1.png");
					lineImages[1][0] = Image.createImage("/res/greenLine0.png");
					lineImages[1][1] = Image.createImage("/res/greenLine1.png");
					// Dots are laid out from x = 30 + k * 100 and y = 100 + i * 87, so cell (2, 3)
					// sits at (330, 274) and gets index 11; owners start at -1 to mark undrawn
					// sides.
					this.cells = new Sprite[rows][columns];
					int j = 0;
					for (int i = 0; i < rows; ++i) {
						for (int k = 0; k < columns; ++k) {
							this.cells[i][k] = new Sprite(30 + k * BoardCanvas.cellWidth, 100 + i * BoardCanvas.cellHeight);
							this.cells[i][k].index = j;
							this.cells[i][k].topOwner = this.cells[i][k].leftOwner = this.cells[i][k].rightOwner = this.cells[i][k].bottomOwner = -1;
							++j;
						}
					}
					// The cursor starts on the top side of the first cell.
					this.cursor = new Sprite(this.cells[0][0].posX, this.cells[0][0].posY);
					this.cursor.top = 1;
					player1Score = 0;
					player0Score = 0;

				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				// Resets every side, owner, count and fill state; fillColor goes back to the
				// colour kept for player 0's boxes, since processAction only recolours boxes
				// completed on turn 1.
				for (int i = 0; i < rows; ++i) {
					for (int k = 0; k < columns; ++k) {
						this.cells[i][k].top = 0;
						this.cells[i][k].right = 0;
						this.cells[i][k].left = 0;
						this.cells[i][k].bottom = 0;
						this.cells[i][k].topOwner = this.cells[i][k].leftOwner = this.cells[i][k].rightOwner = this.cells[i][k].bottomOwner = -1;
						this.cells[i][k].sideCount = 0;
						this.cells[i][k].fillState = 0;
						this.cells[i][k].fillColor = 1659317;
					}
				}
				this.cursor.top = 1;
				this.cursor.right = 0;
				this.cursor.left = 0;
				this.cursor.bottom = 0;
				this.cursor.index = 0;
				this.cursor.posX = this.cells[0][0].posX;
				this.cursor.posY = this.cells[0][0].posY;
				this.phase = 0;
                // In two-phone play the next starter depends on the scores still held from the
                // finished game: turn 0 when player0Score is at least player1Score, else 1.
                if(!localOnly && !remoteClosed) {
                    if(player0Score>=player1Score) {
                        turn = 0;
                    }
                    else {
                        turn = 1;
                    }
                }
                else {
                    // Math.abs of nextInt() % 2 gives 0 or 1 even for negative draws, for example
                    // -7 % 2 = -1, which becomes 1.
                    turn = (byte)Math.abs(random.nextInt()%2);
                }
				// Scores are cleared only after the turn choice above has read them.
				player1Score = 0;
				player0Score = 0;
			}
			// Zeroing stateTimer starts the 15-frame guard in processAction case 5, and clearing
			// pendingKey drops any key that was pressed before the prompt appeared.
			stateTimer = 0;
			pendingKey = 0;
			// A new SoundLoader thread is started on every entry to the prompt, not only the
			// first.
			new SoundLoader(this).start();
			break;
		default:
			break;
		}
		screenMode = screenId;
	}

	public final void run() {

		Thread thisThread = Thread.currentThread();
		// Ends when gameThread is pointed elsewhere; each pass measures its own duration in
		// frameStart to pace the loop.
		while (thisThread == gameThread) {
			frameStart = System.currentTimeMillis();
			try {
				// The timer is advanced before processAction, so code reset inside processAction
				// sees 0 and the next frame starts counting from 1.
				stateTimer++;
				processAction();
				switch (screenMode) {
				case 0: {
					// leave the splash screen after a while
					MainMenu menu = this.menuScreen;
					switch (menu.state) {
					case MainMenu.STATE_LOADING:
						// The splash ends after 60 frames (about 2.1 s at 35 ms per frame); paint
						// shows the logo for the first 40 and the title for the rest, then the
						// splash images are released.
						if (menu.canvas.stateTimer > 60) {
							menu.logoImage = null;
							menu.gameNameImage = null;
							menu.setState(MainMenu.STATE_MAIN);
						}
						break;
					default:
						break;
					}
					break;
				}
				case 1:
					++this.animFrame;
					// Resetting once the counter passes 6 gives a seven-frame cycle, 0 to 6.
					if (this.animFrame > 6) {
						this.animFrame = 0;
					}
					switch (this.phase) {
					case 0: { //NORMAL
						// The computer plays turn 1 in local play, at most once every 20 frames;
						// each pass below only writes the cursor and then feeds KEY_NUM5 through
						// processAction, where isMyTurn agrees because localOnly is set.
						if (localOnly && turn == 1 && stateTimer > 20) { // cpu turn
                            if (turn == 1) {
                                boolean isFound = false;
                                // First pass: find an unfinished box with exactly three sides and
                                // aim the cursor at the missing fourth; for example top, right and
                                // bottom present selects left.
                                for (int i2 = 0; i2 < rows; i2++) { // close a box that already has three sides
                                    for (int i3 = 0; i3 < columns; i3++) {
                                        if (this.cells[i2][i3].fillState == 0) {
                                            if (cells[i2][i3].top == 1) {
                                                if (cells[i2][i3].right == 1 && cells[i2][i3].bottom == 1) {
                                                    isFound = true;
                                                    cursor.top = 0;
                                                    cursor.right = 0;
                                                    cursor.left = 1;
                                                    cursor.bottom = 0;
                                                } else if (cells[i2][i3].bottom == 1 && cells[i2][i3].left == 1) {
                                                    isFound = true;
                                                    cursor.top = 0;
                                                    cursor.right = 1;
                                                    cursor.left = 0;
                                                    cursor.bottom = 0;
                                                } else if (cells[i2][i3].right == 1 && cells[i2][i3].left == 1) {
                                                    isFound = true;
                                                    cursor.top = 0;
                                                    cursor.right = 0;
                                                    cursor.left = 0;
                                                    cursor.bottom = 1;
                                                }
                                            } else if (cells[i2][i3].right == 1) {
                                                if (cells[i2][i3].bottom == 1 && cells[i2][i3].left == 1) {
                                                    isFound = true;
                                                    cursor.top = 1;
                                                    cursor.right = 0;
                                                    cursor.left = 0;
                                                    cursor.bottom = 0;
                                                } else if (cells[i2][i3].bottom == 1 && cells[i2][i3].top == 1) {
                                                    isFound = true;
                                                    cursor.top = 0;
                                                    cursor.right = 0;
                                                    cursor.left = 1;
                                                    cursor.bottom = 0;
                                                } else if (cells[i2][i3].top == 1 && cells[i2][i3].left == 1) {
                                                    isFound = true;
                                                    cursor.top = 0;
                                                    cursor.right = 0;
                                                    cursor.left = 0;
                                                    cursor.bottom = 1;
                                                }
                                            } else if (cells[i2][i3].bottom == 1) {
                                                if (cells[i2][i3].left == 1 && cells[i2][i3].top == 1) {
                                                    isFound = true;
                                                    cursor.top = 0;
                                                    cursor.right = 1;
                                                    cursor.left = 0;
                                                    cursor.bottom = 0;
                                                } else if (cells[i2][i3].left == 1 && cells[i2][i3].right == 1) {
                                                    isFound = true;
                                                    cursor.top = 1;
                                                    cursor.right = 0;
                                                    cursor.left = 0;
                                                    cursor.bottom = 0;
                                                } else if (cells[i2][i3].top == 1 && cells[i2][i3].right == 1) {
                                                    isFound = true;
                                                    cursor.top = 0;
                                                    cursor.right = 0;
                                                    cursor.left = 1;
                                                    cursor.bottom = 0;
                                                }
                                            } else if (cells[i2][i3].left == 1) {
                                                if (cells[i2][i3].top == 1 && cells[i2][i3].right == 1) {
                                                    isFound = true;
                                                    cursor.top = 0;
                                                    cursor.right = 0;
                                                    cursor.left = 0;
                                                    cursor.bottom = 1;
                                                } else if (cells[i2][i3].right == 1 && cells[i2][i3].bottom == 1) {
                                                    isFound = true;
                                                    cursor.top = 1;
                                                    cursor.right = 0;
                                                    cursor.left = 0;
                                                    cursor.bottom = 0;
                                                } else if (cells[i2][i3].top == 1 && cells[i2][i3].bottom == 1) {
                                                    isFound = true;
                                                    cursor.top = 0;
                                                    cursor.right = 1;
                                                    cursor.left = 0;
                                                    cursor.bottom = 0;
                                                }
                                            }
                                            if (isFound == true) {
                                                cursor.index = cells[i2][i3].index;
                                                cursor.posX = cells[i2][i3].posX;
                                                cursor.posY = cells[i2][i3].posY;
                                                pendingKey = Canvas.KEY_NUM5;
                                                processAction();
                                                // Setting i2 to rows together with break leaves both
                                                // loops, so only one side is drawn per computer
                                                // turn.
                                                i2 = rows;
                                                break;
                                            }
                                        }
                                    }
                                }
                                // Second pass, over boxes outside the last row and column only:
                                // from a box with one side, add a side whose box across has at
                                // most one side, so neither box ends the move with more than two
                                // sides.
                                if (isFound == false) { // add a side to a box that has one side
                                    for (int i2 = 0; i2 < rows - 1; i2++) {
                                        for (int i3 = 0; i3 < columns - 1; i3++) {
                                            if (this.cells[i2][i3].fillState == 0) {
                                                if (this.cells[i2][i3].sideCount == 1) {
                                                    if (this.cells[i2][i3].top == 1) {
                                                        // For a box whose only side is its top, the order of
                                                        // preference is right, then bottom, then left; each
                                                        // candidate is checked against the neighbouring box
                                                        // that shares that side.
                                                        if (i3 + 1 < columns && cells[i2][i3 + 1].sideCount <= 1) {
                                                            cursor.top = 0;
                                                            cursor.right = 1;
                                                            cursor.bottom = 0;
                                                            cursor.left = 0;
                                                            isFound = true;
                                                        } else if (i2 + 1 < rows && cells[i2 + 1][i3].sideCount <= 1) {
                                                            cursor.top = 0;
                                                            cursor.right = 0;
                                                            cursor.bottom = 1;
                                                            cursor.left = 0;
                                                            isFound = true;
                                                        } else if (i3 - 1 >= 0 && cells[i2][i3 - 1].sideCount <= 1) {
                                                            cursor.top = 0;
                                                            cursor.right = 0;
                                                            cursor.bottom = 0;
                                                            cursor.left = 1;
                                                            isFound = true;
                                                        }
                                                    } else if (this.cells[i2][i3].right == 1) {
                                                        if (i2 - 1 >= 0 && cells[i2 - 1][i3].sideCount <= 1) {
                                                            cursor.top = 1;
                                                            cursor.right = 0;
                                                            cursor.bottom = 0;
                                                            cursor.left = 0;
                                                            isFound = true;
                                                        } else if (i2 + 1 < rows && cells[i2 + 1][i3].sideCount <= 1) {
                                                            cursor.top = 0;
                                                            cursor.right = 0;
                                                            cursor.bottom = 1;
                                                            cursor.left = 0;
                                                            isFound = true;
                                                        } else if (i3 - 1 >= 0 && cells[i2][i3 - 1].sideCount <= 1) {
                                                            cursor.top = 0;
                                                            cursor.right = 0;
                                                            cursor.bottom = 0;
                                                            cursor.left = 1;
                                                            isFound = true;
                                                        }
                                                    } else if (this.cells[i2][i3].bottom == 1) {
                                                        if (i2 - 1 >= 0 && cells[i2 - 1][i3].sideCount <= 1) {
                                                            cursor.top = 1;
                                                            cursor.right = 0;
                                                            cursor.bottom = 0;
                                                            cursor.left = 0;
                                                            isFound = true;
                                                        } else if (i3 + 1 < columns && cells[i2][i3 + 1].sideCount <= 1) {
                                                            cursor.top = 0;
                                                            cursor.right = 1;
                                                            cursor.bottom = 0;
                                                            cursor.left = 0;
                                                            isFound = true;
                                                        } else if (i3 - 1 >= 0 && cells[i2][i3 - 1].sideCount <= 1) {
                                                            cursor.top = 0;
                                                            cursor.right = 0;
                                                            cursor.bottom = 0;
                                                            cursor.left = 1;
                                                            isFound = true;
                                                        }
                                                    } else if (this.cells[i2][i3].left == 1) {
                                                        if (i2 - 1 >= 0 && cells[i2 - 1][i3].sideCount <= 1) {
                                                            cursor.top = 1;
                                                            cursor.right = 0;
                                                            cursor.bottom = 0;
                                                            cursor.left = 0;
                                                            isFound = true;
                                                        } else if (i3 + 1 < columns && cells[i2][i3 + 1].sideCount <= 1) {
                                                            cursor.top = 0;
                                                            cursor.right = 1;
                                                            cursor.bottom = 0;
                                                            cursor.left = 0;
                                                            isFound = true;
                                                        } else if (i2 + 1 < rows && cells[i2 + 1][i3].sideCount <= 1) {
                                                            cursor.top = 0;
                                                            cursor.right = 0;
                                                            cursor.bottom = 1;
                                                            cursor.left = 0;
                                                            isFound = true;
                                                        }
                                                    }
                                                    if (isFound == true) {
                                                        cursor.index = cells[i2][i3].index;
                                                        cursor.posX = cells[i2][i3].posX;
                                                        cursor.posY = cells[i2][i3].posY;
                                                        pendingKey = Canvas.KEY_NUM5;
                                                        processAction();
                                                        i2 = rows;
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    // Last resort, over the same range: the first unfinished box
                                    // gets its first undrawn side in the order top, right, bottom,
                                    // left.
                                    if (isFound == false) { // otherwise take any free side
                                        for (int i2 = 0; i2 < rows - 1; i2++) {
                                            for (int i3 = 0; i3 < columns - 1; i3++) {
                                                if (this.cells[i2][i3].fillState == 0) { // not complete
                                                    if (cells[i2][i3].top == 0) {
                                                        cursor.top = 1;
                                                        cursor.right = 0;
                                                        cursor.bottom = 0;
                                                        cursor.left = 0;
                                                        isFound = true;
                                                    } else if (cells[i2][i3].right == 0) {
                                                        cursor.top = 0;
                                                        cursor.right = 1;
                                                        cursor.bottom = 0;
                                                        cursor.left = 0;
                                                        isFound = true;
                                                    } else if (cells[i2][i3].bottom == 0) {
                                                        cursor.top = 0;
                                                        cursor.right = 0;
                                                        cursor.bottom = 1;
                                                        cursor.left = 0;
                                                        isFound = true;
                                                    } else if (cells[i2][i3].left == 0) {
                                                        cursor.top = 0;
                                                        cursor.right = 0;
                                                        cursor.bottom = 0;
                                                        cursor.left = 1;
                                                        isFound = true;
                                                    }
                                                    if (isFound == true) {
                                                        cursor.index = cells[i2][i3].index;
                                                        cursor.posX = cells[i2][i3].posX;
                                                        cursor.posY = cells[i2][i3].posY;
                                                        pendingKey = Canvas.KEY_NUM5;
                                                        processAction();
                                                        i2 = rows;
                                                        break;
                                                    }

                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            // Reset after the computer's attempt, so its next move waits another
                            // 20 frames and any turn-change pause set by processAction counts from
                            // here.
                            stateTimer = 0;
                        }
						break;
					}
					case 1: { // box completed, fill animation
						// Together with the loop's own increment the timer rises by 6 per frame,
						// so it reaches the cap of 87 - 20 = 67 in about 12 frames; paint uses it
						// as the height of the two closing fill bars.
						stateTimer += 5;
						if (stateTimer > cellHeight - 20) {
							stateTimer = cellHeight - 20;
							for (int i = 0; i < rows; i++) {
								for (int k = 0; k < columns; ++k) {
									// Boxes that were animating become permanently filled once the
									// bars meet.
									if (this.cells[i][k].fillState == 1) {
										this.cells[i][k].fillState = 2;
									}
								}
							}
							// The game ends when the two scores add up to (6 - 1) * (4 - 1) = 15
							// boxes; otherwise play returns to phase 0 with the same player to
							// move, since the turn only changes through phase 2.
							if (player1Score + player0Score == (rows - 1) * (columns - 1)) {
								setScreen(4);
								pendingKey = 0;
							} else {
								phase = 0;
							}
							stateTimer = 0;
						}
						break;
					}
					case 2: { // CHANGE TURN
						// After a 30-frame pause (about one second) the turn flips and message 4
						// tells the other phone the new turn and phase.
						if (stateTimer > 30) {
							stateTimer = 0;
							turn = (byte) ((turn + 1) % 2);
							phase = 0;
							sendMessage(4);
						}
						break;
					}
					default:
						break;
					}
					break;
				case 10:
					// This is a second call in the same frame; the first one already zeroed
					// pendingKey, so it only acts on a key that arrived in between.
					processAction();
					break;
				default:
					break;
				}
				// Sleeps whatever is left of a 35 ms frame; for example 12 ms of work gives a 23
				// ms sleep, and a frame over 35 ms runs the next one at once.
				repaint();
				frameStart = System.currentTimeMillis() - frameStart;
				frameStart = 35 - frameStart;
				if (frameStart > 0) {
					Thread.sleep(frameStart);
				}
			} catch (Exception mre) {
				mre.printStackTrace();
			}
		}
	}

	/**
	 * Turns pendingKey into an action for the current screen; besides the frame loop it is called
	 * directly by the computer player, by pointerReleased for dragged lines and by handleMessage
	 * for replayed keys.
	 */
	private void processAction() {
		switch (screenMode) {
		case 0:
			// The menu receives the key every frame, including 0 when nothing was pressed.
			this.menuScreen.handleKey(pendingKey);
			pendingKey = 0;
			break;
		case 1: {
			// Checked before the turn test, so either player can leave; message 1 carries the same
			// key, the other phone then runs this branch too, and its own echo is skipped because
			// it is still receiving.
			if (pendingKey == rightKeyCode) { // try to leave game
                menuScreen.hasSavedGame = true;
				setScreen(0); // going to main menu
				sendMessage(1);
			}else { //---context-specific commands
				// During a replay in two-phone play isMyTurn is false, so a key arriving in
				// message 1 only acts on this screen when it is the leave key.
				if (!isMyTurn()) {
					pendingKey = 0;
					break;
				}else if (pendingKey == Canvas.KEY_NUM2) {
					// Moving up subtracts one row, for example index 9 to 5; on the top row the
					// only change is switching from the bottom side to the top side, which is how
					// the top edge is reached.
					if (cursor.index / columns > 0) {
						cursor.index -= columns;
						cursor.posX = cells[cursor.index / columns][cursor.index % columns].posX;
						cursor.posY = cells[cursor.index / columns][cursor.index % columns].posY;
					} else if (cursor.bottom == 1 && cursor.index / columns == 0) {
						cursor.bottom = 0;
						cursor.top = 1;
					}
				} else if (pendingKey == Canvas.KEY_NUM8) {
					// Moving down adds one row; on the bottom row a selected top side switches to
					// the bottom side.
					if (cursor.index / columns < rows - 1) {
						cursor.index = cursor.index + columns;
						cursor.posX = cells[cursor.index / columns][cursor.index % columns].posX;
						cursor.posY = cells[cursor.index / columns][cursor.index % columns].posY;
					} else if (cursor.top == 1 && cursor.index / columns == rows - 1) {
						cursor.top = 0;
						cursor.bottom = 1;
					}
				} else if (pendingKey == Canvas.KEY_NUM4) {
					// Moving left steps one column back; in column 0 a selected right side becomes
					// the left side.
					if (cursor.index % columns > 0) {
						cursor.index = (cursor.index - 1);
						cursor.posX = cells[cursor.index / columns][cursor.index % columns].posX;
						cursor.posY = cells[cursor.index / columns][cursor.index % columns].posY;
					} else if (cursor.right == 1 && cursor.index % columns == 0) {
						cursor.right = 0;
						cursor.left = 1;
					}
				} else if (pendingKey == Canvas.KEY_NUM6) {
					// Moving right steps one column forward; in the last column a selected left
					// side becomes the right side.
					if (cursor.index % columns < columns - 1) {
						cursor.index++;
						cursor.posX = cells[cursor.index / columns][cursor.index % columns].posX;
						cursor.posY = cells[cursor.index / columns][cursor.index % columns].posY;
					} else if (cursor.left == 1 && cursor.index % columns == columns - 1) {
						cursor.left = 0;
						cursor.right = 1;
					}
				} else if (pendingKey == Canvas.KEY_NUM5) {
					// Marks whether a new side was drawn; confirming a side that is already drawn
					// changes nothing and leaves the turn with the same player.
					boolean isOpened = false;
					// Every side is shared with a neighbour, so both cells are updated: the top of
					// index 6 (row 1, column 2) also sets the bottom of row 0, column 2, and one
					// stroke can complete two boxes and score twice.
					if (cursor.top == 1) { // top side
						if (cells[cursor.index / columns][cursor.index % columns].top == 0) {
							cells[cursor.index / columns][cursor.index % columns].top = 1;
							cells[cursor.index / columns][cursor.index % columns].topOwner = turn;
							cells[cursor.index / columns][cursor.index % columns].sideCount++;
							isOpened = true;
							
							// The fourth side starts the fill animation through phase 1 and scores
							// for the player on turn; boxes won on turn 1 get their own fill
							// colour.
							if (cells[(cursor.index / columns)][cursor.index % columns].sideCount == 4) {
								cells[cursor.index / columns][cursor.index % columns].fillState = 1;
								phase = 1; // box completed
								if (turn == 1) {
									player1Score++;
									cells[cursor.index / columns][cursor.index % columns].fillColor = 4895232;
								} else {
									player0Score++;
								}
							}

							// On the top row there is no box above, so only the cell at the cursor
							// changes.
							if (cursor.index / columns - 1 >= 0 && (cells[(cursor.index / columns) - 1][cursor.index % columns].bottom == 0)) { // bottom side of the box above
								cells[(cursor.index / columns) - 1][cursor.index % columns].bottom = 1;
								cells[(cursor.index / columns) - 1][cursor.index % columns].bottomOwner = turn;
								cells[(cursor.index / columns) - 1][cursor.index % columns].sideCount++;
								if (cells[(cursor.index / columns) - 1][cursor.index % columns].sideCount == 4) {
									cells[(cursor.index / columns) - 1][cursor.index % columns].fillState = 1;
									phase = 1; // box completed
									if (turn == 1) {
										player1Score++;
										cells[(cursor.index / columns) - 1][cursor.index % columns].fillColor = 4895232;
									} else {
										player0Score++;
									}
								}
							}
						}
					} else if (cursor.right == 1) {
						if (cells[cursor.index / columns][cursor.index % columns].right == 0) {
							cells[cursor.index / columns][cursor.index % columns].right = 1;
							cells[cursor.index / columns][cursor.index % columns].rightOwner = turn;
							cells[cursor.index / columns][cursor.index % columns].sideCount++;
							isOpened = true;
							if (cells[cursor.index / columns][cursor.index % columns].sideCount == 4) {
								cells[cursor.index / columns][cursor.index % columns].fillState = 1;
								phase = 1; // box completed
								if (turn == 1) {
									player1Score++;
									cells[cursor.index / columns][cursor.index % columns].fillColor = 4895232;
								} else {
									player0Score++;
								}
							}
							// In the last column there is no box to the right, so the shared left
							// side is skipped.
							if (cursor.index % columns + 1 <= columns - 1 && cells[cursor.index / columns][(cursor.index % columns) + 1].left == 0) {
								cells[cursor.index / columns][(cursor.index % columns) + 1].left = 1;
								cells[cursor.index / columns][(cursor.index % columns) + 1].leftOwner = turn;
								cells[cursor.index / columns][(cursor.index % columns) + 1].sideCount++;
								if (cells[cursor.index / columns][(cursor.index % columns) + 1].sideCount == 4) {
									cells[cursor.index / columns][(cursor.index % columns) + 1].fillState = 1;
									phase = 1; // box completed
									if (turn == 1) {
										player1Score++;
										cells[cursor.index / columns][(cursor.index % columns) + 1].fillColor = 4895232;
									} else {
										player0Score++;
									}
								}
							}
						}
					} else if (cursor.bottom == 1) {
						if (cells[cursor.index / columns][cursor.index % columns].bottom == 0) {
							cells[cursor.index / columns][cursor.index % columns].bottom = 1;
							cells[cursor.index / columns][cursor.index % columns].bottomOwner = turn;
							cells[cursor.index / columns][cursor.index % columns].sideCount++;
							isOpened = true;
							if (cells[cursor.index / columns][cursor.index % columns].sideCount == 4) {
								cells[cursor.index / columns][cursor.index % columns].fillState = 1;
								phase = 1; // box completed
								if (turn == 1) {
									player1Score++;
									cells[cursor.index / columns][cursor.index % columns].fillColor = 4895232;
								} else {
									player0Score++;
								}
							}
							// On the bottom row there is no box below to receive the matching top
							// side.
							if (cursor.index / columns + 1 <= rows - 1 && cells[(cursor.index / columns) + 1][cursor.index % columns].top == 0) {
								cells[(cursor.index / columns) + 1][cursor.index % columns].top = 1;
								cells[(cursor.index / columns) + 1][cursor.index % columns].topOwner = turn;
								cells[(cursor.index / columns) + 1][cursor.index % columns].sideCount++;
								if (cells[(cursor.index / columns) + 1][cursor.index % columns].sideCount == 4) {
									cells[(cursor.index / columns) + 1][cursor.index % columns].fillState = 1;
									phase = 1; // box completed
									if (turn == 1) {
										player1Score++;
										cells[(cursor.index / columns) + 1][cursor.index % columns].fillColor = 4895232;
									} else {
										player0Score++;
									}
								}
							}
						}
					} else if (cursor.left == 1) {
						if (cells[cursor.index / columns][cursor.index % columns].left == 0) { // LEFT
							cells[cursor.index / columns][cursor.index % columns].left = 1;
							cells[cursor.index / columns][cursor.index % columns].leftOwner = turn;
							cells[cursor.index / columns][cursor.index % columns].sideCount++;
							isOpened = true;
							if (cells[cursor.index / columns][cursor.index % columns].sideCount == 4) {
								cells[cursor.index / columns][cursor.index % columns].fillState = 1;
								phase = 1; // box completed
								if (turn == 1) {
									player1Score++;
									cells[cursor.index / columns][cursor.index % columns].fillColor = 4895232;
								} else {
									player0Score++;
								}
							}

							// In column 0 there is no box to the left to receive the matching
							// right side.
							if (cursor.index % columns - 1 >= 0 && cells[cursor.index / columns][(cursor.index % columns) - 1].right == 0) {
								cells[cursor.index / columns][(cursor.index % columns) - 1].right = 1;
								cells[cursor.index / columns][(cursor.index % columns) - 1].rightOwner = turn;
								cells[cursor.index / columns][(cursor.index % columns) - 1].sideCount++;
								if (cells[cursor.index / columns][(cursor.index % columns) - 1].sideCount == 4) {
									cells[cursor.index / columns][(cursor.index % columns) - 1].fillState = 1;
									phase = 1; // box completed
									if (turn == 1) {
										player1Score++;
										cells[cursor.index / columns][(cursor.index % columns) - 1].fillColor = 4895232;
									} else {
										player0Score++;
									}
								}
							}
						}
					}

					// The turn passes only when a new side was drawn and no box was completed;
					// completing a box leaves phase at 1 and keeps the same player.
					if (phase == 0) {
						if (isOpened == true) {
							phase = 2; // CHANGING TURN
						}
					}
					// Resetting animFrame and stateTimer starts the blink and the phase timers
					// from this move; lastKey tells sendMessage(2) to append the changed cells,
					// and the message goes out even when nothing new was drawn.
					animFrame = 0;
					stateTimer = 0;
					lastKey = pendingKey;
					sendMessage(2);
                    //sound
                    if(phase == 1) {
                        if (menuScreen.soundOn) {
                            try {
                                // The player is created on the first completed box and then
                                // restarted for later boxes unless it is still playing; any media
                                // error is ignored.
                                if (soundPlayer == null) {
                                    soundPlayer = Manager.createPlayer(this.getClass().getResourceAsStream("/res/sounds/iconCatched.wav"), "audio/X-wav");
                                    if (soundPlayer.getState() != Player.STARTED) {
                                        soundPlayer.realize();
                                        soundPlayer.prefetch();
                                        soundPlayer.start();
                                    }
                                } else {
                                    if (soundPlayer.getState() != Player.STARTED) {
                                        soundPlayer.start();
                                    }
                                }
                            } catch (Exception e) {
                            }
                        }
                        //vibrate
                        if (menuScreen.vibrateOn) {
                            try {
                                // A 300 ms vibration through the midlet's Display, with failures
                                // ignored.
                                midlet.display.vibrate(300);
                            } catch (Exception e) {
                            }
                        }
                    }
				}
			}
			// The key is consumed whether or not it did anything.
			pendingKey = 0;
		}
			break;
		case 3: {
			// Screen 3 discards all input.
			pendingKey = 0;
		}
			break;
		case 4: { //---GAME OVER STATE
			// On this screen KEY_NUM5 comes from pointerReleased after a button was released;
			// selectedIndex 0 restarts and tells the other phone with message 5, anything else
			// returns to the menu without a saved game.
			if (pendingKey == Canvas.KEY_NUM5) { // play again or main menu
				if (selectedIndex == 0) {
					startGame();
					sendMessage(5);
				} else {
					menuScreen.hasSavedGame = false;
					setScreen(0);
				}
			}
			pendingKey = 0;
			break;
		}
		case 5: // touch screen to play
			// Keys are ignored for the first 15 frames (about half a second) of the prompt, so a
			// tap that opened it does not also dismiss it.
			if (stateTimer > 15) {
				if (pendingKey == Canvas.KEY_NUM5) {
					setScreen(1); // 1 play
				}
			}
            pendingKey = 0;
			break;
		case 10:

			if (pendingKey == Canvas.KEY_NUM5) {
				// In state 0, selectedIndex 0 (the join button) clears hosting and 1 (the new-game
				// button) sets it.
				switch (btMenuState) {
				case 0: // main
					if (selectedIndex >= 0) {
						if (selectedIndex == 0) {
							hosting = false;
						}else if (selectedIndex == 1) {
							hosting = true;
						}

						if (hosting) {
                            System.out.println("server sideeeeeeeeeeeee newgame");
							// The hosting path clears the service list, shows state 1 and creates
							// a ServerConnection with the service UUID string and general inquiry
							// access.
							foundServices = new Vector();
							btMenuState = 1;
							serverConnection = new ServerConnection(this, "4af244c22f8f46d6b8ba64595b0fd7e1", DiscoveryAgent.GIAC);
							
						} else {
                            System.out.println("client sideeeeeeeeeeee join game");
							// The other path makes this device discoverable; a failure to change
							// the access mode does not stop the connection below from being
							// created.
							try {
								LocalDevice.getLocalDevice().setDiscoverable(DiscoveryAgent.GIAC);
							} catch (BluetoothStateException e) {
								new StringBuffer().append("Error changing inquiry access type: ").append(e.getMessage()).toString();
							}
							// Builds an L2CAP URL on localhost with the same UUID, authentication,
							// authorisation and encryption switched off, and a service name;
							// startGame then shows the waiting screen until a disconnect flag lets
							// the board be drawn.
							StringBuffer connectionURL = new StringBuffer("btl2cap://localhost:4af244c22f8f46d6b8ba64595b0fd7e1");
							connectionURL.append(";authenticate=false");
							connectionURL.append(";authorize=false");
							connectionURL.append(";encrypt=false");
							connectionURL.append(";name=btl2capEcho");
							clientConnection = new ClientConnection(this, connectionURL.toString());
							startGame();
						}
						if (!hosting) {
						}
					}
					break;
				case 1: // client list
					// selectedIndex is only set from a row hit in pointerPressed, so when it is 0
					// or more it is within the list.
					if (selectedIndex >= 0) {
						if (foundServices.size() > 0) {
							serverConnection.connectTo((String)foundServices.elementAt(selectedIndex));
						}
					}
					break;
				default:
					break;
				}
			}
			pendingKey = 0;
			break;
		default:
			break;
		}
	}
	
	/**
	 * Draws whatever screenMode selects from the fields the game thread updates, clearing the
	 * design-size area first; it never changes game state except for a button's pressed look,
	 * which it sets and restores within one draw.
	 */
	public final void paint(Graphics g) {
		g.setColor(527368);
		g.fillRect(0, 0, designWidth, designHeight);
		g.setFont(font);
		switch (screenMode) {
		case 0: {
			MainMenu menu = this.menuScreen;
			g.setFont(menu.font);
			switch (menu.state) {
			case MainMenu.STATE_LOADING: // splash
				// For the first 40 frames the splash is a white screen with the centred logo;
				// after that the game title is shown over the menu background until run leaves the
				// splash at 60.
				if (menu.canvas.stateTimer < 40) {
					g.setColor(16777215);
					g.fillRect(0, 0, menu.screenWidth, menu.screenHeight);
					g.drawImage(menu.logoImage, menu.screenWidth >> 1, menu.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
					break;
				}
				g.drawImage(menu.bgImage, 0, 0, Graphics.TOP | Graphics.LEFT);
				g.drawImage(menu.bgBoxImage, menu.screenWidth >> 1, menu.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
				g.drawImage(menu.gameNameImage, menu.screenWidth >> 1, menu.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
				break;
			case MainMenu.STATE_MAIN: // main menu
				g.drawImage(menu.bgImage, 0, 0, Graphics.TOP | Graphics.LEFT);
				g.drawImage(menu.bgBoxImage, menu.screenWidth >> 1, menu.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
				// Continue appears only after a game was left with the leave key, which sets
				// hasSavedGame.
				if (menu.hasSavedGame) {
					menu.continueButton.draw(g);
				}
				menu.playButton.draw(g);
				menu.optionButton.draw(g);
				menu.helpButton.draw(g);
				menu.aboutButton.draw(g);
				menu.exitButton.draw(g);
				break;
			case MainMenu.STATE_OPTIONS: // settings
				g.drawImage(menu.bgImage, 0, 0, Graphics.TOP | Graphics.LEFT);
				g.drawImage(menu.bgBoxImage, menu.screenWidth >> 1, menu.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
				g.drawImage(menu.optionButton.images[0], menu.screenWidth >> 1, 43, Graphics.HCENTER | Graphics.VCENTER);
				if (menu.soundOn) {
					menu.soundOnButton.draw(g);
				} else {
					menu.soundOffButton.draw(g);
				}
				if (menu.vibrateOn) {
					menu.vibrateOnButton.draw(g);
				} else {
					menu.vibrateOffButton.draw(g);
				}
				menu.homeButton.draw(g);
				break;
			case MainMenu.STATE_HELP: // help, scrollable text
				g.drawImage(menu.bgImage, 0, 0, Graphics.TOP | Graphics.LEFT);
				g.drawImage(menu.bgBoxImage, menu.screenWidth >> 1, menu.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
				g.drawImage(menu.helpButton.images[0], menu.screenWidth >> 1, 43, Graphics.HCENTER | Graphics.VCENTER);
				// The help text is drawn at its scroll offset but clipped to the panel, and the
				// full clip is restored before the arrows and home button are drawn.
				g.setClip(menu.helpPanel.x, menu.helpPanel.y, menu.helpPanel.width, menu.helpPanel.height);
				g.drawImage(menu.helpTextImage, menu.helpPanel.textX, menu.helpPanel.textY, Graphics.TOP | Graphics.LEFT);
				g.setClip(0, 0, menu.screenWidth, menu.screenHeight);
				// The up arrow shows once the text has scrolled above the panel top; with a panel
				// at y 100, 300 tall and text 500 tall, the down arrow shows while textY + 200 >
				// 100, that is until textY reaches -100.
				if (menu.helpPanel.textY < menu.helpPanel.y) {
					g.drawImage(menu.upArrowImage, menu.screenWidth >> 1, menu.screenHeight - 22, Graphics.HCENTER | Graphics.VCENTER);
				}
				if (menu.helpPanel.textY + (menu.helpTextImage.getHeight() - menu.helpPanel.height) > menu.helpPanel.y) {
					g.drawImage(menu.downArrowImage, menu.screenWidth >> 1, menu.screenHeight - 9, Graphics.HCENTER | Graphics.VCENTER);
				}
				menu.homeButton.draw(g);
				break;
			case MainMenu.STATE_ABOUT: // about
				g.drawImage(menu.bgImage, 0, 0, Graphics.TOP | Graphics.LEFT);
				g.drawImage(menu.bgBoxImage, menu.screenWidth >> 1, menu.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
				g.drawImage(menu.aboutButton.images[0], menu.screenWidth >> 1, 43, Graphics.HCENTER | Graphics.VCENTER);
				if (menu.aboutLogoImage != null) {
					g.drawImage(menu.aboutLogoImage, menu.screenWidth >> 1, menu.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
				}
				menu.homeButton.draw(g);
				break;
			case MainMenu.STATE_MODE:
				g.drawImage(menu.bgImage, 0, 0, Graphics.TOP | Graphics.LEFT);
				g.drawImage(menu.bgBoxImage, menu.screenWidth >> 1, menu.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
				menu.singlePlayerButton.draw(g);
				menu.multiPlayerButton.draw(g);
				menu.homeButton.draw(g);
				break;
			case MainMenu.STATE_BT_MENU:
				g.drawImage(menu.bgImage, 0, 0, Graphics.TOP | Graphics.LEFT);
				g.drawImage(menu.bgBoxImage, menu.screenWidth >> 1, menu.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
				menu.bluetoothButton.draw(g);
				menu.samePhoneButton.draw(g);
				menu.homeButton.draw(g);
				break;
			default:
				break;
			}
			break;
		}
		// The prompt screen falls through into play, so the board is drawn beneath the prompt
		// image.
		case 5:
		case 1: // STATE_PLAY
            // The board is drawn only in local play or once one of the disconnect flags is set;
            // otherwise the else branch shows the waiting screen.
            if(localOnly || remoteClosed || disconnectPending) {
                g.drawImage(boardBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
                g.drawImage(bottomBar, 0, designHeight - bottomBar.getHeight(), Graphics.TOP | Graphics.LEFT);
                g.drawImage(topBar, 0, 0, Graphics.TOP | Graphics.LEFT);
                for (int i = 0; i < rows; i++) {
                    for (int j = 0; j < columns; j++) {
                        // Filled boxes are inset 10 px, giving an 80-by-67 rectangle at the dot's
                        // lower right.
                        if (cells[i][j].fillState == 2) {
                            g.setColor(cells[i][j].fillColor);
                            g.fillRect(cells[i][j].posX + 10, cells[i][j].posY + 10, BoardCanvas.cellWidth - 20, BoardCanvas.cellHeight - 20);
                        } else if (cells[i][j].fillState == 1) {
                        	
                            g.setColor(cells[i][j].fillColor);
                            // Animating boxes get two bars of height stateTimer, one from the top
                            // and one from the bottom; at stateTimer 30 they cover posY + 10 to +
                            // 40 and posY + 47 to + 77, and they meet at the cap of 67.
                            g.fillRect(cells[i][j].posX + 10, cells[i][j].posY + 10, BoardCanvas.cellWidth - 20, stateTimer);
                            g.fillRect(cells[i][j].posX + 10, cells[i][j].posY - 10 + BoardCanvas.cellHeight - stateTimer, BoardCanvas.cellWidth - 20, stateTimer);
							
                        }
                        // While a box animates or the turn is about to change, the side under the
                        // cursor is drawn only when animFrame is below 3, so the last stroke
                        // blinks three frames in every seven.
                        if (phase == 2 || phase == 1) { // last drawn line blinks
                            if (cells[i][j].top == 1 && (cursor.index != cells[i][j].index || cursor.top != 1 || animFrame < 3)) { // TOP
                                // Each side image is placed so its thickness is centred on the row
                                // or column of dots; the owner value selects the image row, which
                                // is why received owners are checked to be 0 or 1.
                                g.drawImage(this.lineImages[cells[i][j].topOwner][1], cells[i][j].posX, cells[i][j].posY - 1 - (this.lineImages[cells[i][j].topOwner][1].getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
                            }
                            if (cells[i][j].bottom == 1 && (cursor.index != cells[i][j].index || cursor.bottom != 1 || animFrame < 3)) { // DOWN
                                g.drawImage(this.lineImages[cells[i][j].bottomOwner][1], cells[i][j].posX, cells[i][j].posY + BoardCanvas.cellHeight - 1 - (this.lineImages[cells[i][j].bottomOwner][1].getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
                            }
                            if (cells[i][j].left == 1 && (cursor.index != cells[i][j].index || cursor.left != 1 || animFrame < 3)) { // LEFT
                                g.drawImage(this.lineImages[cells[i][j].leftOwner][0], cells[i][j].posX - 1 - (this.lineImages[cells[i][j].leftOwner][0].getWidth() >> 1), cells[i][j].posY, Graphics.TOP | Graphics.LEFT);
                            }
                            if (cells[i][j].right == 1) { // RIGHT
                                if (cursor.index == cells[i][j].index && cursor.right == 1) {
                                    if (animFrame < 3) {
                                        g.drawImage(this.lineImages[cells[i][j].rightOwner][0], cells[i][j].posX + BoardCanvas.cellWidth - 1 - (this.lineImages[cells[i][j].rightOwner][0].getWidth() >> 1), cells[i][j].posY, Graphics.TOP | Graphics.LEFT);
                                    }
                                } else {
                                    g.drawImage(this.lineImages[cells[i][j].rightOwner][0], cells[i][j].posX + BoardCanvas.cellWidth - 1 - (this.lineImages[cells[i][j].rightOwner][0].getWidth() >> 1), cells[i][j].posY, Graphics.TOP | Graphics.LEFT);
                                }
                            }

                        } else {
                            if (cells[i][j].top == 1) { // TOP
                                g.drawImage(this.lineImages[cells[i][j].topOwner][1], cells[i][j].posX, cells[i][j].posY - 1 - (this.lineImages[cells[i][j].topOwner][1].getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
                            }
                            if (cells[i][j].bottom == 1) { // DOWN
                                g.drawImage(this.lineImages[cells[i][j].bottomOwner][1], cells[i][j].posX, cells[i][j].posY + BoardCanvas.cellHeight - 1 - (this.lineImages[cells[i][j].bottomOwner][1].getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
                            }
                            if (cells[i][j].left == 1) { // LEFT
                                g.drawImage(this.lineImages[cells[i][j].leftOwner][0], cells[i][j].posX - 1 - (this.lineImages[cells[i][j].leftOwner][0].getWidth() >> 1), cells[i][j].posY, Graphics.TOP | Graphics.LEFT);
                            }
                            if (cells[i][j].right == 1) { // RIGHT
                                g.drawImage(this.lineImages[cells[i][j].rightOwner][0], cells[i][j].posX + BoardCanvas.cellWidth - 1 - (this.lineImages[cells[i][j].rightOwner][0].getWidth() >> 1), cells[i][j].posY, Graphics.TOP | Graphics.LEFT);
                            }
                        }
                    }
                }
                g.setClip(0, 0, designWidth, designHeight);
                // The drag line runs from the start dot to the dot under the finger if there is
                // one, otherwise to the raw touch point, in the colour of the player on turn.
                if (this.selectedRow >= 0 && this.selectedCol >= 0) { // DRAG LINE LOGIC
                    g.setColor(this.playerColors[this.turn]);
                    if (this.dragRow >= 0 && this.dragCol >= 0) {
                        g.drawLine(this.cells[this.selectedRow][this.selectedCol].posX, this.cells[this.selectedRow][this.selectedCol].posY, this.cells[this.dragRow][this.dragCol].posX, this.cells[this.dragRow][this.dragCol].posY);
                    } else {
                        g.drawLine(this.cells[this.selectedRow][this.selectedCol].posX, this.cells[this.selectedRow][this.selectedCol].posY, this.touchX, this.touchY);
                    }
                }
                // Dots are drawn after the lines so they cover the line ends; the image depends on
                // whether the dot is a corner, an edge or an interior dot.
                for (int i = 0; i < this.rows; ++i) {
                    for (int k = 0; k < this.columns; ++k) {
                        if (i == 0) {
                            if (k == 0) {
								g.drawImage(this.borderImages[0], this.cells[i][k].posX, this.cells[i][k].posY, Graphics.HCENTER | Graphics.VCENTER);
                            } else if (k == this.columns - 1) {
								g.drawImage(this.borderImages[5], this.cells[i][k].posX, this.cells[i][k].posY, Graphics.HCENTER | Graphics.VCENTER);
                            } else {
								g.drawImage(this.borderImages[2], this.cells[i][k].posX, this.cells[i][k].posY, Graphics.HCENTER | Graphics.VCENTER);
                            }
                        } else if (i == this.rows - 1) {
                            if (k == 0) {
								g.drawImage(this.borderImages[1], this.cells[i][k].posX, this.cells[i][k].posY, Graphics.HCENTER | Graphics.VCENTER);
                            } else if (k == this.columns - 1) {
								g.drawImage(this.borderImages[6], this.cells[i][k].posX, this.cells[i][k].posY, Graphics.HCENTER | Graphics.VCENTER);
                            } else {
								g.drawImage(this.borderImages[3], this.cells[i][k].posX, this.cells[i][k].posY, Graphics.HCENTER | Graphics.VCENTER);
                            }
                        } else if (k == 0) {
							g.drawImage(this.borderImages[7], this.cells[i][k].posX, this.cells[i][k].posY, Graphics.HCENTER | Graphics.VCENTER);
                        } else if (k == this.columns - 1) {
							g.drawImage(this.borderImages[8], this.cells[i][k].posX, this.cells[i][k].posY, Graphics.HCENTER | Graphics.VCENTER);
                        } else {
							g.drawImage(this.borderImages[4], this.cells[i][k].posX, this.cells[i][k].posY, Graphics.HCENTER | Graphics.VCENTER);
                        }
                    }
                }
				p1TurnButton.draw(g);
				// In local play the top indicator is the button kept for the phone's own side,
				// otherwise the second player's button.
				if(localOnly) {
					mobileTurnButton.draw(g);
				}
				else {
					p2TurnButton.draw(g);
				}
				homeButton.draw(g);
                // In two-phone play each phone shows its own player at the bottom: the hosting
                // phone draws player 1's avatar there, the other phone draws player 2's.
                if(!localOnly && !remoteClosed) {
                    if(hosting) {
                        g.drawImage(p1Avatar, 23, designHeight - 40, Graphics.TOP | Graphics.LEFT);
                        g.drawImage(p2AvatarFlip, 22, 16, Graphics.TOP | Graphics.LEFT);
                    }
                    else {
                        g.drawImage(p2Avatar, 23, designHeight - 40, Graphics.TOP | Graphics.LEFT);
                        g.drawImage(p1AvatarFlip, 22, 16, Graphics.TOP | Graphics.LEFT);
                    }

                    // The highlighted indicator is drawn by setting the shared button's state to 1
                    // and restoring 0 straight after, so the next frame starts from the idle
                    // image; on the non-hosting phone the highlight for turn 0 appears at the top.
                    if (turn == 0) {
                        if(hosting) {
                            p1TurnButton.state = 1;
                            p1TurnButton.draw(g);
                            p1TurnButton.state = 0;
                        }
                        else {
                            g.drawImage(p1TurnFlip, p2TurnButton.x, p2TurnButton.y, Graphics.TOP | Graphics.LEFT);
                        }
                    } else {
                        if(!hosting) {
                            g.drawImage(p2TurnImage, p1TurnButton.x, p1TurnButton.y, Graphics.TOP | Graphics.LEFT);
                        }
                        else {
                            p2TurnButton.state = 1;
                            p2TurnButton.draw(g);
                            p2TurnButton.state = 0;
                        }
                    }
                }
                else {
                    // On a single phone player 1 is always at the bottom and the second player's
                    // avatar is flipped only when the game continues after the other phone left.
                    g.drawImage(p1Avatar, 23, designHeight - 40, Graphics.TOP | Graphics.LEFT);
                    if(localOnly) {
                        g.drawImage(p2Avatar, 22, 16, Graphics.TOP | Graphics.LEFT);
                    }
                    else {
                        g.drawImage(p2AvatarFlip, 22, 16, Graphics.TOP | Graphics.LEFT);
                    }
                    if (turn == 0) {
                        p1TurnButton.state = 1;
                        p1TurnButton.draw(g);
                        p1TurnButton.state = 0;
                    } else {
                        if(localOnly) {
                            mobileTurnButton.state = 1;
                            mobileTurnButton.draw(g);
                            mobileTurnButton.state = 0;
                        }
                        else {
                            p2TurnButton.state = 1;
                            p2TurnButton.draw(g);
                            p2TurnButton.state = 0;
                        }
                    }
                }
				// Only the prompt screen adds the touch prompt over the board.
				if(screenMode == 5) {
				    g.drawImage(touchPrompt, designWidth >> 1, designHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
			    }
                break;
            }
            else { // waiting for the other phone
                // Reuses the lobby artwork and shows WAITING, centred on the canvas width, at the
                // join button's height; the cancel button is the only control here.
                g.drawImage(this.menuScreen.bgImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                g.drawImage(this.menuScreen.bgBoxImage, canvasWidth >> 1, canvasHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);

                g.drawImage(bluetoothImage, (designWidth>>1), 45, Graphics.HCENTER | Graphics.VCENTER);
                g.drawImage(playWithFriendImage, (designWidth>>1), 134, Graphics.HCENTER | Graphics.VCENTER);
                g.drawImage(newPhoneImage, 40, 173, Graphics.TOP | Graphics.LEFT);
                g.drawImage(newPhoneImage, designWidth - 40, 173, Graphics.TOP | Graphics.RIGHT);
                g.setColor(16711680);
                g.drawString("WAITING", canvasWidth - font.stringWidth("WAITING") >> 1, joinButton.y, Graphics.TOP | Graphics.LEFT);
                cancelButton.draw(g);
                break;
            }
		case 4: //STATE_GAMEOVER
			// The higher scorer's banner is drawn, and the score text puts the winner's count
			// first, for example 9-6 for either side.
			g.drawImage(scoreText, designWidth >> 1, 52, Graphics.VCENTER | Graphics.HCENTER);
			g.drawImage(scoreBox, designWidth >> 1, designHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
            if(localOnly || remoteClosed) {
                if (player0Score == player1Score) {
                    g.drawImage(this.drawBanner, designWidth >> 1, designHeight - 94, Graphics.HCENTER | Graphics.VCENTER);
                    textRenderer.drawText(player0Score + "-" + player1Score, g, designWidth >> 1, 347, 0, 1);
                } else if (player0Score > player1Score) {
                    g.drawImage(this.player1Banner, designWidth >> 1, 293, Graphics.VCENTER | Graphics.HCENTER);
                    textRenderer.drawText(player0Score + "-" + player1Score, g, designWidth >> 1, 347, 0, 1);
                } else {
                    g.drawImage(this.player2Banner, designWidth >> 1, 293, Graphics.VCENTER | Graphics.HCENTER);
                    textRenderer.drawText(player1Score + "-" + player0Score, g, designWidth >> 1, 347, 0, 1);
                }
            }
            else if(hosting) {
                if (player0Score == player1Score) {
                    g.drawImage(this.drawBanner, designWidth >> 1, designHeight - 94, Graphics.HCENTER | Graphics.VCENTER);
                    textRenderer.drawText(player0Score + "-" + player1Score, g, designWidth >> 1, 347, 0, 1);
                } else if (player0Score > player1Score) {
                    g.drawImage(this.player1Banner, designWidth >> 1, 293, Graphics.VCENTER | Graphics.HCENTER);
                    textRenderer.drawText(player0Score + "-" + player1Score, g, designWidth >> 1, 347, 0, 1);
                } else {
                    g.drawImage(this.player2Banner, designWidth >> 1, 293, Graphics.VCENTER | Graphics.HCENTER);
                    textRenderer.drawText(player1Score + "-" + player0Score, g, designWidth >> 1, 347, 0, 1);
                }
            }
            else {
                // The non-hosting phone checks player1Score first but reaches the same banner for
                // each outcome.
                if(player0Score == player1Score) {
                    g.drawImage(this.drawBanner, designWidth >> 1, designHeight - 94, Graphics.HCENTER | Graphics.VCENTER);
                }
                else if (player1Score > player0Score) {
                    g.drawImage(this.player2Banner, designWidth >> 1, 293, Graphics.VCENTER | Graphics.HCENTER);
                    textRenderer.drawText(player1Score + "-" + player0Score, g, designWidth >> 1, 347, 0, 1);
                }
                else {
                    g.drawImage(this.player1Banner, designWidth >> 1, 293, Graphics.VCENTER | Graphics.HCENTER);
                    textRenderer.drawText(player0Score + "-" + player1Score, g, designWidth >> 1, 347, 0, 1);
                }
            }
			// The exit button is the home button object, so it is drawn at the home button's
			// position.
			playAgainButton.draw(g);
			exitButton.draw(g);
			break;
		case 10: // bluetooth menu
            // State 0 shows the join and new-game choices; state 1 shows SEARCHING with a cancel
            // button until the first service is listed.
            switch(btMenuState) {
                case 0:
                    g.drawImage(this.menuScreen.bgImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                    g.drawImage(this.menuScreen.bgBoxImage, canvasWidth >> 1, canvasHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);

                    g.drawImage(bluetoothImage, (designWidth>>1), 45, Graphics.HCENTER | Graphics.VCENTER);
                    g.drawImage(playWithFriendImage, (designWidth>>1), 134, Graphics.HCENTER | Graphics.VCENTER);
                    g.drawImage(newPhoneImage, 40, 173, Graphics.TOP | Graphics.LEFT);
                    g.drawImage(newPhoneImage, designWidth - 40, 173, Graphics.TOP | Graphics.RIGHT);

                    this.joinButton.draw(g);
                    this.newGameButton.draw(g);
                    this.homeButton.draw(g);
                    break;
                case 1:
                    g.drawImage(this.menuScreen.bgImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                    g.drawImage(this.menuScreen.bgBoxImage, canvasWidth >> 1, canvasHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);

                    g.drawImage(bluetoothImage, (designWidth>>1), 45, Graphics.HCENTER | Graphics.VCENTER);
                    g.drawImage(playWithFriendImage, (designWidth>>1), 134, Graphics.HCENTER | Graphics.VCENTER);
                    g.drawImage(newPhoneImage, 40, 173, Graphics.TOP | Graphics.LEFT);
                    g.drawImage(newPhoneImage, designWidth - 40, 173, Graphics.TOP | Graphics.RIGHT);
                    if(foundServices != null){
                        if (foundServices.size() <= 0) {
                            g.setColor(16711680);
                            g.drawString("SEARCHING", canvasWidth - font.stringWidth("SEARCHING") >> 1, joinButton.y, Graphics.TOP | Graphics.LEFT);
                            this.cancelButton.draw(g);
                        }
                        else {
                            // Each row is drawn by moving the one template to y = 345 + i * 42
                            // (640 - 295, then 40 px rows with 2 px gaps) and centring its label
                            // with the board font; the selected row is drawn pressed.
                            this.serviceItemTemplate.y = designHeight - 295;
                            for(byte i = 0; i < foundServices.size(); i++) {
                                this.serviceItemTemplate.label = foundServices.elementAt(i).toString();
                                this.serviceItemTemplate.y = designHeight - 295 + i * (this.serviceItemTemplate.height + 2);
                                this.serviceItemTemplate.textX = this.serviceItemTemplate.x + ((this.serviceItemTemplate.width - font.stringWidth(this.serviceItemTemplate.label)) >> 1);
                                this.serviceItemTemplate.textY = this.serviceItemTemplate.y + ((this.serviceItemTemplate.height - font.getHeight()) >> 1);
                                if(this.selectedIndex == i) {
                                    this.serviceItemTemplate.state = 1;
                                }
                                else {
                                    this.serviceItemTemplate.state = 0;
                                }
                                this.serviceItemTemplate.draw(g);
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
			break;
		default:
			break;
		}
	}

	/**
	 * Stores the key for the next frame; while the computer is to move in local play every key is
	 * ignored.
	 */
	protected final void keyPressed(int keyCode) {
	    if(screenMode == 1 && localOnly && turn == 1) {
            return;
        }
		// Soft keys match by absolute value, so a negative key code of the same size is accepted
		// as well.
		if (Math.abs(keyCode) == leftKeyCode) { //yellow left
			pendingKey = leftKeyCode;
			return;
		} else if (Math.abs(keyCode) == rightKeyCode) {
			pendingKey = rightKeyCode;
			return;
		} else if (keyCode == Canvas.KEY_NUM2) {
			pendingKey = Canvas.KEY_NUM2;
			return;
		} else if (keyCode == Canvas.KEY_NUM4) {
			pendingKey = Canvas.KEY_NUM4;
			return;
		} else if (keyCode == Canvas.KEY_NUM5) {
			pendingKey = Canvas.KEY_NUM5;
			return;
		} else if (keyCode == Canvas.KEY_NUM6) {
			pendingKey = Canvas.KEY_NUM6;
			return;
		} else if (keyCode == Canvas.KEY_NUM8) {
			pendingKey = Canvas.KEY_NUM8;
			return;
		}else if(keyCode == Canvas.KEY_STAR){
			pendingKey = Canvas.KEY_STAR;
			return;
		}else if(keyCode == Canvas.KEY_POUND){
			pendingKey = Canvas.KEY_POUND;
			return;
		} else {
            // Keys other than the listed numbers are mapped through their game action and fed back
            // through this method, so FIRE becomes KEY_NUM5 and the arrows become 2, 8, 4 and 6;
            // anything else leaves pendingKey unchanged.
            int key = getGameAction(keyCode);
            if (key == Canvas.FIRE) { //center
                keyPressed(Canvas.KEY_NUM5);
                return;
            }else if (key == Canvas.UP) {
                keyPressed(Canvas.KEY_NUM2);
                return;
            }else if (key == Canvas.DOWN) {
                keyPressed(Canvas.KEY_NUM8);
                return;
            }else if (key == Canvas.LEFT) {
                keyPressed(Canvas.KEY_NUM4);
                return;
            }else if (key == Canvas.RIGHT) {
                keyPressed(Canvas.KEY_NUM6);
                return;
            }
        }
	}

	protected final void hideNotify() {
	}

	/**
	 * Clearing on release means a key only acts if processAction runs before the key is released.
	 */
	protected final void keyReleased(int iKeyCode) {
		pendingKey = 0;
	}

	protected final void keyRepeated(int iKeyCode) {
	}

	/**
	 * Presses only highlight buttons or record a choice; the matching release in pointerReleased
	 * confirms it, and while the computer is to move in local play touches are ignored.
	 */
	protected final void pointerPressed(int x, int y) {
        if(screenMode == 1 && localOnly && turn == 1) {
            return;
        }
		switch (screenMode) {
		case 0: {
			MainMenu menu = this.menuScreen;
			boolean hit = false;
			switch (menu.state) {
			case MainMenu.STATE_MAIN:
				// hit is assigned only when Continue is shown, so without a saved game the other
				// buttons are always tested.
				if (menu.hasSavedGame && (hit = menu.continueButton.press(x, y))) {
					menu.selectedItem = MainMenu.ITEM_CONTINUE;
				}
				if (!hit) {
					if (menu.playButton.press(x, y)) {
						menu.selectedItem = MainMenu.ITEM_PLAY;
					} else if (menu.optionButton.press(x, y)) {
						menu.selectedItem = MainMenu.ITEM_OPTIONS;
					} else if (menu.helpButton.press(x, y)) {
						menu.selectedItem = MainMenu.ITEM_HELP;
					} else if (menu.aboutButton.press(x, y)) {
						menu.selectedItem = MainMenu.ITEM_ABOUT;
					} else if (menu.exitButton.press(x, y)) {
						menu.selectedItem = MainMenu.ITEM_EXIT;
					}
				}
				break;
			case MainMenu.STATE_OPTIONS:
				// optionFocus is set to 0 for the sound button and 1 for the vibration button; the
				// home button is tested only when the vibration button was not hit.
				if (menu.soundOn) {
					if (menu.soundOnButton.press(x, y)) {
						menu.optionFocus = 0;
					}
				} else if (menu.soundOffButton.press(x, y)) {
					menu.optionFocus = 0;
				}
				if (menu.vibrateOn) {
					hit = menu.vibrateOnButton.press(x, y);
				} else {
					hit = menu.vibrateOffButton.press(x, y);
				}
				if (hit) {
					menu.optionFocus = 1;
				} else {
					menu.homeButton.press(x, y);
				}
				break;
			case MainMenu.STATE_HELP:
				hit = menu.helpPanel.press(x, y);
				// touching the right edge starts scrolling the help text
				if (!hit && x > menu.screenWidth - 30 && y > menu.helpPanel.y && y < menu.helpPanel.y + menu.helpPanel.height) {
					menu.helpPanel.lastDragY = y;
				}
				if (!hit) {
					menu.homeButton.press(x, y);
				}
				break;
			case MainMenu.STATE_ABOUT:
				menu.homeButton.press(x, y);
				break;
			case MainMenu.STATE_MODE:
				if (!menu.singlePlayerButton.press(x, y) && !menu.multiPlayerButton.press(x, y)) {
					menu.homeButton.press(x, y);
				}
				break;
			case MainMenu.STATE_BT_MENU:
				if (!menu.bluetoothButton.press(x, y) && !menu.samePhoneButton.press(x, y)) {
					menu.homeButton.press(x, y);
				}
				break;
			default:
				break;
			}
			break;
		}
		case 1: //STATE_PLAY
			// Touches on the board are accepted only in phase 0 and only for the player whose turn
			// it is.
			switch (this.phase) {
			case 0:
				if (!isMyTurn()) {
					pendingKey = 0;
					return;
				}
				// The home button takes priority; otherwise the drag starts at the first dot
				// within 50 px on both axes, and since rows are only 87 px apart a point such as y
				// = 143 is within reach of rows 0 and 1, where the scan picks row 0.
				if(homeButton.press(x, y) == false) {
					this.selectedRow = -1;
					this.selectedCol = -1;
					this.dragRow = -1;
					this.dragCol = -1;
					for (byte i = 0; i < this.rows; ++i) {
						for (byte k = 0; k < this.columns; ++k) {
							if (Math.abs(this.cells[i][k].posX - x) < 50 && Math.abs(this.cells[i][k].posY - y) < 50) {
								this.selectedRow = i;
								this.selectedCol = k;
								this.touchX = x;
								this.touchY = y;
								i = this.rows;
								break;
							}
						}
					}
					break;
				}
				break;
			case 1:
				if (!isMyTurn()) {
					pendingKey = 0;
					return;
				}
				break;
			default:
				break;
			}
			break;
		case 4: // game over
			// The buttons respond only after 25 frames on the game-over screen; a press records
			// the choice and the release confirms it.
			if (stateTimer > 25) {
				if (this.playAgainButton.press(x, y)) {
					this.selectedIndex = 0;
					return;
				}
				if (this.exitButton.press(x, y)) {
					this.selectedIndex = 1;
					return;
				}
			}
			break;
		case 5: // touch screen to play
			// With the board shown, the prompt reacts on release; on the waiting screen only the
			// cancel button responds.
			if(localOnly || remoteClosed || disconnectPending) {
                break;
			}
			else {
                this.cancelButton.press(x, y);
                break;
            }
		case 10:
            switch(btMenuState) {
                case 0:
                    if(this.joinButton.press(x, y)) {
                        this.selectedIndex = 0;
                        return;
                    }
                    else if(y > 175 &&  y < 175 + newPhoneImage.getHeight() && x>40&&x<40+newPhoneImage.getWidth()){
                        this.selectedIndex = 0;
                        this.joinButton.state = 1;
                        return;
                    }
                    else if(this.newGameButton.press(x, y)) {
                        this.selectedIndex = 1;
                        return;
                    }
                    else if(y > 175 &&  y < 175 + newPhoneImage.getHeight() && x>208&&x<designWidth -40){
                        this.selectedIndex = 1;
                        this.newGameButton.state = 1;
                        return;
                    }
                    else {
                        this.homeButton.press(x, y);
                        break;
                    }
                case 1:
                    // selectedIndex is cleared and each row position is tested in turn, so if rows
                    // overlap the last one hit wins and -1 remains when none is hit.
                    if(foundServices.size() > 0){
                        this.selectedIndex = -1;
                        this.serviceItemButton.y = designHeight - 295;
                        for(byte i = 0; i < this.foundServices.size(); i++) {
                            this.serviceItemButton.y = designHeight - 295 + i * (this.serviceItemTemplate.height + 2);
                            if(this.serviceItemButton.press(x, y)) {
                                this.selectedIndex = i;
                            }
                        }
                    }
                    else {
                        this.cancelButton.press(x, y);
                    }
                    break;
                default:
                    break;
            }
            break;
		default:
			break;
		}
	}

	/**
	 * Confirms what pointerPressed began: menu choices, drawn lines, game-over buttons, the prompt
	 * and lobby items.
	 */
	protected final void pointerReleased(int x, int y) {
	    if(screenMode == 1 && localOnly && turn == 1) {
            return;
        }
		switch (screenMode) {
		case 0:
			menuScreen.handlePointer(x, y);
			break;
		case 1: //STATE_PLAY
			switch (this.phase) {
			case 0:
				// Releasing on the home button queues the leave key for the next frame.
				if(homeButton.release(x, y)) {
					pendingKey = rightKeyCode;
					break;
				}
				// A drag ends on a dot within 50 px; the same dot cancels it, a dot one row or one
				// column away draws the side between them, and any other dot draws nothing.
				if (this.selectedRow >= 0 && this.selectedCol >= 0) {
					for (byte i2 = 0; i2 < this.rows; ++i2) {
						for (byte i3 = 0; i3 < this.columns; ++i3) {
							if (Math.abs(this.cells[i2][i3].posX - x) < 50 && Math.abs(this.cells[i2][i3].posY - y) < 50) {
								if (this.selectedRow == i2 && this.selectedCol == i3) {
									this.selectedRow = -1;
									this.selectedCol = -1;
								} else if (Math.abs(this.selectedRow - i2) == 1 && Math.abs(this.selectedCol - i3) == 0) {
									// vertical line: left side of the upper cell
									if (this.selectedRow < i2) {
										// A vertical side is stored as the left side of the upper
										// dot's cell; dragging from (1, 2) to (2, 2) sets
										// cursor.index 6, and processAction then also sets the
										// right side of cell (1, 1).
										cursor.index = cells[selectedRow][selectedCol].index;
									} else if (this.selectedRow > i2) {
										cursor.index = cells[i2][i3].index;
									}

									cursor.left = 1;
									cursor.top = 0;
									cursor.right = 0;
									cursor.bottom =  0;
									pendingKey = Canvas.KEY_NUM5;
									processAction();
									System.out.println("vertical");
								} else if (Math.abs(this.selectedCol - i3) == 1 && Math.abs(this.selectedRow - i2) == 0) {
									// horizontal line: top side of the left cell
									if (this.selectedCol < i3) {
										// A horizontal side is stored as the top side of the left
										// dot's cell, and processAction also sets the bottom of
										// the cell above.
										cursor.index = cells[selectedRow][selectedCol].index;
									} else if (this.selectedCol > i3) {
										cursor.index = cells[i2][i3].index;
									}
									
									cursor.left = 0;
									cursor.top = 1;
									cursor.right = 0;
									cursor.bottom = 0;
									pendingKey = Canvas.KEY_NUM5;
									processAction();
									System.out.println("horizontal");
								}
								// Only the first dot found within reach is used.
								i2 = this.rows;
								break;
							}
						}
					}
				}
				break;
			default:
				break;
			}
			// The drag start is cleared after every release, so the drag line disappears.
			this.selectedRow = -1;
			this.selectedCol = -1;
			
			break;
		case 3:
			break;
		case 4: // game over
			if (stateTimer > 25) {
				if (this.playAgainButton.release(x, y)) {
					pendingKey = Canvas.KEY_NUM5;
				} else if (this.exitButton.release(x, y)) {
					pendingKey = Canvas.KEY_NUM5;
				}
			}

			// A release away from both buttons cancels the choice made on press.
			if(pendingKey ==0){
				this.selectedIndex = -1;
			}
			break;
		case 5: // touch screen to play
		    // On the waiting screen, cancel sets disconnectPending so that enterBluetoothMenu
		    // closes every link and, since screenMode is still 5, sends the stop message first.
		    if(!localOnly && !remoteClosed && !disconnectPending) {
                if(this.cancelButton.release(x, y)) {
                    disconnectPending = true; // so that the waiting link closes too
                    enterBluetoothMenu((byte) 10);
                }
                break;
			}
			else {
                // With the board shown, the tap starts play here, and message 1 carries KEY_NUM5
                // so the other phone's prompt also starts once its own 15-frame guard has passed.
                if (!isMyTurn()) {
                    pendingKey = 0;
                    return;
                }

                pendingKey = Canvas.KEY_NUM5;
                sendMessage(1);
                break;
            }
		case 10:
            switch(btMenuState) {
                case 0:
                    // A lobby choice is confirmed only when it is released where it was pressed; a
                    // release on a phone picture confirms only if the press selected that same
                    // option.
                    if(this.joinButton.release(x, y)) {
                        pendingKey = Canvas.KEY_NUM5;
                        return;
                    }
                    else if(y > 175 && y < 175 + newPhoneImage.getHeight() && x > 40 && x < 40 + newPhoneImage.getWidth()) {
                        if(this.selectedIndex == 0) {
                            pendingKey = Canvas.KEY_NUM5;
                        }
                        this.joinButton.state = 0;
                        this.newGameButton.state = 0;
                        return;
                    }
                    else if(this.newGameButton.release(x, y)) {
                        pendingKey = Canvas.KEY_NUM5;
                        return;
                    }
                    else if(y > 175 && y < 175 + newPhoneImage.getHeight() && x > 208 && x < designWidth - 40) {
                        if(this.selectedIndex == 1) {
                            pendingKey = Canvas.KEY_NUM5;
                        }
                        this.newGameButton.state = 0;
                        return;
                    }
                    else if(this.homeButton.release(x, y)) {
                        setScreen(0);
                    }
                    break;
                case 1:
                    // Each row is hit-tested with press() and its state set back to 0 afterwards;
                    // releasing on the row that is already selected confirms it, while releasing
                    // on another row clears the selection.
                    if(foundServices.size() > 0){
                        this.serviceItemButton.y = designHeight - 295;
                        for(byte i = 0; i < this.foundServices.size(); i++) {
                            this.serviceItemButton.y = designHeight - 295 + i * (this.serviceItemTemplate.height + 2);
                            this.serviceItemButton.state = 0;
                            if(this.serviceItemButton.press(x, y)) {
                                if(selectedIndex == i) {
                                    pendingKey = Canvas.KEY_NUM5;
                                }
                                else {
                                    this.selectedIndex = -1;
                                }
                                break;
                            }
                        }
                        this.serviceItemButton.state = 0;
                    }
                    else {
                        // Cancelling the search marks a disconnect and returns to lobby state 0,
                        // closing any open link.
                        if(this.cancelButton.release(x, y)) {
                            disconnectPending = true;
                            enterBluetoothMenu((byte) 10);
                        }
                    }
                    break;
                default:
                    break;
            }
			break;
		default:
			break;
		}
	}

	protected final void pointerDragged(int x, int y) {
		switch (screenMode) {
		case 0: {
			// scroll the help text
			MainMenu menu = this.menuScreen;
			// The help text scrolls by the finger's movement and is clamped to between panel y and
			// panel y minus the hidden height; with the panel at 100, 300 tall and text 500 tall,
			// textY stays within -100 to 100.
			if (menu.state == MainMenu.STATE_HELP && menu.helpPanel.pressed && menu.helpPanel.state == 1) {
				menu.helpPanel.textY += y - menu.helpPanel.lastDragY;
				menu.helpPanel.lastDragY = y;
				if (menu.helpPanel.textY > menu.helpPanel.y) {
					menu.helpPanel.textY = menu.helpPanel.y;
				} else if (menu.helpPanel.textY < menu.helpPanel.y - (menu.helpTextImage.getHeight() - menu.helpPanel.height)) {
					menu.helpPanel.textY = menu.helpPanel.y - (menu.helpTextImage.getHeight() - menu.helpPanel.height);
				}
			}
			break;
		}
		case 1: //STATE_PLAY
			switch (this.phase) {
			case 0:
				// The drag line follows the finger and snaps to a dot within 50 px; the start dot
				// itself does not count, so over it the line follows the raw touch point.
				this.touchX = x;
				this.touchY = y;
				this.dragRow = -1;
				this.dragCol = -1;
				for (byte i = 0; i < this.rows; ++i) {
					for (byte k = 0; k < this.columns; ++k) {
						if (Math.abs(this.cells[i][k].posX - x) < 50 && Math.abs(this.cells[i][k].posY - y) < 50) {
							this.dragRow = i;
							this.dragCol = k;
							i = this.rows;
							break;
						}
					}
				}
				if (this.dragCol == this.selectedCol && this.dragRow == this.selectedRow) {
					this.dragCol = -1;
					this.dragRow = -1;
				}
				break;
			default:
				break;
			}break;
		default:
			break;
		}
	}

	
	/**
	 * Decodes one message from the other phone; if this phone is already sending or receiving, the
	 * message is dropped, not queued, and receiving stays set while it is decoded so that nothing
	 * is sent in response.
	 */
	public final void handleMessage(byte[] data) {
		if (receiving == false && sending == false) {
			receiving = true;
			try {
				DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(data, 0, data.length));
				byte requestCode = dataInputStream.readByte();
				switch (requestCode) {
				// The other phone left, so play continues on this phone with the computer taking
				// turn 1.
				case -1: // other side left
                    disconnectPending = false;
                    localOnly = true;
                    remoteClosed = false;
					hosting = false;
					break;
				case 0: {
					// Shows the continue prompt by setting screenMode directly, without setScreen,
					// so the board is not reset.
					int nRequestCode = dataInputStream.readByte();
					if (nRequestCode == 5) {
					    loadContinuePrompt();
						screenMode = 5;
					}
					break;
				}
				case 1: { // key result

					// The key is run through processAction as if pressed here, under the turn and
					// screen rules described there.
					pendingKey = dataInputStream.readInt();
					processAction();
					pendingKey = 0;
					break;
				}
				case 2: { // line logic
					// Fields are read in exactly the order sendMessage case 2 writes them; any
					// change to one side must be made to the other.
					cursor.bottom =  dataInputStream.readByte();
					cursor.fillColor = dataInputStream.readInt();
					cursor.fillState = dataInputStream.readByte();
					cursor.left = dataInputStream.readByte();
					cursor.right = dataInputStream.readByte();
					cursor.top = dataInputStream.readByte();
					cursor.sideCount = dataInputStream.readByte();
					// The index is checked to lie within 0 to 23 before it is used to pick cells
					// below.
					cursor.index =  readInRange(dataInputStream, rows * columns);
					cursor.posX = dataInputStream.readInt();
					cursor.posY = dataInputStream.readInt();
					int lastKey = dataInputStream.readInt();
					// The neighbour across the drawn side is derived exactly as the sender does,
					// so both sides agree on which cell records follow.
					if(lastKey == Canvas.KEY_NUM5) { // a line was drawn
						int row  = 0;
						int col = 0;
						int row2  = 0;
						int col2 = 0;
						if (cursor.top == 1) {
							row = cursor.index/columns;
							col = cursor.index % columns;
							row2 = (cursor.index / columns) -1;
							col2 = cursor.index %columns;
						} else if (cursor.right == 1) {
							row = cursor.index/columns;
							col = cursor.index % columns;
							row2 = (cursor.index / columns);
							col2 = (cursor.index % columns) +1;
						}else if (cursor.bottom == 1) {
							row = cursor.index/columns;
							col = cursor.index % columns;
							row2 = (cursor.index / columns) +1;
							col2 = cursor.index %columns;
						}else if (cursor.left == 1) {
							row = cursor.index/columns;
							col = cursor.index % columns;
							row2 = (cursor.index / columns);
							col2 = (cursor.index % columns)-1;
						}
						cells[row][col].bottom =  dataInputStream.readByte();
						cells[row][col].fillColor = dataInputStream.readInt();
						cells[row][col].fillState = dataInputStream.readByte();
						cells[row][col].left = dataInputStream.readByte();
						cells[row][col].right = dataInputStream.readByte();
						cells[row][col].top = dataInputStream.readByte();
						cells[row][col].bottomOwner = dataInputStream.readByte();
						cells[row][col].leftOwner = dataInputStream.readByte();
						cells[row][col].rightOwner = dataInputStream.readByte();
						cells[row][col].topOwner = dataInputStream.readByte();
						// Sides whose owner is not 0 or 1 are cleared before paint uses the owner
						// to pick a line image.
						keepOwnedSides(cells[row][col]);
						cells[row][col].sideCount = dataInputStream.readByte();
						cells[row][col].index =  readInRange(dataInputStream, rows * columns);
						cells[row][col].posX = dataInputStream.readInt();
						cells[row][col].posY = dataInputStream.readInt();
						
						// A second record is present only when the neighbour lies on the board,
						// the same test the sender uses; a top side on row 0 gives row2 = -1 and
						// no second record.
						if(row2 >=0 && row2<= rows-1 && col2>=0 && col2<=columns-1) {
                            cells[row2][col2].bottom =  dataInputStream.readByte();
                            cells[row2][col2].fillColor = dataInputStream.readInt();
                            cells[row2][col2].fillState = dataInputStream.readByte();
                            cells[row2][col2].left = dataInputStream.readByte();
                            cells[row2][col2].right = dataInputStream.readByte();
                            cells[row2][col2].top = dataInputStream.readByte();
                            cells[row2][col2].bottomOwner = dataInputStream.readByte();
                            cells[row2][col2].leftOwner = dataInputStream.readByte();
                            cells[row2][col2].rightOwner = dataInputStream.readByte();
                            cells[row2][col2].topOwner = dataInputStream.readByte();
                            keepOwnedSides(cells[row2][col2]);
                            cells[row2][col2].sideCount = dataInputStream.readByte();
                            cells[row2][col2].index =  readInRange(dataInputStream, rows * columns);
                            cells[row2][col2].posX = dataInputStream.readInt();
                            cells[row2][col2].posY = dataInputStream.readInt();
						}
						// Scores are accepted only within 0 to 15, the number of scoring boxes.
						player0Score = readInRange(dataInputStream, (rows - 1) * (columns - 1) + 1);
						player1Score = readInRange(dataInputStream, (rows - 1) * (columns - 1) + 1);
					}
					// The other phone's turn and phase replace this phone's, and stateTimer
					// restarts so the animation and turn-change timers count from this message.
					stateTimer = 0;
					turn = readTurn(dataInputStream);
					phase = dataInputStream.readInt();
					break;
				}
				case 3: { // stop
					// A stop message closes whichever connection objects exist and drops to local
					// play.
					if (serverConnection != null) {
						serverConnection.close();
					}
					if (discovery != null) {
						discovery.stop();
					}
					if (clientConnection != null) {
						clientConnection.close();
					}
					disconnectPending = false;
					hosting = false;
					localOnly = true;
					remoteClosed = false;
					break;
				}
				case 4: { // turn change
					turn = readTurn(dataInputStream);
					phase = dataInputStream.readInt();
					break;
				}
				case 5: {// replay
					int nRequestCode = dataInputStream.readByte();
					if (nRequestCode == 5) {
						startGame();
					}
					break;
				}
				default:
					break;
				}
				// A failed read, including the range checks, abandons the rest of the message, but
				// fields already assigned keep their new values.
				dataInputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			receiving = false;
		}
	}

	/**
	 * Returns the next int only if it lies in 0 to limit - 1; with limit 24, a received 24 or -1
	 * throws IOException and abandons the message.
	 */
	private int readInRange(DataInputStream in, int limit) throws IOException {
		int value = in.readInt();
		if (value < 0 || value >= limit) {
			throw new IOException("Value out of range: " + value);
		}
		return value;
	}

	/**
	 * Accepts only 0 or 1, the indexes of playerColors, so a received turn can always select a
	 * drag-line colour.
	 */
	private byte readTurn(DataInputStream in) throws IOException {
		byte value = in.readByte();
		if (value < 0 || value >= playerColors.length) {
			throw new IOException("Turn out of range: " + value);
		}
		return value;
	}

	// A side drawn on the other phone names the player who drew it; one whose owner is no player stays undrawn.
	private void keepOwnedSides(Sprite cell) {
		// For example a received side of 1 with owner -1 is stored as 0; the owner itself is kept
		// as received.
		cell.bottom = ownedSide(cell.bottom, cell.bottomOwner);
		cell.left = ownedSide(cell.left, cell.leftOwner);
		cell.right = ownedSide(cell.right, cell.rightOwner);
		cell.top = ownedSide(cell.top, cell.topOwner);
	}

	/**
	 * Keeps the side value only when the owner indexes a player, otherwise returns 0.
	 */
	private byte ownedSide(byte side, byte owner) {
		return owner >= 0 && owner < playerColors.length ? side : 0;
	}

	/**
	 * A null name is replaced by NONAME.
	 */
	public final void setPlayerName(String playerName) {
		try {
			this.playerName = playerName;
		} catch (Exception e) {
		}
		if (this.playerName == null) {
			this.playerName = "NONAME";
		}
	}

	/**
	 * Always sets disconnectPending, which makes the play screen draw the board and makes the next
	 * enterBluetoothMenu call close every link.
	 */
	public final void markDisconnected(boolean disconnected) {
		disconnectPending = true;
	}
	
	/**
	 * Decodes the same message format as handleMessage, under the same drop-when-busy rule, while
	 * also printing the request code and a marker when a read fails.
	 */
	public final void handleMessageLogged(byte[] data) {
		if (receiving == false && sending == false) {
			receiving = true;
			try {
				DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(data, 0, data.length));
				byte requestCode = dataInputStream.readByte();
                System.out.println("requestCode:"+requestCode);
				switch (requestCode) {
				case -1: // other side left
                    disconnectPending = false;
                    localOnly = true;
                    remoteClosed = false;
					hosting = false;
					break;
				case 0: {
					int nRequestCode = dataInputStream.readByte();
					if (nRequestCode == 5) {
					    loadContinuePrompt();
						screenMode = 5;
					}
					break;
				}
				case 1: { // key result

					pendingKey = dataInputStream.readInt();
					processAction();
					pendingKey = 0;
					break;
				}
				case 2: { // line logic
					cursor.bottom =  dataInputStream.readByte();
					cursor.fillColor = dataInputStream.readInt();
					cursor.fillState = dataInputStream.readByte();
					cursor.left = dataInputStream.readByte();
					cursor.right = dataInputStream.readByte();
					cursor.top = dataInputStream.readByte();
					cursor.sideCount = dataInputStream.readByte();
					cursor.index =  readInRange(dataInputStream, rows * columns);
					cursor.posX = dataInputStream.readInt();
					cursor.posY = dataInputStream.readInt();
					int lastKey = dataInputStream.readInt();
					// As in handleMessage, cell records follow only when the sender's lastKey was
					// KEY_NUM5.
					if(lastKey == Canvas.KEY_NUM5) { // a line was drawn
						int row  = 0;
						int col = 0;
						int row2  = 0;
						int col2 = 0;
						if (cursor.top == 1) {
							row = cursor.index/columns;
							col = cursor.index % columns;
							row2 = (cursor.index / columns) -1;
							col2 = cursor.index %columns;
						} else if (cursor.right == 1) {
							row = cursor.index/columns;
							col = cursor.index % columns;
							row2 = (cursor.index / columns);
							col2 = (cursor.index % columns) +1;
						}else if (cursor.bottom == 1) {
							row = cursor.index/columns;
							col = cursor.index % columns;
							row2 = (cursor.index / columns) +1;
							col2 = cursor.index %columns;
						}else if (cursor.left == 1) {
							row = cursor.index/columns;
							col = cursor.index % columns;
							row2 = (cursor.index / columns);
							col2 = (cursor.index % columns)-1;
						}
						cells[row][col].bottom =  dataInputStream.readByte();
						cells[row][col].fillColor = dataInputStream.readInt();
						cells[row][col].fillState = dataInputStream.readByte();
						cells[row][col].left = dataInputStream.readByte();
						cells[row][col].right = dataInputStream.readByte();
						cells[row][col].top = dataInputStream.readByte();
						cells[row][col].bottomOwner = dataInputStream.readByte();
						cells[row][col].leftOwner = dataInputStream.readByte();
						cells[row][col].rightOwner = dataInputStream.readByte();
						cells[row][col].topOwner = dataInputStream.readByte();
						keepOwnedSides(cells[row][col]);
						cells[row][col].sideCount = dataInputStream.readByte();
						cells[row][col].index =  readInRange(dataInputStream, rows * columns);
						cells[row][col].posX = dataInputStream.readInt();
						cells[row][col].posY = dataInputStream.readInt();
						
						// Same board test as the sender, so the optional second record is read
						// only when it was written.
						if(row2 >=0 && row2 <= rows -1 && col2 >= 0 && col2 <= columns -1) {
                            cells[row2][col2].bottom =  dataInputStream.readByte();
                            cells[row2][col2].fillColor = dataInputStream.readInt();
                            cells[row2][col2].fillState = dataInputStream.readByte();
                            cells[row2][col2].left = dataInputStream.readByte();
                            cells[row2][col2].right = dataInputStream.readByte();
                            cells[row2][col2].top = dataInputStream.readByte();
                            cells[row2][col2].bottomOwner = dataInputStream.readByte();
                            cells[row2][col2].leftOwner = dataInputStream.readByte();
                            cells[row2][col2].rightOwner = dataInputStream.readByte();
                            cells[row2][col2].topOwner = dataInputStream.readByte();
                            keepOwnedSides(cells[row2][col2]);
                            cells[row2][col2].sideCount = dataInputStream.readByte();
                            cells[row2][col2].index =  readInRange(dataInputStream, rows * columns);
                            cells[row2][col2].posX = dataInputStream.readInt();
                            cells[row2][col2].posY = dataInputStream.readInt();
						}
						// Scores outside 0 to 15 abandon the message through readInRange.
						player0Score = readInRange(dataInputStream, (rows - 1) * (columns - 1) + 1);
						player1Score = readInRange(dataInputStream, (rows - 1) * (columns - 1) + 1);
					}
					stateTimer = 0;
					turn = readTurn(dataInputStream);
					phase = dataInputStream.readInt();
					break;
				}
				case 3: { // stop
					if (serverConnection != null) {
						serverConnection.close();
					}
					if (discovery != null) {
						discovery.stop();
					}
					if (clientConnection != null) {
						clientConnection.close();
					}
					disconnectPending = false;
					hosting = false;
					localOnly = true;
					remoteClosed = false;
					break;
				}
				case 4: { // turn change
					turn = readTurn(dataInputStream);
					phase = dataInputStream.readInt();
					break;
				}
				case 5: {// replay
					int nRequestCode = dataInputStream.readByte();
					if (nRequestCode == 5) {
						startGame();
					}
					break;
				}
				default:
					break;
				}
				dataInputStream.close();
			} catch (IOException e) {
				System.out.println("errrrrrrrrrrrrrrrrrrr");
				e.printStackTrace();
			}
			receiving = false;
		}
	}

	/**
	 * Starts a ServiceDiscovery on the found record, which sendMessage then uses as the hosting
	 * phone's transport, and moves to the prompt screen.
	 */
	public final void onServiceFound(ServiceRecord serviceRecord) {
		discovery = new ServiceDiscovery(this);
		discovery.start(serviceRecord, 0);
		startGame();
	}

	/**
	 * Encodes one message led by msgCode and hands it to the current transport; receiving takes
	 * messages in handleMessage in the same field order.
	 */
	public final void sendMessage(int msgCode) {
		// Nothing is sent in local play or after the other phone left.
		if (localOnly == true || remoteClosed == true) {
			return;
		}
		// Skipped while a message is being sent or received; this is what stops a replayed key
		// from being echoed back.
		if (sending == true || receiving == true) {
			return;
		}
		sending = true;
		try {
			// The buffer grows as needed: a line message with both cell records is 92 bytes (27
			// header, 26 per cell, 8 for scores, 5 for turn and phase), one record makes 66, and
			// none makes 32.
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(60);
			DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
			byte[] messageData = null;
			dataOutputStream.writeByte(msgCode);

			switch (msgCode) {
			// Leaving switches this phone to local play before the send; the entry checks have
			// already passed, so the message still goes out.
			case -1: // leaving
                disconnectPending = false;
                localOnly = true;
                remoteClosed = false;
				break;
			case 0: {
				// The trailing 5 is the value handleMessage checks before it shows the continue
				// prompt.
				dataOutputStream.writeByte(5);
				break;
			}
			case 1: { // key
				// The key is sent as pending now, so the other phone replays the same key.
				dataOutputStream.writeInt(pendingKey);
				break;
			}
			case 2: { // line
				dataOutputStream.writeByte(cursor.bottom);
				dataOutputStream.writeInt(cursor.fillColor);
				dataOutputStream.writeByte(cursor.fillState);
				dataOutputStream.writeByte(cursor.left);
				dataOutputStream.writeByte(cursor.right);
				dataOutputStream.writeByte(cursor.top);
				dataOutputStream.writeByte(cursor.sideCount);
				dataOutputStream.writeInt(cursor.index);
				dataOutputStream.writeInt(cursor.posX);
				dataOutputStream.writeInt(cursor.posY);
				dataOutputStream.writeInt(lastKey);
				// lastKey is cleared once used, so a later line message without a new stroke
				// carries no cell records.
				if(lastKey == Canvas.KEY_NUM5){
					lastKey =0;
					int row  = 0;
					int col = 0;
					int row2  = 0;
					int col2 = 0;
					// The drawn side's cell and its neighbour across that side are sent, matching
					// the two cells processAction changed.
					if (cursor.top == 1) {
						row = cursor.index/columns;
						col = cursor.index % columns;
						row2 = (cursor.index / columns) -1;
						col2 = cursor.index %columns;
					} else if (cursor.right == 1) {
						row = cursor.index/columns;
						col = cursor.index % columns;
						row2 = (cursor.index / columns);
						col2 = (cursor.index % columns) +1;
					}else if (cursor.bottom == 1) {
						row = cursor.index/columns;
						col = cursor.index % columns;
						row2 = (cursor.index / columns) +1;
						col2 = cursor.index %columns;
					}else if (cursor.left == 1) {
						row = cursor.index/columns;
						col = cursor.index % columns;
						row2 = (cursor.index / columns);
						col2 = (cursor.index % columns)-1;
					}
					
					dataOutputStream.writeByte(cells[row][col].bottom);
					dataOutputStream.writeInt(cells[row][col].fillColor);
					dataOutputStream.writeByte(cells[row][col].fillState);
					dataOutputStream.writeByte(cells[row][col].left);
					dataOutputStream.writeByte(cells[row][col].right);
					dataOutputStream.writeByte(cells[row][col].top);
					dataOutputStream.writeByte(cells[row][col].bottomOwner);
					dataOutputStream.writeByte(cells[row][col].leftOwner);
					dataOutputStream.writeByte(cells[row][col].rightOwner);
					dataOutputStream.writeByte(cells[row][col].topOwner);
					dataOutputStream.writeByte(cells[row][col].sideCount);
					dataOutputStream.writeInt(cells[row][col].index);
					dataOutputStream.writeInt(cells[row][col].posX);
					dataOutputStream.writeInt(cells[row][col].posY);
					
					// The neighbour record is written only when that cell is on the board, for
					// example not for a left side in column 0.
					if(row2 >=0 && row2 <= rows -1 && col2 >= 0 && col2 <= columns -1) {
					    dataOutputStream.writeByte(cells[row2][col2].bottom);
                        dataOutputStream.writeInt(cells[row2][col2].fillColor);
                        dataOutputStream.writeByte(cells[row2][col2].fillState);
                        dataOutputStream.writeByte(cells[row2][col2].left);
                        dataOutputStream.writeByte(cells[row2][col2].right);
                        dataOutputStream.writeByte(cells[row2][col2].top);
                        dataOutputStream.writeByte(cells[row2][col2].bottomOwner);
                        dataOutputStream.writeByte(cells[row2][col2].leftOwner);
                        dataOutputStream.writeByte(cells[row2][col2].rightOwner);
                        dataOutputStream.writeByte(cells[row2][col2].topOwner);
                        dataOutputStream.writeByte(cells[row2][col2].sideCount);
                        dataOutputStream.writeInt(cells[row2][col2].index);
                        dataOutputStream.writeInt(cells[row2][col2].posX);
                        dataOutputStream.writeInt(cells[row2][col2].posY);
					}
					dataOutputStream.writeInt(player0Score);
					dataOutputStream.writeInt(player1Score);
				}
				dataOutputStream.writeByte(turn);
				dataOutputStream.writeInt(phase);
                System.out.println("turn:"+turn);
				break;
			}
			case 3: { // stop
				// The stop message carries a boolean after its code, which the receiver does not
				// read.
				dataOutputStream.writeBoolean(true);
				break;
			}
			case 4: {// turn and phase
				dataOutputStream.writeByte(turn);
				dataOutputStream.writeInt(phase);
				break;
			}
			case 5: { // replay
				dataOutputStream.writeByte(5);
				break;
			}
			default:
				break;
			}

			messageData = byteArrayOutputStream.toByteArray();
			if (messageData != null && messageData.length > 0) {
				// The hosting phone writes through the discovery object created in onServiceFound,
				// the other phone through its ClientConnection; if the relevant object does not
				// exist yet, nothing is sent.
				if (hosting) {
					if (discovery != null) {
						discovery.send(messageData);
					}
				} else {
					if (clientConnection != null) {
						clientConnection.send(messageData);
					}
				}
			}

			byteArrayOutputStream.close();
		} catch (IOException e) {
			System.out.println("Error on Sending data");
		}
		// hosting is cleared only after the send, so the leave message still used the hosting
		// transport.
		if (msgCode == -1) {
			hosting = false;
		}
		// Cleared after every attempt, even one that threw, so sending and turn checks resume.
		sending = false;
	}

	/**
	 * Opens the Bluetooth lobby; when a disconnect is pending it first tells the other phone to
	 * stop (unless already in the lobby) and closes every link, and it builds lobby images and
	 * buttons on first use.
	 */
	public final void enterBluetoothMenu(byte menuId) {
		if(this.disconnectPending) {
			this.disconnectPending = false;
			// The stop message goes out before the connections are closed.
			if (screenMode != 10) {
				sendMessage(3);
			}
			if (serverConnection != null) {
				serverConnection.close();
			}
			if (discovery != null) {
				discovery.stop();
			}
			if (clientConnection != null) {
				clientConnection.close();
			}
			hosting = false;
		}
		// Images and buttons are created only on the first visit; joinButton doubles as the marker
		// that they exist.
		if(this.joinButton == null) {
			try {
				this.newPhoneImage = Image.createImage("/res/new_phone.png");
				this.bluetoothImage = Image.createImage("/res/bluetooth.png");
				this.playWithFriendImage = Image.createImage("/res/playWithFriend.png");
			} catch (Exception e) {
			}
			this.joinButton = new Button(35, 400, "/res/join0.png", "/res/join1.png");
			this.newGameButton = new Button(172, this.joinButton.y, "/res/new0.png", "/res/new1.png");
			// The cancel button is centred at x = (360 - 88) >> 1 = 136 and placed 140 px above
			// the bottom.
			this.cancelButton = new Button(designWidth - 88 >> 1, designHeight - 140, "/res/cancel0.png", "/res/cancel1.png");
			// The template row is 200 px wide and centred on the real canvas width;
			// serviceItemButton copies its geometry, colours and text colour for hit testing.
			this.serviceItemTemplate = new Button(canvasWidth - 200 >> 1, this.joinButton.y, 200, 40, 4479096, 4342082);
			this.serviceItemTemplate.textColor = 16777215;
			this.serviceItemButton = new Button(this.serviceItemTemplate.x, this.serviceItemTemplate.y, this.serviceItemTemplate.width, this.serviceItemTemplate.height, this.serviceItemTemplate.colors[0], this.serviceItemTemplate.colors[1]);
			this.serviceItemButton.textColor = this.serviceItemTemplate.textColor;
		}
		if (this.homeButton == null) {
			this.homeButton = new Button(canvasWidth - 55, canvasHeight - 54, "/res/menu/homeIcon0.png", "/res/menu/homeIcon1.png");
		}
		// Every visit starts with nothing selected and on the join or new-game choice.
		this.selectedIndex = -1;
        System.out.println("resetBlueToothMode");
		screenMode = 10;
		btMenuState = 0;
	}

	/**
	 * Local play always allows input; in two-phone play the hosting phone moves on turn 0 and the
	 * other on turn 1, and neither may act while a message is being sent or received.
	 */
	public final boolean isMyTurn() {
		if (localOnly || remoteClosed) {
			return true;
		}
		boolean b = true;
		if (hosting) {
			if (turn != 0) {
				b = false;
			}
		}else{
			if (turn != 1) {
				b = false;
			}
		}
		if (sending == true || receiving == true) {
			b = false;
		}
		return b;
	}
}
