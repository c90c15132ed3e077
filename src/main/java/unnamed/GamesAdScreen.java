/*
 * Steps through nine game adverts, indices 0 to 8, each with a Localization title, a header image
 * and text keyed by the index. The images come one after another from a single resource stream, so
 * each advance consumes the next image and the screen cannot step back. The next command advances
 * and, after the last advert, closes the stream and returns to the owner's menu. The link command
 * opens a link and quits the MIDlet when the platform asks for that.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Command;

public final class GamesAdScreen extends TextScreen
{
    private int gameIndex;
    private static String wapLink = null;
    private Command nextCommand = null;
    private Command linkCommand = null;
    private static DataInputStream gamesStream;
    private GameLogic owner;

    public GamesAdScreen(final GameLogic owner)
    {
        super(Localization.get("game_0"));
        // owner must be set before readWapLink, which reads application properties through it.
        this.owner = owner;
        gameIndex = 0;
        highlighted = true;
        gamesStream = new DataInputStream(getClass().getResourceAsStream("/data/m_games.res"));
        readWapLink();
        setBounds(5, 5, 5);
        CanvasScreen.setBackground(null);
        centered = true;
        loadGameAdvert();
        nextCommand = new Command("", Command.SCREEN, 1);
        linkCommand = new Command("", Command.SCREEN, 2);
        setCommand(nextCommand, 8);
        setCommand(linkCommand, 5);
    }

    /**
     * Two-step lookup: the WapLinkName property names a second property that holds the link.
     * wapLink is static and is assigned only when the first property exists, so otherwise it keeps
     * any earlier value.
     */
    private void readWapLink()
    {
        try
        {
            String link;
            // the descriptor names the property that holds the link
            if((link = owner.midlet.getAppProperty("WapLinkName")) != null)
            {
                wapLink = owner.midlet.getAppProperty(link);
                if(wapLink == null)
                {
                    DebugLog.addMessage("Can't retrieve mmska wap-link!");
                }
            }
        }
        catch(final Exception ex)
        {
            DebugLog.addMessage(new StringBuffer().append("checkAnotherLink():\n").append(ex.toString()).toString());
        }
    }

    private void loadGameAdvert()
    {
        setTitle(Localization.get("game_" + gameIndex));
        resetLayout();
        topIndex = 0;
        try
        {
            setHeaderImage(Resources.readImage(gamesStream));
        }
        catch(IOException io)
        {
            DebugLog.addMessage(new StringBuffer().append("Can't load games advertising image: ").append(gameIndex).toString());
        }

        addLabel(Localization.get("adv_g_" + gameIndex) + Localization.get("add_t"), null);
    }

    public final void handleCommand(final Command command)
    {
        if(command == nextCommand)
        {
            if(gameIndex < 8)
            {
                gameIndex++;
                loadGameAdvert();
            }
            else
            {
                headerImage = null;
                try
                {
                    gamesStream.close();
                }
                catch(IOException io)
                {
                }
                // The current picture becomes the shared background before switching to the menu.
                CanvasScreen.setBackground(GameCanvas.captureScreen());
                owner.setScreen(owner.menu);
            }
        }
        else if(command == linkCommand)
        {
            try
            {
                if(wapLink != null)
                {
                    // platformRequest returns true when the MIDlet must exit before the request
                    // can be served, hence the quit; without a descriptor link, the per-advert
                    // w_link text is used.
                    if(owner.midlet.platformRequest(wapLink))
                    {
                        owner.midlet.quit();
                    }
                }
                else if(owner.midlet.platformRequest(Localization.get("w_link_" + gameIndex)))
                {
                    owner.midlet.quit();
                }
            }
            catch(Exception e)
            {
            }
        }
    }
}
