// A stand-in for the game's server (see GameServer): one game between a creator (white, 0) and a
// joiner (black, 1), with the server's own copy of the board kept from the relayed {13} packets.
package standin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

final class Game {
    static final int WAITING = 0, RUNNING = 1, OVER = 2, ADJOURNED = 3;

    final int id;                          // list hash and set number
    final String[] names = new String[2];  // white (creator), black (joiner)
    String invited, accepted;              // invited opponent; joiner the creator accepted
    int jag, stake, status;
    long time = 1500000L, saved;
    final int[] buyIn = new int[2], add = new int[2];
    boolean opened;                        // opening roll done
    int turn, clockOwner, cubeExp, cubeOwner;
    final long[] clock = new long[2];
    long tickStart;
    final byte[] board = new byte[26];     // as Board.pointStates: count | owner << 7; 24 + colour = borne off
    final byte[] dice = new byte[4];
    final boolean[] rematch = new boolean[2], ready = new boolean[2];

    Game(int id, String creator) {
        this.id = id;
        names[0] = creator;
        reset();
    }

    void reset() {
        java.util.Arrays.fill(board, (byte) 0);
        board[23] = 15;
        board[11] = (byte) (15 | 0x80);
        dice[0] = 6;
        dice[1] = 5;
        opened = false;
        turn = clockOwner = 0;
        cubeExp = cubeOwner = -1;
        clock[0] = clock[1] = time;
        rematch[0] = rematch[1] = false;
    }

    int color(String name) {
        return name.equals(names[1]) ? 1 : 0;
    }

    int off(int c) {
        return board[24 + c] & 15;
    }

    /** Replays a board packet {13, n, n x [die][head][from][to], crc} as Board.moveChecker does. */
    void apply(byte[] pk, int c) {
        for (int m = 1; m <= pk[1] && 4 * m + 1 < pk.length; m++) {
            int from = pk[4 * m], to = pk[4 * m + 1];
            if (from < 0 || from > 25 || to < 0 || to > 25) {
                continue;
            }
            int n = board[from] & 15;
            set(to, (board[to] & 15) + 1, c);
            set(from, n - 1, c);
        }
    }

    private void set(int p, int n, int c) {
        board[p] = (byte) (n == 0 ? 0 : n | c << 7);
    }

    int cube() {
        return cubeExp < 0 ? 1 : 2 << cubeExp;
    }

    /** Stops the running clock's share up to now. */
    void charge(long now) {
        if (status == RUNNING && opened) {
            clock[clockOwner] -= now - tickStart;
        }
        tickStart = now;
    }

    void switchClock(int c, long now) {
        charge(now);
        clockOwner = c;
    }

    long left(int c, long now) {
        return clock[c] - (status == RUNNING && opened && clockOwner == c ? now - tickStart : 0);
    }

    /** List text "NAME …"; JM: the stake between the first and the last '/'. */
    String desc(String name, int rating) {
        String min = time / 60000 + "'";
        return name + " " + (jag == 2 ? buyIn[0] + "/" + stake + "/" + min : jag == 1 ? rating + " " + min : min);
    }

    /** Conventions as parsed by GameLogic.parseConventions (831, and in the saved record). */
    byte[] conventions(int[] ratings) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        try {
            d.writeByte(10);
            d.writeByte(jag == 2 ? 5 : 4);
            d.writeByte(1);
            d.writeByte(jag);
            d.writeByte(2);
            d.writeLong(time);
            if (jag == 2) {
                d.writeByte(3);
                d.writeInt(stake);
            }
            d.writeByte(4);
            d.writeLong(id);
            d.writeByte(5);
            d.writeByte(2);
            for (int c = 0; c < 2; c++) {
                ByteArrayOutputStream pb = new ByteArrayOutputStream();
                DataOutputStream p = new DataOutputStream(pb);
                p.writeByte(jag == 2 ? 3 : 2);
                p.writeByte(20);
                p.writeUTF(names[c]);
                if (jag == 2) {
                    p.writeByte(21);
                    p.writeInt(buyIn[c]);
                }
                p.writeByte(22);
                p.writeInt(ratings[c]);
                d.writeInt(pb.size());
                d.write(pb.toByteArray());
            }
        } catch (IOException e) {
        }
        return b.toByteArray();
    }

    /** Saved record for recipient c at the last turn boundary (SaveSlotScreen.loadGame, channel 4). */
    byte[] record(int c, byte[] conv) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        try {
            writeString(d, "1.2.0");
            writeString(d, new SimpleDateFormat("dd.MM.yyyy HH:mm").format(new Date(saved)));
            writeString(d, names[0]);
            writeString(d, names[1]);
            int t = opened ? turn : 0;
            if (!opened) {              // white rolls the opening, black waits
                d.writeByte(c == 0 ? 7 : 12);
                d.writeByte(c == 0 ? 1 : 0);
            } else {                    // the mover rolls, the other waits for the move
                d.writeByte(t == c ? 10 : 3);
                d.writeByte(t == c ? 1 : 0);
            }
            d.writeByte(t | c << 1 | (cubeOwner == 1 ? 8 : 0));
            d.writeByte(cubeExp);
            int crc = crc16(board);
            d.writeByte(4);
            d.write(new byte[] {13, 0, (byte) crc, (byte) (crc >> 8)});
            d.write(board);
            d.write(dice);
            d.write(new byte[] {1, 1});
            d.writeLong(id);
            d.writeByte(0);
            d.writeInt(conv.length);
            d.write(conv);
        } catch (IOException e) {
        }
        return b.toByteArray();
    }

    private static void writeString(DataOutputStream d, String s) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        new DataOutputStream(b).writeUTF(s);
        d.writeInt(b.size());
        d.write(b.toByteArray());
    }

    /** Utils.crc16, signed-byte variant. */
    static int crc16(byte[] bytes) {
        int crc = 0xFFFF;
        for (int j = 0; j < bytes.length; j++) {
            crc ^= bytes[j];
            for (int i = 0; i < 8; i++) {
                crc = (crc & 1) == 1 ? crc >>> 1 ^ 0xA001 : crc >>> 1;
            }
        }
        return crc & 0xFFFF;
    }

    /** Result bytes of 832: sub, 2, (1, WINNER, k, ints), (2, LOSER, k, ints). */
    static byte[] result(int sub, String winner, int[] ws, String loser, int[] ls) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        try {
            d.writeByte(sub);
            d.writeByte(2);
            for (int k = 1; k <= 2; k++) {
                int[] v = k == 1 ? ws : ls;
                d.writeByte(k);
                d.writeUTF(k == 1 ? winner : loser);
                d.writeByte(v.length);
                for (int i = 0; i < v.length; i++) {
                    d.writeInt(v[i]);
                }
            }
        } catch (IOException e) {
        }
        return b.toByteArray();
    }

    /** Reads create/join conventions: {jag, time, stake, buyIn}. */
    static long[] parseConv(byte[] data) {
        long[] r = new long[4];
        try {
            DataInputStream d = new DataInputStream(new ByteArrayInputStream(data));
            d.readByte();
            for (int i = d.readByte(); i > 0; i--) {
                switch (d.readByte()) {
                case 1: r[0] = d.readByte(); break;
                case 2: r[1] = d.readLong(); break;
                case 3: r[2] = d.readInt(); break;
                case 4: d.readLong(); break;
                case 5:
                    for (int p = d.readByte(); p > 0; p--) {
                        d.readInt();
                        for (int k = d.readByte(); k > 0; k--) {
                            switch (d.readByte()) {
                            case 20: d.readUTF(); break;
                            case 21: r[3] = d.readInt(); break;
                            case 22: d.readInt(); break;
                            default: return r;
                            }
                        }
                    }
                    break;
                default: return r;
                }
            }
        } catch (IOException e) {
        }
        return r;
    }
}
