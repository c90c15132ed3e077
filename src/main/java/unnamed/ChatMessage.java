package unnamed;

/**
 * One chat message of a contact (MessageStore); own = sent by this player.
 */
final class ChatMessage {
    public String text;
    public String time;
    public boolean own;

    /**
     * time is display text, as Utils.formatDate gives, not milliseconds.
     */
    public ChatMessage(String text, String time, boolean own) {
        this.text = text;
        this.time = time;
        this.own = own;
    }
}
