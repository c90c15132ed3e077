/*
 * Network channel contract: disconnect, send data or command bytes, report the channel type.
 */
package unnamed;

public interface GameLink
{
    //  network communication methods

    public void disconnect();

    public int sendData(final byte[] buf);

    public int sendCommand(byte[] buf);

    public int getChannelType();
}
