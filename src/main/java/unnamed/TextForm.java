/*
 * Shows one block of text with Back, and optionally a second command that opens the wap site only
 * while wapEnabled is true.
 */
package unnamed;

import javax.microedition.lcdui.Command;

/**
 * A scrollable text page (instructions, about) with a back key and an optional link key.
 */
final class TextForm extends TextScreen {
    private final GameLogic owner;
    private final Command backCommand;
    private Command wapCommand = null;
    public boolean wapEnabled = false;

    TextForm(GameLogic owner, String title, String text, String back) {
        super(title);
        this.owner = owner;
        this.addItem(text);
        this.backCommand = new Command(back, Command.BACK, 1);
        this.setCommand(this.backCommand, 1);
    }

    TextForm(GameLogic owner, String title, String text, String left, String back) {
        this(owner, title, text, back);
        this.wapCommand = new Command(left, Command.SCREEN, 1);
        // The link command takes slot 5, and Back keeps slot 1.
        this.setCommand(this.wapCommand, 5);
    }

    public final void handleCommand(Command cmd) {
        // While wapEnabled is false the link command does nothing.
        if (cmd == this.wapCommand && this.wapEnabled) {
            this.owner.openWapSite();
        } else if (cmd == this.backCommand) {
            this.owner.refreshScreen();
        }
    }
}
