// A stand-in for the game's server, which cannot be had: speaks the client's chunk protocol
// (tagged, typed chunks, as ChunkReader reads them) over TCP on this machine, so the online flows
// can be run and tested.
// Players, sessions, waiting/invited/running/adjourned games live in memory; every message in and
// out is logged on stdout. JM balances are 0 unless a test calls setBalance.
// Run: java -cp target/classes standin.GameServer <port> [<newer client version> [critical]]
package standin;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class GameServer {
    private final int port;
    private final String update;       // newer client version, or null
    private final boolean critical;
    private ServerSocket serverSocket;
    private ScheduledExecutorService timer;
    private final Map<String, Player> players = new HashMap<>();
    private final Map<String, Long> balances = new HashMap<>();
    private final Map<Integer, Game> games = new LinkedHashMap<>();
    private final List<Conn> conns = new ArrayList<>();
    private final Random random = new Random();
    private int nextGame = 100, nextConn = 1;

    private static final class Player {
        final String name, pwd;
        Conn conn;
        Game game;                     // the game this player is in
        int games, wins, gammons, losses, gammonLosses, rating = 1500;

        Player(String name, String pwd) {
            this.name = name;
            this.pwd = pwd;
        }
    }

    private final class Conn implements Runnable {
        final Socket socket;
        final int id = nextConn++;
        OutputStream out;
        Player player;

        Conn(Socket s) throws IOException {
            socket = s;
            out = new BufferedOutputStream(s.getOutputStream());
        }

        String who() {
            return player != null ? player.name : "#" + id;
        }

        public void run() {
            try {
                DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
                StringBuilder line = new StringBuilder();
                for (;;) {
                    Object[] ch = readChunk(in);
                    line.append(format(ch));
                    if ((Integer) ch[0] != 4 || !(ch[1] instanceof Integer)) {
                        continue;      // header chunk ([2:"0.3"], [3:sid]) before the message
                    }
                    int id = (Integer) ch[1];
                    Map<Integer, Object> p = new HashMap<>();
                    List<String> names = new ArrayList<>();
                    for (int i = 0, n = schema(id); i < n; i++) {
                        Object[] x = readChunk(in);
                        int tag = (Integer) x[0];
                        line.append(format(x));
                        p.put(tag, x[1]);
                        if (id == 42 && tag == 43) {
                            n += (Integer) x[1];
                        } else if (id == 42 && tag == 8) {
                            names.add((String) x[1]);
                        } else if (id == 804 && tag == 805 && Integer.valueOf(1).equals(x[1])) {
                            n++;
                        } else if (id == 806 && tag == 807) {
                            n += Integer.valueOf(827).equals(x[1]) ? 2 : 1;
                        }
                    }
                    synchronized (GameServer.this) {
                        log("IN  " + who() + " " + line);
                        line.setLength(0);
                        try {
                            handle(this, id, p, names);
                        } catch (RuntimeException e) {
                            log("ERR " + who() + " " + id + ": " + e);
                        }
                    }
                }
            } catch (IOException | RuntimeException e) {
                synchronized (GameServer.this) {
                    log("--- " + who() + " closed: " + e);
                    dropped(this);
                }
            }
            close();
        }

        void close() {
            try {
                socket.close();
            } catch (IOException e) {
            }
        }
    }

    public GameServer(int port) {
        this(port, null, false);
    }

    public GameServer(int port, String newerVersion, boolean critical) {
        this.port = port;
        this.update = newerVersion;
        this.critical = critical;
    }

    public static void main(String[] args) throws IOException {
        new GameServer(Integer.parseInt(args[0]), args.length > 1 ? args[1] : null,
                args.length > 2 && args[2].equals("critical")).start();
    }

    public synchronized void start() throws IOException {
        serverSocket = new ServerSocket(port);
        timer = Executors.newSingleThreadScheduledExecutor();
        timer.scheduleAtFixedRate(this::keepAlive, 30, 30, TimeUnit.SECONDS);
        timer.scheduleAtFixedRate(this::checkClocks, 1, 1, TimeUnit.SECONDS);
        log("stand-in server on port " + getPort() + (update != null ? ", update " + update + (critical ? " (critical)" : "") : ""));
        new Thread(() -> {
            try {
                for (;;) {
                    Socket s = serverSocket.accept();
                    s.setTcpNoDelay(true);
                    synchronized (this) {
                        Conn c = new Conn(s);
                        conns.add(c);
                        log("--- " + c.who() + " connected from " + s.getRemoteSocketAddress());
                        Thread t = new Thread(c, "standin-" + c.id);
                        t.setDaemon(true);
                        t.start();
                    }
                }
            } catch (IOException e) {
                log("--- server stopped");
            }
        }, "standin-accept").start();
    }

    public synchronized void stop() {
        try {
            serverSocket.close();
        } catch (IOException e) {
        }
        timer.shutdownNow();
        for (Conn c : new ArrayList<>(conns)) {
            c.close();
        }
    }

    public synchronized int getPort() {
        return serverSocket.getLocalPort();
    }

    /** The only way a player gets JM: a test's own call. */
    public synchronized void setBalance(String nick, long jm) {
        balances.put(nick.toUpperCase(), jm);
    }

    private static void log(String s) {
        System.out.println(new java.text.SimpleDateFormat("HH:mm:ss.SSS").format(new java.util.Date()) + " " + s);
    }

    // ---- chunks ----

    private static int schema(int id) {
        switch (id) {
        case 6: case 7: case 44: return 5;
        case 20: case 300: case 806: case 828: return 3;
        case 804: return 4;
        case 821: case 836: case 837: case 838: return 2;
        case 8: case 15: case 16: case 18: case 40: case 42: case 45: case 369: case 811: case 814: case 900: return 1;
        default: return 0;
        }
    }

    private static Object[] readChunk(DataInputStream in) throws IOException {
        int tag = in.readUnsignedByte() | in.readUnsignedByte() << 8;
        int type = in.readUnsignedByte();
        int len = Integer.reverseBytes(in.readInt());
        if (len < 0 || len > 512 * 1024) {
            throw new IOException("bad chunk length " + len);
        }
        byte[] d = new byte[len];
        in.readFully(d);
        java.nio.ByteBuffer b = java.nio.ByteBuffer.wrap(d).order(ByteOrder.LITTLE_ENDIAN);
        Object v;
        switch (type) {
        case 1: v = d[0] == 1; break;
        case 2: v = d[0]; break;
        case 3: v = b.getShort(); break;
        case 4: v = b.getInt(); break;
        case 5: v = b.getLong(); break;
        case 6: v = new DataInputStream(new java.io.ByteArrayInputStream(d)).readUTF(); break;
        case 7: v = d; break;
        default: throw new IOException("bad chunk type " + type);
        }
        return new Object[] {tag, v};
    }

    private static void writeChunk(ByteArrayOutputStream o, int tag, Object v) throws IOException {
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
        int type;
        byte[] d;
        if (v instanceof Boolean) {
            type = 1;
            d = new byte[] {(byte) ((Boolean) v ? 1 : 0)};
        } else if (v instanceof Integer) {
            type = 4;
            d = java.util.Arrays.copyOf(b.putInt((Integer) v).array(), 4);
        } else if (v instanceof Long) {
            type = 5;
            d = b.putLong((Long) v).array();
        } else if (v instanceof String) {
            type = 6;
            ByteArrayOutputStream s = new ByteArrayOutputStream();
            new DataOutputStream(s).writeUTF((String) v);
            d = s.toByteArray();
        } else {
            type = 7;
            d = (byte[]) v;
        }
        o.write(tag);
        o.write(tag >> 8);
        o.write(type);
        o.write(java.nio.ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(d.length).array());
        o.write(d);
    }

    private static String format(Object v) {
        if (v instanceof Object[]) {
            Object[] ch = (Object[]) v;
            return "[" + ch[0] + ":" + format(ch[1]) + "]";
        }
        if (v instanceof String) {
            return "\"" + ((String) v).replace("\n", "\\n") + "\"";
        }
        if (v instanceof byte[]) {
            StringBuilder s = new StringBuilder("{");
            for (byte x : (byte[]) v) {
                s.append(s.length() > 1 ? "," : "").append(x);
            }
            return s.append("}").toString();
        }
        return String.valueOf(v);
    }

    /** Sends [4:id] and the parameters, each as a chunk with tag 0 (the client reads them by position). */
    private void send(Conn c, int id, Object... params) {
        if (c == null) {
            return;
        }
        StringBuilder line = new StringBuilder("OUT " + c.who() + " " + id);
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        try {
            writeChunk(o, 4, id);
            for (Object v : params) {
                writeChunk(o, 0, v);
                line.append(" ").append(format(v));
            }
            log(line.toString());
            c.out.write(o.toByteArray());
            c.out.flush();
        } catch (IOException e) {
            c.close();
        }
    }

    /** Replies to a pending-action request after 0.4 s: the client shows its progress screen only
     *  after sending, so a faster reply would be covered by it. */
    private void later(Runnable r) {
        timer.schedule(() -> {
            synchronized (this) {
                r.run();
            }
        }, 400, TimeUnit.MILLISECONDS);
    }

    private synchronized void keepAlive() {
        for (Conn c : conns) {
            send(c, 13);
        }
    }

    private synchronized void checkClocks() {
        long now = System.currentTimeMillis();
        for (Game g : new ArrayList<>(games.values())) {
            if (g.status == Game.RUNNING && g.opened && g.left(g.clockOwner, now) <= 0) {
                over(g, 1 - g.clockOwner, 833, 1);
            }
        }
    }

    // ---- messages ----

    private static String up(Object s) {
        return s == null ? "" : ((String) s).toUpperCase();
    }

    private long balance(String name) {
        Long b = balances.get(name);
        return b == null ? 0 : b;
    }

    private Conn conn(Game g, int c) {
        Player p = g.names[c] == null ? null : players.get(g.names[c]);
        return p != null && p.game == g ? p.conn : null;
    }

    private void handle(Conn c, int id, Map<Integer, Object> p, List<String> names) {
        switch (id) {
        case 6:
        case 7:
            login(c, id, p);
            return;
        case 8:
            send(c, 9, p.get(10));
            return;
        case 45:
            later(() -> send(c, 46, !players.containsKey(up(p.get(8)))));
            return;
        }
        Player me = c.player;
        if (me == null) {
            return;
        }
        Game g = me.game;
        int col = g == null ? 0 : g.color(me.name);
        switch (id) {
        case 42: {
            List<Object> r = new ArrayList<>();
            r.add(0);
            for (String n : names) {
                Player q = players.get(up(n));
                if (q != null && q.conn != null) {
                    r.add(q.name);
                }
            }
            r.set(0, r.size() - 1);
            send(c, 42, r.toArray());
            break;
        }
        case 300: {
            String to = up(p.get(302));
            Player q = players.get(to);
            if (to.equals("BUGREPORT")) {
                log("BUGREPORT from " + me.name + ": " + p.get(304));
            } else if (q == null || q.conn == null) {
                send(c, 305, to, q == null ? "unknown user " + to : to + " is offline");
            } else {
                send(q.conn, 300, me.name, p.get(303), p.get(304));
            }
            break;
        }
        case 20: {
            int jag = ((byte[]) p.get(802))[3];
            later(() -> send(c, 20, list(me, jag, false)));
            break;
        }
        case 828: {
            int jag = ((byte[]) p.get(802))[3];
            later(() -> send(c, 829, list(me, jag, true)));
            break;
        }
        case 838:
            later(() -> send(c, 839, savedList(me)));
            break;
        case 821:
            later(() -> send(c, 821, stats(me)));
            break;
        case 825:
            later(() -> send(c, 826, balance(me.name)));
            break;
        case 804:
            create(me, p);
            break;
        case 836:
            joinRequest(c, me, p);
            break;
        case 837:
            if (g != null && g.status == Game.WAITING) {
                Player j = players.get(up(p.get(8)));
                int choice = (Integer) p.get(818);
                if (j != null && j.conn != null) {
                    send(j.conn, 837, me.name, choice);
                    if (choice == 824) {
                        g.accepted = j.name;
                    }
                }
            }
            break;
        case 806:
            join(c, me, p);
            break;
        case 811:
            if (g != null && g.names[1] != null) {
                play(g, col, (byte[]) p.get(802));
            }
            break;
        case 815:
            leave(me);
            break;
        case 900:
            if (g != null && g.status == Game.RUNNING) {
                g.add[col] = (Integer) p.get(819);
                send(conn(g, 1 - col), 901, g.add[col], 0);
            }
            break;
        }
    }

    private void login(Conn c, int id, Map<Integer, Object> p) {
        String nick = up(p.get(8)), pwd = (String) p.get(9);
        Player pl = players.get(nick);
        if (id == 7 && pl != null) {
            send(c, 401, 412, "User " + nick + " exists");
            return;
        }
        if (id == 7) {
            pl = new Player(nick, pwd);
            players.put(nick, pl);
        } else if (pl == null || !pl.pwd.equals(pwd)) {
            send(c, 401, 413, "Wrong nick or password");
            return;
        }
        if (pl.conn != null && pl.conn != c) {
            pl.conn.close();
        }
        pl.conn = c;
        c.player = pl;
        if (pl.game != null && pl.game.status == Game.RUNNING) {
            detach(pl);                        // a new session: back in the game only by 806/840
        } else {
            leave(pl);
        }
        long sid = random.nextLong() | 1;
        if (update != null && older((String) p.get(35), update)) {
            send(c, 14, sid, critical ? 39 : 38, "http://localhost/LongNardy-" + update + ".jad");
        } else {
            send(c, 14, sid, 37);
        }
        send(c, 40);
    }

    private static boolean older(String v, String than) {
        String[] a = (v == null ? "0" : v).split("\\."), b = than.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? num(a[i]) : 0, y = i < b.length ? num(b[i]) : 0;
            if (x != y) {
                return x < y;
            }
        }
        return false;
    }

    private static int num(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private void dropped(Conn c) {
        conns.remove(c);
        Player me = c.player;
        if (me == null || me.conn != c) {
            return;
        }
        me.conn = null;
        for (Game g : games.values()) {
            if (me.name.equals(g.names[0]) || me.name.equals(g.names[1])) {
                g.ready[g.color(me.name)] = false;   // a pending resume request ends with the link
            }
        }
        if (me.game != null && me.game.status == Game.RUNNING) {
            detach(me);
        } else {
            leave(me);
        }
    }

    /** Leaves a running game that waits for a reconnect (806/840); adjourns it if nobody stays. */
    private void detach(Player me) {
        Game g = me.game;
        Conn other = conn(g, 1 - g.color(me.name));
        if (other == null) {
            leave(me);
        } else {
            me.game = null;
            send(other, 15, me.name);
        }
    }

    /** 815 (or a drop): adjourns a running game, ends a waiting one, refuses a rematch. */
    private void leave(Player me) {
        Game g = me.game;
        if (g == null) {
            return;
        }
        int col = g.color(me.name);
        Conn other = g.names[1] == null ? null : conn(g, 1 - col);
        me.game = null;
        if (g.status == Game.RUNNING && g.opened) {
            g.charge(System.currentTimeMillis());
            g.status = Game.ADJOURNED;
            g.saved = System.currentTimeMillis();
            if (players.get(g.names[1 - col]).game == g) {
                players.get(g.names[1 - col]).game = null;
            }
        } else if (other == null || g.status != Game.OVER) {
            games.remove(g.id);
            if (g.names[1] != null && players.get(g.names[1 - col]).game == g) {
                players.get(g.names[1 - col]).game = null;
            }
        }
        send(other, 815, me.name);
    }

    private byte[] list(Player me, int jag, boolean invited) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        try {
            List<Game> l = new ArrayList<>();
            for (Game g : games.values()) {
                Player k = players.get(g.names[0]);
                if (g.status == Game.WAITING && g.jag == jag && k.conn != null && k != me && l.size() < 10
                        && (invited ? me.name.equals(g.invited) : g.invited == null)) {
                    l.add(g);
                }
            }
            d.writeByte(invited ? 0 : 26);
            d.writeInt(l.size());
            for (Game g : l) {
                d.writeInt(g.id);
                d.writeUTF(g.desc(g.names[0], players.get(g.names[0]).rating));
                if (invited) {
                    d.writeLong(g.saved);
                }
            }
        } catch (IOException e) {
        }
        return b.toByteArray();
    }

    private byte[] savedList(Player me) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        try {
            List<Game> l = new ArrayList<>();
            for (Game g : games.values()) {
                if ((g.status == Game.ADJOURNED || g.status == Game.RUNNING && me.game != g)
                        && (me.name.equals(g.names[0]) || me.name.equals(g.names[1]))) {
                    l.add(g);
                }
            }
            d.writeInt(l.size());
            for (Game g : l) {
                d.writeLong(g.id);
                d.writeUTF(g.names[1 - g.color(me.name)] + " #" + g.id);
                d.writeLong(g.saved);
            }
        } catch (IOException e) {
        }
        return b.toByteArray();
    }

    private byte[] stats(Player p) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        try {
            int[] c = {p.games, p.wins, p.gammons, 0, p.losses, p.gammonLosses, 0, p.rating};
            for (int v : c) {
                d.writeInt(v);
            }
            d.writeLong(balance(p.name));
        } catch (IOException e) {
        }
        return b.toByteArray();
    }

    private void create(Player me, Map<Integer, Object> p) {
        leave(me);
        long[] cv = Game.parseConv((byte[]) p.get(802));
        Game g = new Game(nextGame++, me.name);
        g.jag = (int) cv[0];
        g.time = cv[1] > 0 ? cv[1] : g.time;
        g.stake = (int) cv[2];
        g.buyIn[0] = (int) cv[3];
        g.reset();
        g.saved = System.currentTimeMillis();
        if (Integer.valueOf(1).equals(p.get(805))) {
            g.invited = up(p.get(803));
        }
        games.put(g.id, g);
        me.game = g;
    }

    private void joinRequest(Conn c, Player me, Map<Integer, Object> p) {
        Game g = games.get(p.get(817));
        Player k = g == null ? null : players.get(g.names[0]);
        if (g == null || g.status != Game.WAITING || k.conn == null || k == me
                || g.accepted != null && players.get(g.accepted).conn != null) {
            send(c, 837, k == null ? "-" : k.name, 823);
            return;
        }
        byte[] in = (byte[]) p.get(802);
        byte[] offer = g.jag == 2 && in.length >= 6 ? in
                : g.jag == 1 ? new byte[] {1, 22, (byte) (me.rating >> 24), (byte) (me.rating >> 16), (byte) (me.rating >> 8), (byte) me.rating}
                : new byte[] {0};
        send(k.conn, 836, me.name, offer);
    }

    private int[] ratings(Game g) {
        return new int[] {players.get(g.names[0]).rating, players.get(g.names[1]).rating};
    }

    private void clocks(Game g, Conn c) {
        long now = System.currentTimeMillis();
        send(c, 830, 2, g.names[0], g.left(0, now), g.names[1], g.left(1, now));
    }

    private void join(Conn c, Player me, Map<Integer, Object> p) {
        if (Integer.valueOf(840).equals(p.get(807))) {
            Object set = p.get(817);
            Game g = set instanceof Long ? games.get((int) (long) (Long) set) : null;
            if (g == null || g.names[1] == null || !me.name.equals(g.names[0]) && !me.name.equals(g.names[1])
                    || g.status == Game.WAITING || g.status == Game.OVER) {
                send(c, 401, 422, "No such game");
                return;
            }
            int col = g.color(me.name);
            Player op = players.get(g.names[1 - col]);
            if (g.status == Game.RUNNING) {    // reconnect: recover the running game
                if (me.game != g) {
                    leave(me);
                }
                me.game = g;
                g.saved = System.currentTimeMillis();
                start(g, col, g.record(col, g.conventions(ratings(g))));
                send(conn(g, 1 - col), 16, me.name);
            } else if (op.conn == null) {
                send(c, 401, 419, op.name + " is offline");
            } else if (!g.ready[1 - col]) {
                g.ready[col] = true;           // a resume waits until the opponent asks too
            } else {                           // both asked: resume for both
                leave(me);
                leave(op);
                g.status = Game.RUNNING;
                g.ready[0] = g.ready[1] = false;
                g.tickStart = System.currentTimeMillis();
                byte[] conv = g.conventions(ratings(g));
                for (int k = 0; k < 2; k++) {
                    players.get(g.names[k]).game = g;
                    start(g, k, g.record(k, conv));
                }
            }
            return;
        }
        Game g = games.get(p.get(817));
        Player k = g == null ? null : players.get(g.names[0]);
        if (g == null || g.status != Game.WAITING || k.conn == null || k == me
                || g.accepted != null && !g.accepted.equals(me.name) && g.invited == null
                || g.invited != null && !g.invited.equals(me.name)) {
            send(c, 401, 421, "Game not available");
            return;
        }
        leave(me);
        long[] cv = Game.parseConv((byte[]) p.get(802));
        g.names[1] = me.name;
        g.buyIn[1] = (int) cv[3];
        g.status = Game.RUNNING;
        g.reset();
        me.game = g;
        byte[] conv = g.conventions(ratings(g));
        send(c, 20, new byte[] {10});
        send(c, 16, k.name);          // before 831, so that opponentNick is set when the conventions are parsed
        if (g.jag == 2) {
            send(c, 818, k.name);
        }
        send(c, 831, conv);
        clocks(g, c);
        send(k.conn, 818, me.name);
        send(k.conn, 831, conv);
        clocks(g, k.conn);
        send(k.conn, 16, me.name);    // makes the creator ask for the opening roll
    }

    /** Start of a saved/recovered game for colour c: {20, record}, 16, 830, 831. */
    private void start(Game g, int c, byte[] record) {
        Conn k = conn(g, c);
        byte[] env = new byte[record.length + 1];
        env[0] = 20;
        System.arraycopy(record, 0, env, 1, record.length);
        send(k, 20, env);
        send(k, 16, g.names[1 - c]);
        clocks(g, k);
        send(k, 831, g.conventions(ratings(g)));
    }

    private void both(Game g, int id, Object... params) {
        send(conn(g, 0), id, params);
        send(conn(g, 1), id, params);
    }

    private byte[] roll(int type, boolean distinct) {
        byte[] d = {(byte) type, (byte) (1 + random.nextInt(6)), (byte) (1 + random.nextInt(6))};
        while (distinct && d[1] == d[2]) {
            d[2] = (byte) (1 + random.nextInt(6));
        }
        return d;
    }

    private void play(Game g, int col, byte[] b) {
        long now = System.currentTimeMillis();
        Conn other = conn(g, 1 - col);
        if (b.length == 0 || g.status != (b[0] == 36 ? Game.OVER : Game.RUNNING)) {
            return;
        }
        switch (b[0]) {
        case 27:
            if (!g.opened) {
                byte[] d = roll(27, true);
                g.dice[0] = d[1];
                g.dice[1] = d[2];
                g.turn = d[1] > d[2] ? 0 : 1;
                g.opened = true;
                g.clockOwner = g.turn;
                g.tickStart = now;
                both(g, 811, d);
            }
            break;
        case 28: {
            byte[] d = roll(28, false);
            g.dice[0] = d[1];
            g.dice[1] = d[2];
            g.turn = col;
            g.switchClock(col, now);
            both(g, 811, d);
            break;
        }
        case 13:
            g.apply(b, col);
            g.turn = 1 - col;
            g.switchClock(1 - col, now);
            send(other, 811, b);
            if (g.off(col) == 15) {
                over(g, col, 834, g.off(1 - col) == 0 ? 2 : 1);
            } else {
                clocks(g, conn(g, 0));
                clocks(g, conn(g, 1));
            }
            break;
        case 31:
            g.cubeExp++;
            g.cubeOwner = col;
            // fall through
        case 29:
            g.switchClock(1 - col, now);
            send(other, 811, b);
            break;
        case 32:
        case 34:
            send(other, 811, b);
            break;
        case 35:                       // give-up accepted: the asker loses
            send(other, 811, b);
            over(g, col, 835, 1);
            break;
        case 30:                       // double declined = resign
            over(g, 1 - col, 835, 1);
            break;
        case 33:                       // gives up a gammon
            over(g, 1 - col, 835, 2);
            break;
        case 36:
            g.rematch[col] = true;
            if (g.rematch[1 - col]) {
                for (int c = 0; c < 2; c++) {
                    g.buyIn[c] += g.add[c];
                    g.add[c] = 0;
                }
                g.reset();
                g.status = Game.RUNNING;
                both(g, 811, new byte[] {36});
                clocks(g, conn(g, 0));
                clocks(g, conn(g, 1));
            }
            break;
        }
    }

    /** Game over: stats, rating/JM, and 832 to both. */
    private void over(Game g, int winner, int type, int sub) {
        g.charge(System.currentTimeMillis());
        g.status = Game.OVER;
        Player w = players.get(g.names[winner]), l = players.get(g.names[1 - winner]);
        int points = g.cube() * (sub == 2 ? 2 : 1);
        w.games++;
        l.games++;
        w.wins++;
        l.losses++;
        if (sub == 2) {
            w.gammons++;
            l.gammonLosses++;
        }
        int[] ws = {}, ls = {};
        if (g.jag == 1) {
            int d = 10 * points;
            w.rating += d;
            l.rating -= d;
            ws = new int[] {w.rating, d};
            ls = new int[] {l.rating, -d};
        } else if (g.jag == 2) {
            long lost = Math.min(Math.min((long) g.stake * points, Math.min(g.buyIn[0], g.buyIn[1])), balance(l.name));
            long rake = lost / 10;       // 10 % of the pot goes to the house
            balances.put(l.name, balance(l.name) - lost);
            balances.put(w.name, balance(w.name) + lost - rake);
            ws = new int[] {(int) (lost - rake), (int) rake};
            ls = new int[] {(int) lost};
        }
        both(g, 832, type, Game.result(sub, w.name, ws, l.name, ls));
    }
}
