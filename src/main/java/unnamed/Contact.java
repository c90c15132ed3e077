package unnamed;

/**
 * A messaging contact (MessageStore). mode 0: temporary (this session only), 1: saved in the record store.
 */
final class Contact {
    public int id;
    public String name;
    public byte mode;
    public boolean online;

    public Contact(int id, String name, byte mode) {
        this.id = id;
        this.name = name;
        this.mode = mode;
    }
}
