/*
 * Decodes one typed record from a byte stream: a 2-byte name, a 1-byte type code and a 4-byte
 * length, all little-endian, then that many data bytes that readChunk turns into a RecordValue
 * according to the type. readFully supplies each fixed-size piece, and RecordValue.isValidSize
 * gates the length before any data buffer is allocated.
 */
package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public final class ChunkReader
{
    private ChunkReader() {}

    /**
     * Loops until buf is full, because a single read may return fewer bytes than asked. It returns
     * buf.length when filled and -1 if the stream ends first, even after a partial fill, so
     * callers treat a truncated piece as end of stream. A zero-length buf returns 0 after one
     * empty read.
     */
    private static int readFully(final InputStream is, final byte[] buf) throws IOException
    {
        int len;
        int pos = 0;
        do
        {
            len = is.read(buf, pos, buf.length - pos);
            if (len < 0)
            {
                break;
            }
            pos += len;
        }
        while (pos < buf.length);

        return len < 0 ? -1 : buf.length;
    }

    public static RecordValue readChunk(final InputStream is) throws IOException,
                                                                    EOFException
    {
        final byte[] nameBuf = new byte[2];
        if (readFully(is, nameBuf) < 0)
        {
            throw new EOFException("EOF while chunk NAME reading");
        }

        // Little-endian: bytes 0x34 then 0x12 give 0x1234 (4660); masking with 255 stops negative
        // bytes from sign-extending.
        final int name = nameBuf[0] & 255 | (nameBuf[1] & 255) << 8;

        final byte[] typeBuf = new byte[1];
        if (readFully(is, typeBuf) < 0)
        {
            throw new EOFException("EOF while chunk TYPE reading");
        }

        final int type = typeBuf[0] & 255;

        final byte[] lengthBuf = new byte[4];
        if (readFully(is, lengthBuf) < 0)
        {
            throw new EOFException("EOF while chunk LENGTH reading");
        }

        // Same little-endian assembly over four bytes: 0x10, 0, 0, 0 gives 16.
        final int length = lengthBuf[0] & 255 | (lengthBuf[1] & 255) << 8 |
                           (lengthBuf[2] & 255) << 16 | (lengthBuf[3] & 255) << 24;

        // Checked before the data array is allocated, so a rejected header never leads to reading
        // or allocating the claimed size.
        if (!RecordValue.isValidSize(type, length))
        {
            throw new IOException(new StringBuffer().append("Invalid chunk size; chunk name: ").append(name)
                                          .append(", chunk type: ").append(RecordValue.typeName(type))
                                          .append(", chunk size: ").append(length).toString());
        }

        final byte[] data = new byte[length];
        if (readFully(is, data) < 0)
        {
            throw new EOFException("EOF while chunk DATA reading");
        }

        RecordValue value = null;
        switch (type)
        {
            // boolean
            case 1:
            {
                // Only the byte value 1 reads as true; every other value, such as 2 or -1, gives
                // false.
                value = new RecordValue(name, data[0] == 1);
                break;
            }

            // byte
            case 2:
            {
                value = new RecordValue(name, data[0]);
                break;
            }

            // short
            case 3:
            {
                final short num = (short)(data[0] & 255 | (data[1] & 255) << 8);
                value = new RecordValue(name, num);
                break;
            }
            // int
            case 4:
            {
                final int num = data[0] & 255 | (data[1] & 255) << 8 |
                          (data[2] & 255) << 16 | (data[3] & 255) << 24;
                value = new RecordValue(name, num);
                break;
            }

            // long
            case 5:
            {
                // Eight bytes, least significant first. Each byte is masked and widened to long
                // before shifting, so shifts of 32 and more land in the upper half instead of
                // wrapping as int shifts would.
                long num = (long)(data[0]) & 255;
                for (int n = 1; n < 8; ++n)
                {
                    num |= (long)(data[n] & 255) << n * 8;
                }
                value = new RecordValue(name, num);
                break;
            }
            // string
            case 6:
            {
                final String str = Utils.decodeUtf(data);
                value = new RecordValue(name, str);
                break;
            }

            // byte array
            case 7:
            {
                value = new RecordValue(name, data);
                break;
            }
            // Reached only for a code outside 1 to 7 that the size check accepted; its data bytes
            // have already been consumed from the stream by then.
            default:
            {
                throw new IOException(new StringBuffer().append("Invalid chunk type: ").append(type).toString());
            }
        }

        return value;
    }
}
// class ChunkReader
