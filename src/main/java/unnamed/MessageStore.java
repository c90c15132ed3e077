/*
 * Keeps this session's contacts, their chat messages and the list screen that shows them. Contacts
 * live in a static Vector, and messages in a Hashtable from an Integer contact id to a Vector of
 * ChatMessage. pendingIds holds one id per unread message, so unread counts come from counting
 * entries. addMessage creates contacts on demand and queues unread ids, and getMessagesFrom clears
 * them. init loads the saved names as mode 1, and save rewrites the whole store from the contacts
 * now in mode 1. showContacts builds or reuses the single list screen, and handleCommand sends a
 * selection to MessageScreens.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

/**
 * Contacts and their messages (network channel) and the contacts list screen.
 * Saved contacts (mode 1) are kept in the record store "contacts", one name per record.
 */
final class MessageStore extends CustomList {

    /**
     * save deletes and recreates this store on each write.
     */
    private static final String STORE = "contacts";

    /** auto-refresh of who is online (settings rec 9) */
    static boolean autoRefresh;

    /** text to send, set by MessageScreens */
    static String lastMessage;

    /** ids of the contacts of unread messages, one per message */
    static Vector pendingIds = new Vector();

    /** the contacts list screen */
    static CanvasScreen currentList;

    /**
     * Contacts are never removed here, so list order is insertion order, with saved ones first
     * after init.
     */
    private static Vector contacts = new Vector();
    /**
     * Each message Vector is created lazily by addMessage or getMessagesFrom.
     */
    private static Hashtable messages = new Hashtable();
    /**
     * Ids exist only in memory and only grow, so each contact gets a unique id for the session,
     * starting at 0.
     */
    private static int nextId;

    private Command selectCommand = new Command(Localization.get("select"), Command.SCREEN, 1);

    /**
     * Only showContacts calls this, and only once, keeping the instance in currentList.
     */
    private MessageStore() {
        super(Localization.get("msgs"));
        setStartY(240);
        setOffset(-1);
        // Any command other than select is treated as Back in handleCommand.
        setCommand(new Command(Localization.get("back"), Command.BACK, 1), 1);
        setCommand(selectCommand, 2);
    }

    static void init(GameLogic g) {
        MessageScreens.init(g);
        try {
            RecordStore rs = RecordStore.openRecordStore(STORE, true);
            // Record ids run from 1 up to getNextRecordID() - 1; a missing id throws in getRecord
            // and is skipped by the inner catch, while the others still load.
            for (int i = 1; i < rs.getNextRecordID(); i++) {
                try {
                    // Names are decoded with the platform default charset, the same one save
                    // encodes with.
                    contacts.addElement(new Contact(nextId++, new String(rs.getRecord(i)), (byte) 1));
                } catch (Exception e) {
                }
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            DebugLog.addMessage("contacts load: " + e.toString());
        }
    }

    /** writes the saved contacts anew */
    private static void save() {
        try {
            try {
                // This fails when the store does not exist yet (the first save); it is ignored so
                // that the open below creates it.
                RecordStore.deleteRecordStore(STORE);
            } catch (Exception e) {
            }
            RecordStore rs = RecordStore.openRecordStore(STORE, true);
            try {
                for (int i = 0; i < contacts.size(); i++) {
                    Contact c = (Contact) contacts.elementAt(i);
                    if (c.mode == 1) {
                        byte[] b = c.name.getBytes();
                        rs.addRecord(b, 0, b.length);
                    }
                }
            } finally {
                // The store is closed even when addRecord throws part way through.
                rs.closeRecordStore();
            }
        } catch (Exception e) {
            DebugLog.addMessage("contacts save: " + e.toString());
        }
    }

    static void openContacts() {
        // The pending action is set before connect is called.
        GameLogic.pendingAction = 4;
        GameLogic.getInstance().connect();
    }

    static void showContacts() {
        MessageScreens.screenType = MessageScreens.NO_SCREEN;
        // The overlay is hidden and the menu scroll ended only when no message is unread.
        if (pendingIds.size() == 0) {
            GameCanvas.hideOverlay();
            MenuScreen.endScroll();
        }
        if (currentList == null)
            currentList = new MessageStore();
        ((MessageStore) currentList).fill(false);
        GameLogic.setScreen(currentList);
        // All contact names, saved and temporary, are sent; the answer arrives through
        // setOnlineContacts.
        if (autoRefresh && contacts.size() > 0) {
            String[] names = new String[contacts.size()];
            for (int i = 0; i < names.length; i++)
                names[i] = ((Contact) contacts.elementAt(i)).name;
            ChunkConnection.sendNameList(names);
        }
    }

    /** contacts (unread count, online highlighted), then "new message" and "add contact" */
    private void fill(boolean keep) {
        // These are kept so that fill(true) can restore the selection and scroll after a presence
        // update.
        int sel = selectedIndex, top = topIndex;
        clearItemsNoRefresh();
        for (int i = 0; i < contacts.size(); i++) {
            Contact c = (Contact) contacts.elementAt(i);
            int unread = 0;
            // For example, with pendingIds [3, 5, 3], contact 3 is labelled "NAME (2)".
            for (int j = 0; j < pendingIds.size(); j++)
                if (((Integer) pendingIds.elementAt(j)).intValue() == c.id)
                    unread++;
            String label = c.online ? "$" + c.name + "^" : c.name;
            // The item data is the Contact, and the two trailing items carry null, which
            // handleCommand relies on.
            addLabel(unread > 0 ? label + " (" + unread + ")" : label, c);
        }
        addLabel(Localization.get("new_msg"), null);
        addLabel(Localization.get("add_cont"), null);
        if (keep) {
            setSelectedIndex(sel, true);
            topIndex = top;
        }
        refresh();
    }

    /** reply to the presence request (42): the contacts online */
    static void setOnlineContacts(String[] online) {
        // Each contact is reset to offline, then marked online if any reply name, upper-cased,
        // equals its stored name.
        for (int i = 0; i < contacts.size(); i++) {
            Contact c = (Contact) contacts.elementAt(i);
            c.online = false;
            for (int j = 0; j < online.length; j++)
                if (c.name.equals(online[j].toUpperCase()))
                    c.online = true;
        }
        // The list is refilled only while it is on screen, and the user's position is kept.
        if (GameLogic.canvas.isCurrent(currentList))
            ((MessageStore) currentList).fill(true);
    }

    /** adds a contact, or saves a temporary one when mode is 1 */
    static void addContact(String name, byte mode) {
        // An unknown name gives id -1, and getContactById(-1) returns null, so a new temporary
        // contact is created.
        Contact c = getContactById(findIdByName(name));
        if (c == null)
            contacts.addElement(c = new Contact(nextId++, name, (byte) 0));
        // mode is only ever raised, so adding with 0 never demotes a saved contact. A new name
        // added with mode 1 is created as 0, raised here, and then saved.
        if (mode > c.mode) {
            c.mode = mode;
            save();
        }
    }

    /**
     * Returns the first exact, case-sensitive match, or -1.
     */
    static int findIdByName(String name) {
        for (int i = 0; i < contacts.size(); i++) {
            Contact c = (Contact) contacts.elementAt(i);
            if (c.name.equals(name))
                return c.id;
        }
        return -1;
    }

    static Contact getContactById(int id) {
        for (int i = 0; i < contacts.size(); i++) {
            Contact c = (Contact) contacts.elementAt(i);
            if (c.id == id)
                return c;
        }
        return null;
    }

    /** messages of a contact, oldest first; they count as read from now on */
    static Vector getMessagesFrom(int id) {
        // The loop repeats because removeElement drops only the first match, and every entry for
        // this contact must go. The stored Vector itself is returned.
        Integer key = new Integer(id);
        while (pendingIds.removeElement(key));
        Vector v = (Vector) messages.get(key);
        if (v == null)
            messages.put(key, v = new Vector());
        return v;
    }

    static void addMessage(String from, String text, String time, boolean notify, boolean own) {
        // Upper-casing makes any spelling of the sender's name land on one contact.
        from = from.toUpperCase();
        addContact(from, (byte) 0);
        int id = findIdByName(from);
        Integer key = new Integer(id);
        Vector v = (Vector) messages.get(key);
        if (v == null)
            messages.put(key, v = new Vector());
        v.addElement(new ChatMessage(text, time, own));
        // Only received messages count as unread.
        if (!own)
            pendingIds.addElement(key);
    }

    /** sends lastMessage to name and keeps it as an own message */
    static void sendMessage(String name) {
        // A single timestamp is used for both the local copy and the sent message.
        long now = System.currentTimeMillis();
        String text = lastMessage;
        // Only the local copy is expanded; session.sendMessage gets lastMessage unchanged.
        if (text.length() > 0 && text.charAt(0) == MessageScreens.TEMPLATE_SWITCH)
            text = MessageScreens.expandTemplate(text);
        addMessage(name, text, Utils.formatDate(now), false, true);
        GameLogic.session.sendMessage(name, now, lastMessage);
    }

    /** saves the contact of the open chat */
    static void saveContact() {
        // This creates the contact first if it is absent.
        addContact(MessageScreens.contactName, (byte) 1);
    }

    /** deletes the contact of the open chat from the saved ones; it stays for this session */
    static void unsaveContact() {
        // The contact stays in the list with mode 0, and save writes the store without it.
        Contact c = getContactById(findIdByName(MessageScreens.contactName));
        if (c != null) {
            c.mode = 0;
            save();
        }
    }

    static void removeMessagesFrom(String name) {
        // An unknown name gives key -1, which removes nothing.
        Integer key = new Integer(findIdByName(name));
        messages.remove(key);
        while (pendingIds.removeElement(key));
    }

    public final void handleCommand(Command command) {
        // A null item marks a trailing entry: index contacts.size() is "new message" and the one
        // after it is "add contact".
        if (command == List.SELECT_COMMAND || command == selectCommand) {
            Contact c = (Contact) getItemData(selectedIndex);
            if (c != null)
                MessageScreens.showChat(c.id, c);
            else if (selectedIndex == contacts.size())
                MessageScreens.showNewMessage("");
            else
                MessageScreens.showAddContact();
        } else if (GameLogic.running) {
            GameLogic.getInstance().resumeGame();
        } else {
            GameLogic.getInstance().refreshScreen();
        }
    }
}
