/*
 * Runs the game's touch and keypad menu. A state value picks which set of Buttons is live, and
 * handlePointer and handleKey read input against that state. setState prepares each screen's
 * images and buttons lazily before switching to it. layoutButtons both positions the main list and
 * returns to STATE_MAIN. A selection ends in a call on the owning BoardCanvas (start a local game,
 * open the Bluetooth flow, resume) or on its midlet (exit). STATE_MODE must be entered before
 * STATE_BT_MENU, because the latter copies the mode buttons' rows.
 */
package game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class MainMenu {
    // the state of the main menu
    static final int STATE_LOADING = 0x0,
            STATE_MAIN = 0x1,
            STATE_OPTIONS = 0x2,
            STATE_HELP = 0x3,
            STATE_ABOUT = 0x4,
            STATE_MODE = 0x5,
            STATE_BT_MENU = 0x6;

    // the selected menu item
    static final int
            ITEM_CONTINUE = 0x0,
            ITEM_PLAY = 0x1,
            ITEM_OPTIONS = 0x2,
            ITEM_HELP = 0x3,
            ITEM_ABOUT = 0x4,
            ITEM_EXIT = 0x5;

    // the reference to the canvas that owns this menu
    BoardCanvas canvas;

    // the current screen state
    int state;

    // the screen width and height
    int screenWidth, screenHeight;

    // the cached images
    Image logoImage, bgImage,
            aboutLogoImage, bgBoxImage,
            gameNameImage;

    Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);

    // is a game already being played
    boolean hasSavedGame;

    // the options
    boolean soundOn = true, vibrateOn = true;

    // the main menu buttons
    Button continueButton, playButton, 
            optionButton, helpButton,
            aboutButton, exitButton;

    // the options menu buttons
    Button soundOnButton, soundOffButton,
            vibrateOnButton, vibrateOffButton;

    // the help screen navigation panel
    Button helpPanel;

    // the back to main menu button from inside submenus
    Button homeButton;

    // the help text image
    Image helpTextImage;
    /**
     * Loaded with the help text in initHelpPanel, so both arrows stay null until help is first
     * opened.
     */
    Image upArrowImage;
    Image downArrowImage;

    // the currently selected main menu item
    int selectedItem = ITEM_PLAY;

    // the selected choice when navigating the menu items
    byte optionFocus;
    /**
     * Created on first entry to STATE_MODE and null before it.
     */
    Button singlePlayerButton;
    Button multiPlayerButton;
    /**
     * Created on first entry to STATE_BT_MENU, placed on the same rows as the two mode buttons.
     */
    Button bluetoothButton;
    Button samePhoneButton;

    /**
     * The screen size is copied once here, so later changes to the canvas size do not move any
     * button.
     */
    public MainMenu(BoardCanvas canvas, BitmapFont font) {
        this.canvas = canvas;
        this.screenWidth = canvas.canvasWidth;
        this.screenHeight = canvas.canvasHeight;
        
    }

    /**
     * A missing resource is printed and leaves its field null. The menu is left in STATE_LOADING,
     * where pointer input is ignored until another state is set.
     */
    public final void loadImages() {
        try {
            logoImage = Image.createImage("/res/menu/logo.png");
            bgImage = Image.createImage("/res/menu/bg.jpg");
            bgBoxImage = Image.createImage("/res/menu/bgBox.png");
            gameNameImage = Image.createImage("/res/menu/gameName0.png");
            aboutLogoImage = Image.createImage("/res/menu/aboutLogo.png");
        } catch (Exception e) {
            e.printStackTrace();
        }
        state = STATE_LOADING;
    }

/**
 * Builds every shared button on the first call only (a null continueButton marks that), then
 * re-centres the main list on each call, because its length depends on hasSavedGame. Example: a
 * 360-pixel screen and a 200-pixel button give x = (360-200)>>1 = 80. With a saved game, six rows
 * start at y 128 spaced 70, the last at 478. Without one, five rows start at 135 spaced 84, the
 * last at 471, and continueButton keeps its old position. Setting STATE_MAIN at the end makes this
 * the way back to the main menu.
 */
private void layoutButtons() {
    if (continueButton == null) {
        // load the buttons
    continueButton = new Button(0, 0, "/res/menu/continue0.png", "/res/menu/continue1.png");
    playButton = new Button(0, 0, "/res/menu/play0.png", "/res/menu/play1.png");
    optionButton = new Button(0, 0, "/res/menu/option0.png", "/res/menu/option1.png");
            helpButton = new Button(0, 0, "/res/menu/help0.png", "/res/menu/help1.png");
            aboutButton = new Button(0, 0, "/res/menu/about0.png", "/res/menu/about1.png");
            exitButton = new Button(0, 0, "/res/menu/exit0.png", "/res/menu/exit1.png");

            // The options buttons are centred with fixed widths (158, 180, 220, 242) rather than
            // measured ones. Each on/off pair shares a row: sound at 245 and vibrate 80 lower at
            // 325.
            soundOnButton = new Button((screenWidth - 158) >> 1, 245, "/res/menu/soundon0.png", "/res/menu/soundon1.png");
            soundOffButton = new Button((screenWidth - 180) >> 1, 245, "/res/menu/soundoff0.png", "/res/menu/soundoff1.png");
            vibrateOnButton = new Button((screenWidth - 220) >> 1, soundOnButton.y + 80, "/res/menu/vibrateon0.png", "/res/menu/vibrateon1.png");
            vibrateOffButton = new Button((screenWidth - 242) >> 1, soundOnButton.y + 80, "/res/menu/vibrateoff0.png", "/res/menu/vibrateoff1.png");

            // Home sits 55 pixels from the right edge and 54 from the bottom, and every submenu
            // shares it.
            homeButton = new Button(screenWidth - 55, screenHeight - 54, "/res/menu/homeIcon0.png", "/res/menu/homeIcon1.png");
        }

        // set button positions
        if (hasSavedGame) {
            continueButton.setPosition((screenWidth - continueButton.width) >> 1, 128);
            playButton.setPosition((screenWidth - playButton.width) >> 1, continueButton.y + 70);
            optionButton.setPosition((screenWidth - optionButton.width) >> 1, playButton.y + 70);
            helpButton.setPosition((screenWidth - helpButton.width) >> 1, optionButton.y + 70);
            aboutButton.setPosition((screenWidth - aboutButton.width) >> 1, helpButton.y + 70);
            exitButton.setPosition((screenWidth - exitButton.width) >> 1, aboutButton.y + 70);
        } else {
            playButton.setPosition((screenWidth - playButton.width) >> 1, 135);
            optionButton.setPosition((screenWidth - optionButton.width) >> 1, playButton.y + 84);
            helpButton.setPosition((screenWidth - helpButton.width) >> 1, optionButton.y + 84);
            aboutButton.setPosition((screenWidth - aboutButton.width) >> 1, helpButton.y + 84);
            exitButton.setPosition((screenWidth - exitButton.width) >> 1, aboutButton.y + 84);
        }

        state = STATE_MAIN;
    }
    /**
     * Prepares what the target screen needs, then stores newState. STATE_OPTIONS and STATE_ABOUT
     * need nothing and only switch. For STATE_MAIN the stored value equals what layoutButtons has
     * already set.
     */
    public final void setState(int newState) {
    switch (newState) {
        case STATE_MAIN : 
            layoutButtons();
            break;
        case STATE_LOADING : 
            loadImages();
            break;
        case STATE_HELP :
                // The help panel is built once, and an exception while building it is swallowed
                // here.
                if (helpPanel == null) {
                    try {
                        initHelpPanel();
                    } catch (Exception e) {
                    }
                }
                // Puts the help text back at the top of the panel each time help opens.
                helpPanel.textY = helpPanel.y;
                break;
        case STATE_MODE:
                if (singlePlayerButton == null) {
                // load the buttons
                singlePlayerButton = new Button((screenWidth - 252) >> 1, 260, "/res/menu/singleplayer0.png", "/res/menu/singleplayer1.png");
                multiPlayerButton = new Button((screenWidth - 216) >> 1, 341, "/res/menu/multiplayer0.png", "/res/menu/multiplayer1.png");
            }
            break;
        case STATE_BT_MENU:
            // Reads the positions of singlePlayerButton and multiPlayerButton, so STATE_MODE must
            // have been entered first, as handlePointer does through multiPlayerButton.
            if (bluetoothButton == null) {
                // load the buttons
                bluetoothButton = new Button((screenWidth - 292) >> 1, singlePlayerButton.y, "/res/menu/nfc0.png", "/res/menu/nfc1.png");
                samePhoneButton = new Button((screenWidth - 290) >> 1, multiPlayerButton.y, "/res/menu/samephone0.png", "/res/menu/samephone1.png");
            }
            break;
    }

        state = newState;
    }

    /**
     * Builds a 395-pixel-tall, non-selectable panel at y 150, centred on the help text's width,
     * with its text origin at the panel's corner; setState resets textY to that corner each time
     * help opens. The panel's own images are cleared, so the help text and arrows live only in the
     * separate image fields. If helpTextImage failed to load, getWidth throws here and the panel
     * is not created.
     */
    private void initHelpPanel() {
        try {
        helpTextImage = Image.createImage("/res/menu/helpText.png");
        upArrowImage = Image.createImage("/res/menu/upArrow.png");
        downArrowImage = Image.createImage("/res/menu/downArrow.png");
        } catch (Exception e) {
        }

        helpPanel = new Button((screenWidth - helpTextImage.getWidth()) >> 1, 150, helpTextImage.getWidth(), 395, -1, -1);
        helpPanel.selectable = false;
        helpPanel.textX = helpPanel.x;
        helpPanel.textY = helpPanel.y;

        helpPanel.images[1] = null;
        helpPanel.images[0] = null;
    }

    /**
     * Routes a touch release to the buttons of the current state; each Button.release reports
     * whether the point hit it. In STATE_MAIN, exit is tested first, then continue only when a
     * game is saved, then play, options, help and about, stopping at the first hit. Every hit
     * calls activateSelection, which acts on selectedItem. Submenus return through homeButton.
     */
    protected final void handlePointer(int x, int y) {

        boolean isPointerInRange = false;
        switch (this.state) {
            case STATE_LOADING:
                return;
            case STATE_MAIN:
                isPointerInRange = exitButton.release(x, y);
                // if the game is paused, accept the continue button
                if (isPointerInRange) {
                    activateSelection();
                } else if (hasSavedGame) {
                    isPointerInRange = continueButton.release(x, y);
                    if (isPointerInRange) {
                        activateSelection();
                    }
                }
                if (!isPointerInRange) {
                    isPointerInRange = playButton.release(x, y);
                    if (isPointerInRange) {
                        activateSelection();
                        break;
                    } else {
                        isPointerInRange = optionButton.release(x, y);
                        if (isPointerInRange) {
                            activateSelection();
                            break;
                        } else {
                            isPointerInRange = helpButton.release(x, y);
                            if (isPointerInRange) {
                                activateSelection();
                                break;
                            } else {
                                isPointerInRange = aboutButton.release(x, y);
                                if (isPointerInRange) {
                                    activateSelection();
                                    break;
                                }
                            }
                        }
                    }
                }
                break;
            case STATE_OPTIONS:
                // handle option selection/deselection
                if (soundOn) {
                    isPointerInRange = soundOnButton.release(x, y);
                    if (isPointerInRange) {
                        soundOn = false;
                    }
                } else {
                    isPointerInRange = soundOffButton.release(x, y);
                    if (isPointerInRange) {
                        soundOn = true;
                    }
                }
                if (vibrateOn) {
                    isPointerInRange = vibrateOnButton.release(x, y);
                    if (isPointerInRange) {
                        vibrateOn = false;
                    }
                } else {
                    isPointerInRange = vibrateOffButton.release(x, y);
                    if (isPointerInRange) {
                        vibrateOn = true;
                    }
                }
                // By now isPointerInRange holds only the vibrate test's result, so home is checked
                // whenever the vibrate button missed. Home goes through layoutButtons, which
                // re-lays the main list and sets STATE_MAIN.
                if (!isPointerInRange) {
                    isPointerInRange = homeButton.release(x, y);
                    if (isPointerInRange) {
                        // go back to the main menu
                        layoutButtons();
                    }
                }

                break;

            case STATE_HELP:
                // Help and about return by setting state directly, keeping the current main
                // layout; any other release in help goes to the panel.
                isPointerInRange = homeButton.release(x, y);
                if (isPointerInRange) {
                    // go back to the main menu
                    state = STATE_MAIN;
                } else {
                    // navigate the help panel
                    helpPanel.release(x, y);
                }
                break;

            case STATE_ABOUT:
                isPointerInRange = homeButton.release(x, y);
                if (isPointerInRange) {
                    // go back to the main menu
                    state = STATE_MAIN;
                }
                break;
            case STATE_MODE:
                // Each of the three checks returns at its first hit, so one release triggers at
                // most one of them.
                isPointerInRange = singlePlayerButton.release(x, y);
                if (isPointerInRange) {
                    // Single player sets localOnly true and remoteClosed false, starts the game
                    // and marks a saved game, so the continue row appears on the next layout.
                    canvas.localOnly = true;
                    canvas.remoteClosed = false;
                    canvas.startGame();
                    hasSavedGame = true;
                    return;
                }
                isPointerInRange = multiPlayerButton.release(x, y);
                if (isPointerInRange) {
                    setState(STATE_BT_MENU);
                    return;
                }
                isPointerInRange = homeButton.release(x, y);
                if (isPointerInRange) {
                    // go back to the main menu
                    state = STATE_MAIN;
                    return;
                }
                break;
            case STATE_BT_MENU:
                isPointerInRange = bluetoothButton.release(x, y);
                if (isPointerInRange) {
                    // Bluetooth clears both flags, records no saved game and hands control to the
                    // canvas's Bluetooth menu with the argument 10.
                    canvas.localOnly = false;
                    canvas.remoteClosed = false;
                    hasSavedGame = false;
                    canvas.enterBluetoothMenu((byte) 10);
                    return;
                }
                isPointerInRange = samePhoneButton.release(x, y);
                if (isPointerInRange) {
                    // Same phone sets localOnly false but remoteClosed true, then starts the game
                    // at once.
                    canvas.localOnly = false;
                    canvas.remoteClosed = true;
                    canvas.startGame();
                    hasSavedGame = true;
                    return;
                }
                isPointerInRange = homeButton.release(x, y);
                if (isPointerInRange) {
                    // go back to the main menu
                    state = STATE_MAIN;
                }
                break;
        }
    }

    /**
     * Acts on selectedItem, not on where a pointer landed. Continue loads the prompt and sets
     * canvas.screenMode to 5. It then clears the pending key, or sends message 0 when isMyTurn
     * says it is this side's turn. Play, options, help and about open their screens through
     * setState, and exit asks the midlet to close.
     */
    private void activateSelection() {

        switch (selectedItem) {
            case ITEM_CONTINUE:
                canvas.loadContinuePrompt();
                canvas.screenMode = 5;
                if (!canvas.isMyTurn()) {
                    canvas.pendingKey = 0;
                } else {
                    canvas.sendMessage(0);
                }
                break;
            case ITEM_PLAY:
                setState(STATE_MODE);
                break;

            case ITEM_OPTIONS:
                setState(STATE_OPTIONS);
                break;

            case ITEM_HELP:
                setState(STATE_HELP);
                break;

            case ITEM_ABOUT:
                setState(STATE_ABOUT);
                break;

            case ITEM_EXIT:
                canvas.midlet.exit();
                break;
        }

    }

    /**
     * Soft-left or star only clears the pending key. Soft-right or pound returns from options,
     * help or about through layoutButtons. Keys 2, 8 and 5 move up, move down and select, and
     * every path ends by clearing canvas.pendingKey.
     */
    public final void handleKey(int keyCode) {
        if (keyCode == canvas.leftKeyCode || keyCode == Canvas.KEY_STAR) {
            canvas.pendingKey = 0;
        } else if (keyCode == canvas.rightKeyCode || keyCode == Canvas.KEY_POUND) {
            switch (state) {
                case STATE_OPTIONS:
                case STATE_HELP:
                case STATE_ABOUT:
                    layoutButtons();
                    break;
            }
        } else {
            switch (keyCode) {
                case Canvas.KEY_NUM2:
                    // up
                    switch (state) {
                        case STATE_MAIN:
                            if (hasSavedGame) {
                                // With a saved game all six items cycle: (selectedItem + 5) % 6
                                // steps back by one, so 0 wraps to 5 and 1 goes to 0.
                                selectedItem = (selectedItem + 5) % 6;
                            } else {
                                // Without a saved game, continue is skipped: stepping back from
                                // PLAY gives 0, which is replaced by EXIT, so the cycle covers 1
                                // to 5.
                                selectedItem = selectedItem - 1;
                                if (selectedItem == 0) {
                                    selectedItem = ITEM_EXIT;
                                } else {
                                    if (selectedItem == 6) {
                                        selectedItem = ITEM_EXIT;
                                    }
                                }
                            }
                            break;

                        case STATE_OPTIONS:
                            // Options focus has three positions; moving up takes 0 to 2, 1 to 0
                            // and 2 to 1. Key 5 acts only on 0 and 1.
                            if (optionFocus == 0) {
                                optionFocus = 2;
                            } else if (optionFocus == 1) {
                                optionFocus = 0;
                            } else if (optionFocus == 2) {
                                optionFocus = 1;
                            }
                            break;
                    }
                        
                    
                    canvas.pendingKey = 0;
                    break;

                case Canvas.KEY_NUM8:
                    // down
                    switch (state) {
                        case STATE_MAIN:
                            if (hasSavedGame) {
                                // Moving down with a saved game, 5 wraps to 0.
                                selectedItem = (selectedItem + 1) % 6;
                            } else {
                                // Without a saved game, 5 + 1 = 6 wraps to PLAY, again skipping
                                // continue.
                                selectedItem = selectedItem + 1;
                                if (selectedItem == 6) {
                                    selectedItem = ITEM_PLAY;
                                }
                            }
                            break;

                        case STATE_OPTIONS:
                            if (optionFocus == 0) {
                                optionFocus = 1;
                            } else if (optionFocus == 1) {
                                optionFocus = 2;
                            } else if (optionFocus == 2) {
                                optionFocus = 0;
                            }
                            break;
                    }
                    break;

                case Canvas.KEY_NUM5:
                    // enter
                    switch (state) {
                        case STATE_MAIN:
                            activateSelection();
                            break;

                        case STATE_OPTIONS:
                            // Focus 0 toggles sound and focus 1 toggles vibration; focus 2 does
                            // nothing here.
                            if (optionFocus == 0) {
                                soundOn = !soundOn;
                            } else if (optionFocus == 1) {
                                vibrateOn = !vibrateOn;
                            }
                            break;
                    }
                    break;
            }
        }

        canvas.pendingKey = 0;
        
    }

}
