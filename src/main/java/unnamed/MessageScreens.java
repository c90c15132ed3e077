package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Screen;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Runs the messaging screens through static methods, with one private instance set as
 * CommandListener on each screen built here. screenType holds the screen on show and
 * prevScreenType the one before it; every show method updates both, and commandAction dispatches
 * on them. init must run first, since it creates the commands and the listener instance. Typed
 * text is kept as drafts keyed by contactName. On session channel type 7, messages go to one news
 * form through session.sendMessage; on other channels they go through MessageStore and a chat form
 * per contact.
 */
public final class MessageScreens implements Constants, CommandListener {

    /**
     * Screen type codes held in screenType and prevScreenType; NO_SCREEN means no messaging screen
     * is shown.
     */
    static final int NO_SCREEN = -1;
    static final int CHAT = 1;
    static final int COMPOSER = 2;
    private static final int NEW_MESSAGE = 3;
    private static final int ADD_CONTACT = 4;
    private static final int TEMPLATES = 5;

    public static int screenType = NO_SCREEN;
    public static int prevScreenType = NO_SCREEN;

    /**
     * First character of a template code, which holds a type character and three digits instead of
     * message text.
     */
    static final char TEMPLATE_SWITCH = (char)0xA9;
    private static final char TEMPLATE_STANDARD = (char)0x53; //"S"

    /**
     * Set when the new message form opens; a back command within 300 ms of that time is ignored.
     */
    private static long lastSendTime = 0;

    private static GameLogic game;
    private static MessageScreens instance;

    /**
     * While true, currentText returns the code of the selected template instead of typed text.
     */
    public static boolean templateMode = false;

    /**
     * True when the contact on show is unsaved, so contactCommand saves it; false when
     * contactCommand deletes it.
     */
    private static boolean contactUnsaved;

    /**
     * Created on the first store; maps contactName to unsent text.
     */
    private static Hashtable drafts;

    /**
     * toField is shared by the new message and add contact forms, whichever was built last.
     */
    private static TextField toField, textField;

    /**
     * Built once and reused: chatForm is refilled for each contact, and newsForm collects channel
     * 7 messages.
     */
    public static Form chatForm = null, newsForm = null;
    private static List templateList;

    public static String contactName;


    private static Command writeCommand = null;
    private static Command sendCommand = null;
    private static Command backCommand = null;
    private static Command contactCommand = null;
    private static Command templateCommand = null;
    private static Command saveCommand = null;
    private static Command clearCommand = null;

    /**
     * Rebuilt on each showComposer call with the contact's draft.
     */
    private static TextBox textBox = null;

    private MessageScreens() {}

    /**
     * Must be called before any other method, as the commands and the listener are created here.
     */
    public static void init(GameLogic parent) {
        game = parent;
        createCommands();
        instance = new MessageScreens();
    }

    private static void createCommands() {
        writeCommand = new Command(Localization.get("write"), Command.OK, 1);
        sendCommand = new Command(Localization.get("send"), Command.OK, 1);
        saveCommand = new Command(Localization.get("save"), Command.SCREEN, 1);
        backCommand = new Command(Localization.get("back"), Command.BACK, 2);
        templateCommand = new Command(Localization.get("template"), Command.SCREEN, 1);
        clearCommand = new Command(Localization.get("clear"), Command.SCREEN, 2);
        contactCommand = new Command(Localization.get("save_con"), Command.SCREEN, 3);
    }



    /**
     * contact may be null; it is then looked up by contactId and must exist. Messages are appended
     * from the last in the vector to the first, each as sender, time and text, with own messages
     * under the local user name.
     */
    public static void showChat(int contactId, Contact contact) {
        prevScreenType = screenType;
        screenType = CHAT;

        String sender;


        if (contact == null)
            contact = MessageStore.getContactById(contactId);

        contactName = contact.name;


        Vector msgs = MessageStore.getMessagesFrom(contactId);
        ChatMessage m;

        if (chatForm == null)
            chatForm = new Form(contactName);
        else {
            chatForm.deleteAll();
            chatForm.setTitle(contactName);
        }


        for (int i = msgs.size()-1; i >= 0 ; i--)  {
            m = (ChatMessage)msgs.elementAt(i);
            sender = (m.own)? ChunkConnection.userName:contact.name;
            chatForm.append(sender+" "+ m.time + ": "+m.text+"\n");
        }

        // Adding a command that a screen already has does nothing, so repeated calls leave one of
        // each.
        chatForm.addCommand(backCommand);
        chatForm.addCommand(writeCommand);
        applyContactCommand(chatForm, contact);
        chatForm.addCommand(clearCommand);
        chatForm.setCommandListener(instance);
        GameLogic.setScreen(chatForm);
    }

    /**
     * The first call builds the news form and opens the composer at once, leaving the form for
     * later; later calls show the form.
     */
    public static void showNews()   {
        prevScreenType = screenType;
        screenType = CHAT;

        contactName = ChunkConnection.opponentNick;

        if (newsForm == null) {
            newsForm = new Form(contactName);

            newsForm.addCommand(backCommand);
            newsForm.addCommand(writeCommand);
            newsForm.addCommand(clearCommand);

            newsForm.setCommandListener(instance);
            // Back from the composer then finds newsForm set and shows it.
            showComposer();
        } else
            GameLogic.setScreen(newsForm);
    }

    /**
     * Adds an incoming item without changing the screen, creating the news form with the same
     * commands if needed.
     */
    public static void appendNewsItem(String text, String time) {
        if (newsForm == null) {
            newsForm = new Form(ChunkConnection.opponentNick);
            newsForm.addCommand(backCommand);
            newsForm.addCommand(writeCommand);
            newsForm.addCommand(clearCommand);
            newsForm.setCommandListener(instance);
        }
        // Inserted at position 0, so the newest item is at the top.
        newsForm.insert(0, new StringItem(null, ChunkConnection.opponentNick + " " + time+": "+text+"\n"));
    }


    /**
     * Opens a text box for contactName, prefilled with its draft and limited to 255 characters.
     */
    public static void showComposer() {
        prevScreenType = screenType;
        screenType = COMPOSER;

        textBox = new TextBox(contactName, loadDraft(), 255, TextField.ANY);
        textBox.addCommand(sendCommand);
        textBox.addCommand(templateCommand);
        // The save or delete contact command is offered only off channel 7; there, contactName
        // must resolve to a stored contact, since applyContactCommand reads its mode.
        if (GameLogic.session.getChannelType() != 7)
            applyContactCommand(textBox, MessageStore.getContactById(MessageStore.findIdByName(contactName)));
        textBox.addCommand(backCommand);
        textBox.setCommandListener(instance);
        GameLogic.setScreen(textBox);
    }

    /**
     * Builds a fresh form each time; the recipient field holds at most 8 characters and the text
     * field starts with the draft for name.
     */
    public static void showNewMessage(String name) {
        prevScreenType = screenType;
        screenType = NEW_MESSAGE;

        contactName = name;

        Form composeForm = new Form(Localization.get("new_msg"));

        toField = new TextField(Localization.get("to"), contactName, 8, TextField.URL);
        composeForm.append(toField);

        textField = new TextField(Localization.get("text"), loadDraft(), 255, TextField.ANY);
        composeForm.append(textField);


        composeForm.addCommand(sendCommand);
        composeForm.addCommand(templateCommand);
        composeForm.addCommand(backCommand);
        composeForm.setCommandListener(instance);

        // Start time for the 300 ms back guard in commandAction.
        lastSendTime = System.currentTimeMillis();

        GameLogic.setScreen(composeForm);
    }

    /**
     * Opens an empty name field of up to 8 characters; the save command validates and stores it.
     */
    public static void showAddContact() {
        prevScreenType = screenType;
        screenType = ADD_CONTACT;
        String nname = "";

        Form addContactForm = new Form(Localization.get("add_cont"));

        toField = new TextField(Localization.get("u_name"), nname, 8, TextField.URL);
        addContactForm.append(toField);


        addContactForm.addCommand(saveCommand);
        addContactForm.addCommand(backCommand);
        addContactForm.setCommandListener(instance);
        GameLogic.setScreen(addContactForm);
    }



    /**
     * The list of eight localised templates is built once, and the listener is set on each call.
     * The IMPLICIT type makes a pick arrive as List.SELECT_COMMAND, which commandAction treats as
     * send.
     */
    private static void showTemplates() {
        prevScreenType = screenType;
        screenType = TEMPLATES;
        templateMode = true;

        if (templateList == null) {
            templateList = new List(Localization.get("template"), List.IMPLICIT);
            String temName;
            for (int i = 0; i < 8; i++) {
                temName = "templ" + i;
                templateList.append(Localization.get(temName), null);
            }

            templateList.addCommand(sendCommand);
            templateList.addCommand(backCommand);
        }

        templateList.setCommandListener(instance);

        GameLogic.setScreen(templateList);
    }



    /**
     * contactCommand is a single shared object, so it is taken off both the chat form and the text
     * box before being replaced. Mode 1 (saved) gets a delete command and mode 0 a save command;
     * any other mode re-adds the current command and keeps contactUnsaved.
     */
    private static void applyContactCommand(Screen form, Contact contact) {
        if (chatForm != null)
            chatForm.removeCommand(contactCommand);
        if (textBox != null)
            textBox.removeCommand(contactCommand);

        switch (contact.mode) {
            case 1:
                contactUnsaved = false;
                form.removeCommand(contactCommand);
                contactCommand = new Command(Localization.get("del_con"), Command.SCREEN, 3);
                break;
            case 0:
                contactUnsaved = true;
                contactCommand = new Command(Localization.get("save_con"), Command.SCREEN, 3);
                break;
        }
        form.addCommand(contactCommand);
    }


    /**
     * Dispatches on the command object and then on screenType; the send, back and contact branches
     * each act differently per screen.
     */
    public final void commandAction(Command c, Displayable d) {
        // Send and list select share this path; from the template list the text is the selected
        // template's code.
        if ((c == sendCommand) || (c == List.SELECT_COMMAND)) {
            if (screenType == NEW_MESSAGE) {
                MessageStore.lastMessage = currentText();
                // An empty recipient or empty text shows an error from a separate thread and
                // leaves the form as it is.
                if ((toField.size() == 0)||(MessageStore.lastMessage.length() == 0)) {
                    Thread dbgt = new Thread() {
                        public final void run() {
                            new DebugLog(GameLogic.getDisplay(), Localization.get("error"), Localization.get("badmsg"));
                        }
                    };
                    dbgt.start();
                    return;
                }

                String recipient = toField.getString().toUpperCase();
                //store contact
                MessageStore.addContact(recipient, (byte)1);
                // The recipient is stored in upper case as a saved contact (mode 1) before its id
                // is looked up, so the chat opens for that id.
                int id = MessageStore.findIdByName(recipient);
                // The draft removed is the one under contactName, which is the name that was
                // passed to showNewMessage.
                clearDraft();
                MessageStore.sendMessage(recipient);

                //set content and go to CHAT
                showChat(id, null);
            } else {
                // Covers the composer and the template list.
                String text = currentText();

                if (text.length() == 0) {
                    Thread dbgt = new Thread() {
                        public final void run() {
                            new DebugLog(GameLogic.getDisplay(), Localization.get("error"), Localization.get("badmsg"));
                        }
                    };
                    dbgt.start();
                    return;
                }

                // Only the displayed copy is expanded; the template code itself is what gets sent.
                String shownText = text;
                if (text.charAt(0) == TEMPLATE_SWITCH)
                    shownText = expandTemplate(text);

                // On channel 7 the message is shown at the top of the news form with the current
                // time and sent through the session, and then the news form is shown.
                if (GameLogic.session.getChannelType() == 7) {
                    newsForm.insert(0, new StringItem(null, ChunkConnection.userName + " " + Utils.formatDate(System.currentTimeMillis())+": "+shownText+"\n"));
                    GameLogic.session.sendMessage(contactName, System.currentTimeMillis(), text);
                    templateMode = false;
                    screenType = CHAT;
                    clearDraft();
                    GameLogic.setScreen(newsForm);
                } else {
                    templateMode = false;
                    MessageStore.lastMessage = text;
                    // Templates opened from the new message form take the recipient from its
                    // field, which must not be empty.
                    if (prevScreenType == NEW_MESSAGE) {
                        if (toField.size() == 0) {
                            Thread dbgt2 = new Thread() {
                                public final void run() {
                                    new DebugLog(GameLogic.getDisplay(), Localization.get("error"), Localization.get("badmsg"));
                                }
                            };
                            dbgt2.start();
                            return;
                        } else
                            contactName = toField.getString().toUpperCase();
                    }

                    // showChat rebuilds the chat form for contactName; its title later lets back
                    // from the composer return to it.
                    clearDraft();
                    MessageStore.sendMessage(contactName);
                    showChat(MessageStore.findIdByName(contactName), null);
                    GameLogic.setScreen(chatForm);
                }
            }




        } else if (c == writeCommand) {
            showComposer();
        } else if (c == templateCommand) {
            showTemplates();
        } else if (c == backCommand) {
            // Back from chat goes to the game on channel 7 and to the contacts list otherwise;
            // back from the composer saves its draft first.
            switch (screenType) {
                case CHAT:
                    // Leaving the news chat hides the overlay, stops scrolling and resumes the
                    // game.
                    if (GameLogic.session.getChannelType() == 7) {
                        GameCanvas.hideOverlay();
                        MenuScreen.endScroll();
                        screenType = NO_SCREEN;
                        game.resumeGame();
                    } else
                        MessageStore.showContacts();
                    break;
                case COMPOSER:
                    storeDraft();
                    if (GameLogic.session.getChannelType() == 7) {
                        if (newsForm != null) {
                            screenType = CHAT;
                            GameLogic.setScreen(newsForm);
                        } else {
                            screenType = NO_SCREEN;
                            game.resumeGame();
                        }
                    } else {
                        // The chat form is reused only if it still shows this contact; showChat
                        // sets its title to the contact name.
                        if ( (chatForm != null) && (chatForm.getTitle().equals(contactName))) {
                            screenType = CHAT;
                            GameLogic.setScreen(chatForm);
                        } else
                            MessageStore.showContacts();
                    }
                    break;
                case NEW_MESSAGE:
                case ADD_CONTACT:
                    // The new message draft is saved even when the back command is then ignored.
                    if (screenType == NEW_MESSAGE)
                        storeDraft();
                    // Ignores back within 300 ms of the new message form opening; for the add
                    // contact form, lastSendTime is the last new message opening.
                    if (System.currentTimeMillis()-lastSendTime < 300)
                        return;
                    MessageStore.showContacts();
                    break;
                // Back from templates reopens the screen that opened them, which reloads its
                // draft; any other origin is logged and goes to the contacts list.
                case TEMPLATES:
                    templateMode = false;
                    switch (prevScreenType) {
                        case COMPOSER:
                            showComposer();
                            break;
                        case NEW_MESSAGE:
                            // The recipient typed so far becomes contactName for the reopened
                            // form.
                            showNewMessage(toField.getString());
                            break;
                        default:
                            DebugLog.addMessage("Wrong back from Template screen!");
                            MessageStore.showContacts();
                            return;
                    }
                    break;
            }
        } else if (c == contactCommand) {
            // The command sits on the text box while composing and on the chat form otherwise.
            Displayable screen = chatForm;
            if (screenType == COMPOSER)
                screen = textBox;
            screen.removeCommand(contactCommand);

            // Saves or deletes the contact and swaps in the opposite command, then flips
            // contactUnsaved to match.
            if (contactUnsaved) {
                MessageStore.saveContact();
                contactCommand = new Command(Localization.get("del_con"), Command.SCREEN, 3);
            } else {
                MessageStore.unsaveContact();
                contactCommand = new Command(Localization.get("save_con"), Command.SCREEN, 3);
            }
            contactUnsaved = !contactUnsaved;
            screen.addCommand(contactCommand);
        } else if (c == saveCommand) {
            // A contact name must be non-empty and pass Utils.isAlphanumeric; otherwise an error
            // is shown and the form stays.
            if ((toField.size() == 0) || (!Utils.isAlphanumeric(toField.getString()))) {
                Thread dbgt = new Thread() {
                    public final void run() {
                        new DebugLog(GameLogic.getDisplay(), Localization.get("error"), Localization.get("badname"));
                    }
                };
                dbgt.start();
                return;
            }
            MessageStore.addContact(toField.getString().toUpperCase(), (byte)1); // add this contact
            MessageStore.showContacts();
        } else if (c == clearCommand) {
            // On channel 7 clearing only empties the news form. Otherwise, when a chat form
            // exists, the contact's stored messages are removed as well. The draft is cleared
            // either way.
            if (GameLogic.session.getChannelType() == 7) {
                if (newsForm != null) {
                    newsForm.deleteAll();
                }
            } else {
                if (chatForm != null) {
                    MessageStore.removeMessagesFrom(contactName);
                    chatForm.deleteAll();
                }
            }
            clearDraft();
        }
    }


    /**
     * In template mode the text is the selected template's code; otherwise it comes from the new
     * message field or, for any other screen type, from the composer text box.
     */
    private static String currentText() {
        if (templateMode)   {
            return buildTemplateCode(TEMPLATE_STANDARD, templateList.getSelectedIndex());
        } else
            switch (screenType) {
                case NEW_MESSAGE:
                    return textField.getString();
                case COMPOSER:
                default:
                    return textBox.getString();
            }
    }

    /**
     * Builds TEMPLATE_SWITCH, then the type character, then the index as three digits; an index
     * outside 0 to 999 gives an empty string. Example: type 'S' and index 7 pad to "0007", keep
     * "007", and give TEMPLATE_SWITCH + "S007".
     */
    private static String buildTemplateCode(int type, int index) {
        if ((index < 0) || (index > 999))
            return "";
        String nums = "000" + String.valueOf(index);
        nums = nums.substring(nums.length()-3, nums.length());
        String res = TEMPLATE_SWITCH +String.valueOf((char)type)+ nums;
        return res;
    }


    /**
     * Reads the type from character 1 and the index from characters 2 to 4. A known type returns
     * the localised template text for that index, and an unknown type returns an empty string.
     * Example: TEMPLATE_SWITCH + "S007" gives Localization.get("templ7").
     */
    public static String expandTemplate(String code)   {
        String result = "";

        byte type;
        int index;
        // substring fails on text shorter than five characters and valueOf fails on non-digits;
        // both throw RuntimeExceptions.
        try {
            type = (byte)code.charAt(1);
            index = java.lang.Integer.valueOf(code.substring(2,5)).intValue();
        } catch (RuntimeException e) { // typed text that only starts with the template mark
            return code;
        }
        switch (type) {
            case TEMPLATE_STANDARD:
                String temName = "templ" + index;
                result = Localization.get(temName);

                break;
        }
        return result;
    }


    /**
     * Saves the draft if a composer or new message form is open, then marks no screen as shown and
     * leaves template mode.
     */
    public static void closePopups() {
        if (screenType == COMPOSER || screenType == NEW_MESSAGE) {
            storeDraft();
        }
        screenType = NO_SCREEN;
        templateMode = false;
    }

    /**
     * Saves the text of the open composer or new message form under contactName; with no screen it
     * does nothing, and other types are logged. Hashtable rejects null keys, so contactName must
     * be set.
     */
    public static void storeDraft() {
        if (drafts == null)
            drafts = new Hashtable();

        String draft = null;
        switch (screenType) {
            case NO_SCREEN: return;
            case COMPOSER:
                draft = textBox.getString();
                break;
            case NEW_MESSAGE:
                draft = textField.getString();
                break;
            default:
                String msg = "Wrong screen type for writeFormHide() method: "+screenType;
                DebugLog.addMessage(msg);
                return;
        }
        drafts.put(contactName, draft);
    }

    /**
     * Returns the draft for contactName, or an empty string when none is stored.
     */
    private static String loadDraft() {
        if (drafts == null) return "";
        String draft = (String)drafts.get(contactName);
        if (draft == null) draft = "";
        return draft;
    }

    private static void clearDraft() {
        if (drafts == null) return;
        drafts.remove(contactName);
    }

}
