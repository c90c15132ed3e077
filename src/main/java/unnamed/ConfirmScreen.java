/*
 * Builds and answers the game's modal confirmation and notice dialogs, each chosen by an integer
 * type code. The constructor captures the current picture as the backdrop, sets the box size,
 * picks the message text and attaches soft-key commands for that type. show() builds one, closes
 * open popups and makes it the current screen. When a command arrives, handleCommand switches on
 * the same type code and turns the answer into menu changes, local game messages, byte commands on
 * the connection or follow-up dialogs. The static game reference must be set through setGame
 * before any answer that uses it is handled.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.List;

public final class ConfirmScreen extends TextScreen implements Constants {
    /**
     * Shared game instance used by the answer handlers of every dialog; it is set through setGame.
     */
    public static GameLogic game;
    /**
     * Dialog type code given to the constructor; handleCommand and the key and pointer handlers
     * switch on it, so a new type has to be handled the same way in all of them.
     */
    public int type;
    /**
     * Name sent with the answer to a type 14 join dialog; it has to be stored here before that
     * dialog is answered.
     */
    public static String pendingName = "";

    public ConfirmScreen(int dialogType, String text) {
        super(null);
        // The current game picture, or a splash image when no game is running, becomes the
        // backdrop drawn behind the dialog.
        CanvasScreen.setBackground(GameCanvas.captureScreen());
        // Default box size; several types below replace it with a smaller middle value, 310 or
        // 260, before their text is set.
        setBounds(50, 330, 50);
        this.centered = true;
        this.type = dialogType;
        switch(dialogType) {
        case 0:
            this.setMessage(Localization.get("enable_sound"));
            break;
        case 1:
            this.setMessage(Localization.get("exit_conf"));
            break;
        case 2:
            // Channel type 4 gets the adjourn wording instead of the finish wording.
            if (GameLogic.connection.getChannelType() == 4) {
                this.setMessage(Localization.get("adjourn_conf"));
            } else {
                this.setMessage(Localization.get("finish_conf"));
            }
            break;
        case 3: {
            String message = text;
            // On any channel type other than 7, a prompt is appended to the result text and the
            // 310 size is used; on channel 7 the text is shown as given.
            if (GameLogic.connection.getChannelType() != 7) {
                setBounds(50, 310, 50);
                message = text + "\n\n" + Localization.get("more_game");
            }
            this.setMessage(message);
            break;
        }
        case 4:
            this.setMessage(Localization.get("give_up") + "?");
            break;
        case 5:
            this.setMessage(ChunkConnection.opponentNick + " " + Localization.get("give_up_conf"));
            break;
        case 6:
            this.setMessage(Localization.get("give_up_g") + "?");
            break;
        // These types show the caller's text unchanged at the default size.
        case 7:
        case 11:
        case 18:
        case 19:
        case 26:
            this.setMessage(text);
            break;
        case 8:
            this.setMessage(text + " " + Localization.get("double_conf_msg"));
            break;
        case 9:
            this.setMessage(Localization.get("double_r"));
            break;
        case 10:
            this.setMessage(Localization.get("double_conf"));
            break;
        case 12:
            this.setMessage(Localization.get("reg_update_t"));
            break;
        case 13:
            this.setMessage(Localization.get("crit_update_t"));
            break;
        case 14:
            this.setMessage(Localization.get("join") + "\n" + text + "?");
            break;
        case 15:
            this.setMessage(text + " " + Localization.get("join_decl"));
            break;
        case 16:
            this.setMessage(Localization.get("req_sent2"));
            break;
        case 17:
            this.setMessage(Localization.get("wait_ans1") + "\n" + ChunkConnection.opponentNick);
            break;
        case 20:
        case 27:
            setBounds(50, 260, 50);
            this.setMessage(text);
            break;
        // These types show the caller's text at the 260 size; type 25 alone also turns centering
        // off.
        case 21:
        case 22:
        case 23:
        case 25:
            if (dialogType == 25) {
                this.centered = false;
            }

            setBounds(50, 260, 50);
            this.setMessage(text);
            break;
        case 24:
            setBounds(50, 260, 50);
            this.setMessage(text);
        }

        // Command setup: a type 3 result on channel 7 gets a single OK, and types 16, 26 and 8
        // return with no commands at all and are closed by any key or tap. Type 17 gets only
        // Cancel, and types 15, 18, 19, 21, 22, 23, 25 and 27 get one OK. Type 24 gets OK plus a
        // buy command, and every other type gets a No and Yes pair.
        if (dialogType == 3 && GameLogic.connection.getChannelType() == 7) {
            this.setCommand(new Command("OK", Command.OK, 1), 2);
        } else {
            if (dialogType == 16) {
                return;
            }

            if (dialogType == 26) {
                return;
            }

            if (dialogType == 8) {
                return;
            }

            if (dialogType == 17) {
                this.setCommand(new Command(Localization.get("cancel"), Command.CANCEL, 1), 1);
            } else if (dialogType != 15 && dialogType != 18 && dialogType != 19 && dialogType != 21 && dialogType != 22 && dialogType != 23 && dialogType != 25 && dialogType != 27) {
                if (dialogType == 24) {
                    this.setCommand(new Command("OK", 4, 1), 1);
                    this.setCommand(new Command("buy", 1, 2), 9);
                } else {
                    this.setCommand(new Command(Localization.get("no"), Command.BACK, 2), 3);
                    this.setCommand(new Command(Localization.get("yes"), Command.OK, 1), 2);
                }
            } else {
                this.setCommand(new Command("OK", Command.OK, 1), 2);
            }
        }
    }

    public static void setGame(GameLogic gameLogic) {
        game = gameLogic;
    }

    /**
     * The dialog is constructed, and so captures its backdrop, before open popups are closed and
     * it becomes the current screen.
     */
    public static void show(int dialogType, String text) {
        ConfirmScreen screen = new ConfirmScreen(dialogType, text);
        MessageScreens.closePopups();
        GameLogic.setScreen(screen);
    }

    /**
     * Types 8, 16 and 26 carry no commands, so any key press dismisses them by passing a null
     * command on; their branches in handleCommand do not look at the command value.
     */
    public final void onKeyPressed(int keyCode) {
        super.onKeyPressed(keyCode);
        if (this.type == 8 || this.type == 16 || this.type == 26) {
            this.onCommand(null);
        }

    }

    /**
     * Same dismissal rule as for keys, applied to a tap anywhere on the screen.
     */
    public final void onPointerPressed(int x, int y) {
        super.onPointerPressed(x, y);
        if (this.type == 8 || this.type == 16 || this.type == 26) {
            this.onCommand(null);
        }

    }

    /**
     * Each branch compares the command with leftCommand or rightCommand, and most also take
     * List.SELECT_COMMAND as the left choice; a command matching neither does nothing for those
     * types. Each branch returns, so one type is handled per call.
     */
    public final void handleCommand(Command command) {
        switch(this.type) {
        case 0:
            // Keeping sound applies the stored level, while declining stores level 0 and mutes;
            // both answers move the game loop to state 3.
            if (command == List.SELECT_COMMAND || command == leftCommand) {
                FeedbackManager.applyVolume(SettingsStore.getSoundLevel());
                GameLoop.state = 3;
            } else if (command == rightCommand) {
                SettingsStore.setSoundLevel(0);
                FeedbackManager.applyVolume(0);
                GameLoop.state = 3;
            }

            return;
        case 1:
            // Confirming quits the MIDlet; declining returns to the main menu.
            if (command == List.SELECT_COMMAND || command == leftCommand) {
                game.midlet.quit();
            } else if (command == rightCommand) {
                game.setScreen(game.menu);
            }

            return;
        case 2:
            if (command == List.SELECT_COMMAND || command == leftCommand) {
                // Confirming passes a one-byte message of value 19 to the game's own message
                // handler, not to the connection; types 3, 17 and 18 build the same message.
                byte[] message = new byte[]{19};
                if (game != null) {
                    game.handleMessage(message);
                }
            } else if (command == rightCommand) {
                game.menu.resetSelection();
                game.refreshScreen();
            }

            return;
        case 3:
            // On channel 7 this dialog has only OK, so any answer just stops the game thread with
            // false.
            if (GameLogic.connection.getChannelType() == 7) {
                game.stopThread(false);
                return;
            }

            if (command == List.SELECT_COMMAND || command == leftCommand) {
                // Playing again runs stopThread(true) on a new thread, so the command handler
                // returns at once; on channel 4 the worker then opens the type 17 waiting dialog.
                Thread worker = new Thread() {
                    public final void run() {
                        ConfirmScreen.game.stopThread(true);
                        if (GameLogic.connection.getChannelType() == 4) {
                            ConfirmScreen.show(17, null);
                        }

                    }
                };
                worker.start();
            } else if (command == rightCommand) {
                // Declining another game feeds message 19 to the game and then stops the thread
                // with false.
                byte[] message = new byte[]{19};
                if (game != null) {
                    game.handleMessage(message);
                }

                game.stopThread(false);
            }

            return;
        case 4:
            if (command == List.SELECT_COMMAND || command == leftCommand) {
                // Confirming sends byte 32, shows a short notice and returns to play; declining
                // goes back to the finish menu.
                ChunkConnection.sendByteCommand((byte)32);
                ProgressPopup.show(Localization.get("req_sent"), true);
                game.resumeGame();
            } else if (command == rightCommand) {
                game.menu.showFinishMenu();
                game.refreshScreen();
            }

            return;
        case 5:
            // Only leftCommand accepts here; SELECT is not taken. Accepting sends 35. On a session
            // of channel type 4, both states are reset to 0 and the game waits for an answer;
            // otherwise the game is counted and a type 3 result dialog opens with the opponent's
            // name. Refusing sends 34 and resumes.
            if (command == leftCommand) {
                ChunkConnection.sendByteCommand((byte)35);
                if (GameLogic.session.getChannelType() == 4) {
                    GameLogic.setState(0);
                    GameLogic.setSubState(0);
                    game.resumeGame();
                    ProgressPopup.show(Localization.get("wait_ans"), false);
                } else {
                    GameLogic.countGame();
                    show(3, ChunkConnection.opponentNick + " " + Localization.get("enemy_give_up") + "\n");
                }
            } else if (command == rightCommand) {
                ChunkConnection.sendByteCommand((byte)34);
                game.resumeGame();
            }

            return;
        case 6:
            if (command == List.SELECT_COMMAND || command == leftCommand) {
                // Confirming sends 33 and shows result 2 straight away.
                ChunkConnection.sendByteCommand((byte)33);
                GameLogic.showResult(2);
            } else if (command == rightCommand) {
                game.menu.showFinishMenu();
                game.refreshScreen();
            }

            return;
        case 7:
            if (command == List.SELECT_COMMAND || command == leftCommand) {
                // Confirming zeroes the traffic counter, rewrites row 1 of the traffic screen and
                // tries to save; a failed save is only logged. Either answer ends on the traffic
                // screen.
                ChunkConnection.totalTraffic = 0;
                game.trafficScreen.setItem(1, Localization.get("total") + "        " + ChunkConnection.totalTraffic + " " + Localization.get("byte") + "\n", null);
                GameLogic.canvas.repaint();

                try {
                    LoginForm.saveTrafficTotal();
                } catch (Exception e) {
                    DebugLog.addMessage("Can't save traffic! :(");
                }
            }

            GameLogic.setScreen(game.trafficScreen);
            GameLogic.canvas.repaint();
            return;
        case 8:
            // Any input on the type 8 notice opens the type 10 dialog.
            show(10, null);
            return;
        case 9:
            if (command == List.SELECT_COMMAND || command == leftCommand) {
                // Accepting sends 29, resuming play first unless gameMode is 2; declining sets the
                // sub-state to 1 and resumes without sending anything.
                byte[] message = new byte[]{29};
                if (GameLogic.gameMode != 2) {
                    game.resumeGame();
                }
                GameLogic.connection.sendCommand(message);
            } else if (command == rightCommand) {
                GameLogic.setSubState(1);
                game.resumeGame();
            }

            return;
        case 10:
            if (command == leftCommand) {
                byte[] message = new byte[]{31};
                if (GameLogic.gameMode != 2) {
                    // Outside gameMode 2, the cube passes to the other colour before 31 is sent:
                    // with turnColor 0 the owner becomes 1. The level goes up by one, for example
                    // from 1 to 2, and the cube is marked for redraw.
                    GameLogic.cubeOwner = (byte)(1 - GameLogic.turnColor);
                    ++GameLogic.cubeLevel;
                    Board.markCubeDirty();
                }

                GameLogic.connection.sendCommand(message);
                game.resumeGame();
            } else if (command == rightCommand) {
                // Refusing sends 30. Only in gameMode 4 is the outcome settled here: the same
                // message is handled locally on a channel 7 session, and result 1 is shown
                // otherwise.
                byte[] message = new byte[]{30};
                GameLogic.connection.sendCommand(message);
                if (GameLogic.gameMode == 4) {
                    if (GameLogic.session.getChannelType() == 7) {
                        game.handleMessage(message);
                    } else {
                        GameLogic.showResult(1);
                    }
                }
            }

            return;
        case 11:
            if (command == List.SELECT_COMMAND || command == leftCommand) {
                // Confirming clears the statistics and rewrites each stats row from the fresh
                // report; either answer returns to the stats screen.
                Statistics.reset();
                String[] report = Statistics.buildReport();

                for(int i = 0; i < report.length; ++i) {
                    game.statsScreen.setItem(i, report[i], null);
                }

                GameLogic.canvas.repaint();
            }

            GameLogic.setScreen(game.statsScreen);
            GameLogic.canvas.repaint();
            return;
        case 12:
            if (command == List.SELECT_COMMAND || command == leftCommand) {
                // Both update dialogs open the update link on yes. On no, the regular one only
                // restarts the idle timer, while the critical one disconnects.
                game.openUrl();
            } else if (command == rightCommand) {
                GameLogic.session.startIdleTimer();
            }

            return;
        case 13:
            if (command == List.SELECT_COMMAND || command == leftCommand) {
                game.openUrl();
            } else if (command == rightCommand) {
                GameLogic.session.disconnect();
                game.refreshScreen();
            }

            return;
        case 14:
            if (command == leftCommand) {
                // Accepting the join arms a timed wait with its counter at zero and sends
                // pendingName with code 824; refusing sends it with 823.
                GameLogic.timedWait = true;
                game.timeoutCounter = 0;
                ChunkConnection.sendOpponentChoice(pendingName, 824);
                game.resumeGame();
            } else if (command == rightCommand) {
                ChunkConnection.sendOpponentChoice(pendingName, 823);
                game.resumeGame();
            }

            return;
        case 15:
            if (command == rightCommand) {
                // This notice resets the join stage to 0 and runs pending action 1 through the
                // game.
                GameConnection.joinStage = 0;
                GameLogic.pendingAction = 1;
                game.runPendingAction();
            }

            return;
        case 16:
        case 27:
            game.refreshScreen();
            return;
        case 17:
            if (command == rightCommand) {
                byte[] message = new byte[]{19};
                if (game != null) {
                    game.handleMessage(message);
                }

                game.stopThread(false);
            }

            return;
        case 18:
            // Besides feeding message 19 to the game, this type goes back to the menu instead of
            // stopping the thread.
            if (command == rightCommand) {
                byte[] message = new byte[]{19};
                if (game != null) {
                    game.handleMessage(message);
                }

                game.backToMenu();
            }

            return;
        case 19:
            if (command == rightCommand) {
                GameLogic.setScreen(game.dialog);
            }

            return;
        case 20:
            if (command == List.SELECT_COMMAND || command == leftCommand) {
                // If the Restore application property is present, the login screen opens directly;
                // otherwise the login menu is shown.
                if (game.midlet.getAppProperty("Restore") != null) {
                    game.showLogin();
                } else {
                    game.menu.showLoginMenu();
                    game.refreshScreen();
                }
            } else if (command == rightCommand) {
                game.refreshScreen();
            }

            return;
        case 21:
            if (command == rightCommand) {
                String address = "socket://" + LoginForm.readRecord(4) + ":" + LoginForm.readRecord(5);
                ((GameConnection)GameLogic.session).checkConnection(address);
            }

            return;
        case 22:
            if (command == rightCommand) {
                game.showRegister();
            }

            return;
        case 23:
            if (command == rightCommand) {
                game.menu.showLoginMenu();
                game.refreshScreen();
            }

            return;
        case 24:
            if (command == rightCommand) {
                // One command resumes a running game or else opens the multi-game menu; the other
                // opens the site link.
                if (GameLogic.running) {
                    game.resumeGame();
                } else {
                    game.menu.showMultiGameMenu();
                    game.refreshScreen();
                }
            } else if (command == leftCommand) {
                game.openJmSite();
            }

            return;
        case 25:
            // Types 25 and 26 both resume the game whatever the input.
            game.resumeGame();
            return;
        case 26:
            game.resumeGame();
        }

    }
}
