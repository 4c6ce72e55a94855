/*
 * Stand-in for the game server (not the real server): one table of the four-player partnership card
 * game (points in 5, 10 and K; teams are seats 0+2 and 1+3), for running the client against. The
 * first client takes seat 0 and the stand-in plays seats 1..3 (and any seat on trustee, dropped off
 * or left; a seat on trustee stays on it across hands, readied by the stand-in, until its player
 * lets go); later clients watch seat 0. It deals, keeps every hand, relays plays and settles each
 * hand from the cards it dealt.
 *
 * Run: java TableServer <port> [botDelayMs]      (listens on 127.0.0.1; default delay 400 ms)
 *
 * Console commands (standard input, one per line; each prints one line):
 *   ask S          send 110600 EXIT REQUEST for stand-in seat S (code 1)
 *   reply S A      send 110601 EXIT REPLY with uid S, code 1, answer A
 *   timeout S      send 110606 TIMEOUT for seat S
 *   bid N          bidLevel of the next deals (0, 250 or 500)
 *   refuse on|off  answer EXIT with flag 1 with EXIT RESULT 0 (on) or 1 (off)
 *   notice TEXT    send NOTICE TEXT to every client
 *   status         print the seats
 */
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.*;

public final class TableServer {
  static final int JOIN = 1, JOIN_OK = 2, KEEPALIVE = 3, CHAT = 4, NOTICE = 5, EXIT = 529,
      TRUSTEE_REQUEST = 539, DROPPED = 553, BACK = 554, DEAL = 110593, PLAY = 110595,
      HAND_END = 110598, MATCH = 110599, EXIT_REQUEST = 110600, EXIT_REPLY = 110601,
      HOST_MODE = 110602, BET = 110605, TIMEOUT = 110606, SCORES = 110608, READY = -2147373055,
      HISTORY_END = -2147373045, TRUSTEE_STATE = -2147483109, EXIT_RESULT = -2147483110,
      STATUS_LIST = -2147483093;
  static final String[] BOT_NAMES = {"", "电脑甲", "电脑乙", "电脑丙"};
  static final int[] BOT_WEALTH = {1000, 8000, 6000, 7000};

  /** One connection; at the table once it has joined, as the holder or a watcher of seat. */
  static final class Client {
    final Socket socket;
    final DataOutputStream out;
    String name = "";
    int seat = -1;       // seat held, or watched
    boolean watcher;

    Client(Socket socket) throws IOException {
      this.socket = socket;
      this.out = new DataOutputStream(socket.getOutputStream());
    }
  }

  /** One seat: who holds it, its flags and its cards. */
  static final class Seat {
    String name;
    int wealth;
    Client owner;      // null: the stand-in plays it
    boolean ready, trustee;
    int away;          // 0, 4 dropped off (name may rejoin), 64 left with trustee
    int tabPic;
    final List<Integer> hand = new ArrayList<Integer>();
    final byte[] dealt = new byte[13];
  }

  private final int delay;
  private final Timer timer = new Timer("stand-in", true);
  private final Seat[] seats = new Seat[4];
  private final List<Client> clients = new ArrayList<Client>();   // clients at the table
  // Hand state.
  private boolean running;
  private int turn, handFirst, trickPoints;
  private int lastPlayer = -1;   // -1: free lead
  private int[] lastCards;
  private int moves;             // bumped on every action, so stale bot tasks do nothing
  private final int[] teamPoints = new int[2];
  private final List<Integer> finished = new ArrayList<Integer>();
  private final List<byte[]> history = new ArrayList<byte[]>();
  // Match state.
  private int firstActor = -1;   // -1: the holder of the spade 3 (card 39)
  private int bidLevel, nextBid, round, extraCount;
  private boolean refuse;
  private final int[] totals = new int[2];
  private final int[] levels = new int[4];
  private final int[] flags = new int[4];

  TableServer(int delay) {
    this.delay = delay;
    for (int s = 0; s < 4; s++) {
      this.seats[s] = new Seat();
      this.seats[s].name = BOT_NAMES[s];
      this.seats[s].wealth = BOT_WEALTH[s];
    }
  }

  public static void main(String[] args) throws IOException {
    if (args.length < 1) {
      System.out.println("usage: java TableServer <port> [botDelayMs]");
      return;
    }
    int port = Integer.parseInt(args[0]);
    final TableServer server = new TableServer(args.length > 1 ? Integer.parseInt(args[1]) : 400);
    Thread console = new Thread(() -> server.readConsole(), "console");
    console.setDaemon(true);
    console.start();
    server.serve(port);
  }

  final void serve(int port) throws IOException {
    ServerSocket listener = new ServerSocket(port, 8, InetAddress.getByName("127.0.0.1"));
    log("listening on 127.0.0.1:" + port + ", bot delay " + this.delay + " ms");
    while (true) {
      final Client c = new Client(listener.accept());
      new Thread(() -> this.read(c), "client").start();
    }
  }

  // ---- connection ----

  /** Reads one client's packets until its socket closes. */
  final void read(Client c) {
    try {
      DataInputStream in = new DataInputStream(c.socket.getInputStream());
      while (true) {
        int id = in.readInt(), len = in.readInt();
        if (len < 0 || len > 65536) {
          log("bad length " + len + " from " + c.name);
          break;
        }
        byte[] p = new byte[8 + len];
        putInt(p, 0, id);
        putInt(p, 4, len);
        in.readFully(p, 8, len);
        this.handle(c, id, p);
      }
    } catch (IOException e) {
      // closed
    }
    close(c);
    this.closed(c);
  }

  final void send(Client c, byte[] p) {
    try {
      c.out.write(p);
      c.out.flush();
    } catch (IOException e) {
      close(c);   // its reader thread then leaves the table
    }
  }

  static void close(Client c) {
    try {
      c.socket.close();
    } catch (IOException e) {
      // already closed
    }
  }

  final void sendAll(byte[] p) {
    for (Client c : this.clients) {
      this.send(c, p);
    }
  }

  final void sendOthers(Client not, byte[] p) {
    for (Client c : this.clients) {
      if (c != not) {
        this.send(c, p);
      }
    }
  }

  // ---- packets in ----

  final synchronized void handle(Client c, int id, byte[] p) {
    switch (id) {
      case JOIN: this.join(c, getName(p, 8)); break;
      case KEEPALIVE: log("keep-alive from " + c.name); break;
      case READY: this.ready(c); break;
      case HOST_MODE: this.hostMode(c, getInt(p, 12)); break;
      case PLAY: this.clientPlay(c, p); break;
      case EXIT: this.exit(c, getInt(p, 12), getInt(p, 16)); break;
      case TRUSTEE_REQUEST: this.trustee(c, getInt(p, 8)); break;
      case CHAT:
        log("chat " + getName(p, 8) + ": " + new String(p, 28, Math.max(0, p.length - 28), StandardCharsets.UTF_8));
        this.sendAll(p);
        break;
      case EXIT_REPLY:
        log("EXIT REPLY from " + c.name + ": seat " + getInt(p, 8) + " code " + getInt(p, 12) + " answer " + getInt(p, 16));
        break;
      default:
        log("unknown packet " + id + " (" + p.length + " bytes) from " + c.name);
    }
  }

  /** JOIN: rejoin of a dropped seat, watcher of seat 0, or seat 0. */
  final void join(Client c, String name) {
    if (c.seat >= 0) {
      return;
    }
    c.name = name.length() == 0 ? "玩家" : name;
    for (int s = 0; s < 4; s++) {
      Seat st = this.seats[s];
      if (st.owner == null && st.away == 4 && st.name.equals(c.name)) {
        st.owner = c;
        st.away = 0;
        c.seat = s;
        this.clients.add(c);
        this.send(c, this.joinOk(s, s));
        this.sendHand(c, s, true);
        this.send(c, packet(HISTORY_END, 8));
        this.sendOthers(c, namePacket(BACK, c.name));
        log(c.name + " is back at seat " + s);
        return;
      }
    }
    Seat s0 = this.seats[0];
    c.seat = 0;
    this.clients.add(c);
    if (s0.owner != null || s0.away != 0) {
      c.watcher = true;
      this.send(c, this.joinOk(4, 0));
      this.send(c, this.statusList());
      if (this.running) {
        this.sendHand(c, 0, s0.tabPic != 0);
      } else {
        this.sendReadies(c);
      }
      this.send(c, packet(HISTORY_END, 8));
      log(c.name + " watches seat 0 (" + this.watchers() + " watching)");
      return;
    }
    s0.owner = c;
    s0.name = c.name;
    byte[] ok = this.joinOk(0, 0);
    putInt(ok, 12, 0);   // no hand runs, so no history follows: the client is not to wait for one
    this.send(c, ok);
    this.send(c, this.statusList());
    this.sendReadies(c);
    log(c.name + " takes seat 0");
  }

  /** READY from a seated client: ready it and the stand-in's seats; deal when all four are. */
  final void ready(Client c) {
    if (c.watcher || c.seat < 0 || this.running || this.seats[c.seat].ready) {
      return;
    }
    this.setReady(c.seat);
    for (int s = 0; s < 4; s++) {
      if (this.seats[s].owner == null && !this.seats[s].ready) {
        this.setReady(s);
      }
    }
    this.startHand();
  }

  final void setReady(int s) {
    this.seats[s].ready = true;
    byte[] p = packet(READY, 64);
    putInt(p, 12, s);
    this.sendAll(p);
    log("seat " + s + " ready");
  }

  /** HOST MODE from a seated client: keep tabPic, relay (with the hand to its watchers). */
  final void hostMode(Client c, int tabPic) {
    if (c.watcher || c.seat < 0) {
      return;
    }
    this.seats[c.seat].tabPic = tabPic;
    log("seat " + c.seat + " tabPic " + tabPic);
    for (Client o : this.clients) {
      if (o != c) {
        this.send(o, this.hostPacket(c.seat, o.watcher && o.seat == c.seat));
      }
    }
  }

  /** PLAY/PASS from a client, taken if it is that seat's turn and the cards are in its hand. */
  final void clientPlay(Client c, byte[] p) {
    int s = c.seat, n = getInt(p, 16);
    boolean ok = this.running && !c.watcher && s >= 0 && getInt(p, 8) == s && this.turn == s
        && n >= 0 && n <= 13 && p.length >= 52 + 4 * n && (n > 0 || this.lastPlayer >= 0);
    int[] cards = new int[ok ? n : 0];
    List<Integer> left = ok ? new ArrayList<Integer>(this.seats[s].hand) : null;
    for (int k = 0; ok && k < n; k++) {
      cards[k] = getInt(p, 52 + 4 * k);
      ok = left.remove(Integer.valueOf(cards[k]));
    }
    if (!ok) {
      log("ignored PLAY from " + c.name + " (seat " + getInt(p, 8) + ", " + n + " cards, turn " + this.turn + ")");
      return;
    }
    this.act(s, cards);
  }

  /** EXIT: flag 1 leaves with trustee (EXIT RESULT first), flag 0 leaves. */
  final void exit(Client c, int code, int flag) {
    if (c.watcher || c.seat < 0) {
      return;
    }
    log("EXIT from " + c.name + ": code " + code + " flag " + flag);
    if (flag == 1) {
      byte[] p = packet(EXIT_RESULT, 32);
      putInt(p, 8, this.refuse ? 0 : 1);
      putName(p, 12, c.name);
      this.sendAll(p);
      if (this.refuse) {
        log("refused the exit of " + c.name);
        return;
      }
    }
    this.leaveSeat(c, false);
  }

  /** TRUSTEE REQUEST: mode 1/2 on, 0 off. */
  final void trustee(Client c, int mode) {
    if (c.watcher || c.seat < 0) {
      return;
    }
    Seat st = this.seats[c.seat];
    if (mode == 0 && st.trustee && this.running && this.turn == c.seat) {
      this.botMove(c.seat, this.moves);   // the turn it holds is played before the seat is let go
    }
    st.trustee = mode != 0;
    byte[] p = packet(TRUSTEE_STATE, 36);
    putInt(p, 8, 1);
    putShort(p, 12, st.trustee ? 1 : 0);
    p[14] = (byte) (st.trustee ? 1 : 0);
    putName(p, 16, st.name);
    this.sendAll(p);
    log("seat " + c.seat + " trustee " + (st.trustee ? "on" : "off") + " (mode " + mode + ")");
    this.schedule();
  }

  /** The socket closed: a watcher goes, a seated client drops off (in a hand) or frees its seat. */
  final synchronized void closed(Client c) {
    if (!this.clients.contains(c)) {
      return;
    }
    if (c.watcher) {
      this.clients.remove(c);
      log("watcher " + c.name + " left");
      this.checkEmpty();
    } else {
      this.leaveSeat(c, true);
    }
  }

  /** A seated client leaves the table; in a hand the stand-in plays on for its seat. */
  final void leaveSeat(Client c, boolean dropped) {
    Seat st = this.seats[c.seat];
    this.clients.remove(c);
    st.owner = null;
    if (this.running) {
      st.away = dropped ? 4 : 64;
      if (dropped) {
        this.sendAll(namePacket(DROPPED, c.name));
      }
      log(c.name + (dropped ? " dropped off" : " left") + "; the stand-in plays seat " + c.seat);
    } else {
      this.freeSeat(c.seat);
      log(c.name + " left seat " + c.seat);
    }
    c.seat = -1;
    this.sendAll(noticePacket("[" + c.name + "] 离开了游戏桌"));
    if (!this.checkEmpty()) {
      this.schedule();
    }
  }

  /** With nobody at the table, drop the hand and start afresh. */
  final boolean checkEmpty() {
    if (!this.clients.isEmpty()) {
      return false;
    }
    this.running = false;
    this.moves++;
    for (int s = 0; s < 4; s++) {
      this.freeSeat(s);
      this.seats[s].hand.clear();
      this.levels[s] = 0;
    }
    this.firstActor = -1;
    this.totals[0] = this.totals[1] = 0;
    this.round = this.extraCount = 0;
    log("table empty: fresh table");
    return true;
  }

  final void freeSeat(int s) {
    Seat st = this.seats[s];
    st.owner = null;
    st.away = 0;
    st.ready = false;
    st.trustee = false;
    st.tabPic = 0;
    st.name = BOT_NAMES[s];
  }

  // ---- the hand ----

  final void startHand() {
    for (int s = 0; s < 4; s++) {
      if (!this.seats[s].ready) {
        return;
      }
    }
    List<Integer> deck = new ArrayList<Integer>();
    for (int i = 0; i < 52; i++) {
      deck.add(i);
    }
    Collections.shuffle(deck);
    for (int s = 0; s < 4; s++) {
      Seat st = this.seats[s];
      st.ready = false;
      st.hand.clear();
      for (int k = 0; k < 13; k++) {
        int card = deck.get(13 * s + k);
        st.hand.add(card);
        st.dealt[k] = (byte) card;
        if (card == 39 && this.firstActor < 0) {
          this.handFirst = s;
        }
      }
    }
    if (this.firstActor >= 0) {
      this.handFirst = this.firstActor;
    }
    this.bidLevel = this.nextBid;
    this.running = true;
    this.turn = this.handFirst;
    this.lastPlayer = -1;
    this.lastCards = null;
    this.trickPoints = 0;
    this.teamPoints[0] = this.teamPoints[1] = 0;
    this.finished.clear();
    this.history.clear();
    this.moves++;
    this.sendAll(ints(BET, 1, this.bidLevel));
    this.sendAll(ints(MATCH, 0));
    for (Client c : this.clients) {
      this.send(c, this.dealPacket(c.seat, !c.watcher || this.seats[c.seat].tabPic != 0));
    }
    for (Client c : this.clients) {
      if (c.watcher && this.seats[c.seat].tabPic != 0) {
        this.send(c, this.hostPacket(c.seat, true));
      }
    }
    log("dealt (bidLevel " + this.bidLevel + "), seat " + this.handFirst + " leads; seat 0: " + cardsText(toArray(this.seats[0].hand)));
    this.schedule();
  }

  /** Seat s plays cards (none = pass); relays it and moves the turn on. */
  final void act(int s, int[] cards) {
    Seat st = this.seats[s];
    this.moves++;
    for (int card : cards) {
      st.hand.remove(Integer.valueOf(card));
    }
    if (cards.length > 0) {
      this.trickPoints += points(cards);
      this.lastPlayer = s;
      this.lastCards = cards;
      if (st.hand.isEmpty()) {
        this.finished.add(s);
      }
      if (this.seats[(s + 2) % 4].hand.isEmpty() && st.hand.isEmpty()) {
        this.endHand(s, cards);
        return;
      }
    }
    int next = (s + 1) % 4, base = 0;
    if (this.lastPlayer < 0) {
      // A trick winner without cards hands the lead on: its partner first.
      next = (s + 2) % 4;
      while (this.seats[next].hand.isEmpty()) {
        next = (next + 1) % 4;
      }
    } else if (cards.length == 0 && next == this.lastPlayer) {
      // Everyone else passed: the trick's points go to its winner with this pass.
      base = this.trickPoints;
      this.teamPoints[next % 2] += base;
      this.trickPoints = 0;
      this.lastPlayer = -1;
      this.lastCards = null;
    }
    this.turn = next;
    byte[] p = playPacket(s, next, cards, base, null, 0);
    this.history.add(p);
    this.sendAll(p);
    log("seat " + s + (cards.length == 0 ? " passes" : " plays " + cardsText(cards)) + (base > 0 ? ", trick " + base + " to seat " + next : "") + "; next " + next);
    if (this.seats[next].hand.isEmpty()) {
      this.act(next, new int[0]);   // a finished seat passes at once
    } else {
      this.schedule();
    }
  }

  /** Seat s's play finished its team: last play, HAND END, MATCH 1, SCORES. */
  final void endHand(int s, int[] cards) {
    int[] ranks = {-1, -1, -1, -1};
    for (int i = 0; i < this.finished.size(); i++) {
      ranks[this.finished.get(i)] = i;
    }
    int r = this.finished.size();
    for (int k = 0; k < 4; k++) {
      if (ranks[k] < 0) {
        ranks[k] = r++;
      }
    }
    int other = (s + 1) % 2;
    int extra = points(toArray(this.seats[other].hand)) + points(toArray(this.seats[other + 2].hand));
    this.sendAll(playPacket(s, (s + 1) % 4, cards, this.trickPoints, ranks, extra));
    log("seat " + s + " plays " + cardsText(cards) + " and ends the hand: ranks " + ranks[0] + ranks[1] + ranks[2] + ranks[3] + ", trick " + this.trickPoints + ", extra " + extra);
    // Team card points of the hand, as GameTable.onPlay and applyLevelBonus count them.
    this.teamPoints[s % 2] += this.trickPoints;
    this.teamPoints[other] -= extra;
    int bonus = 15 * (Math.abs(ranks[0] - ranks[1]) == 2 ? 2 : Math.abs(ranks[0] - ranks[3]) % 2);
    this.teamPoints[ranks[0] % 2] += bonus;
    this.teamPoints[1 - ranks[0] % 2] -= bonus;
    // Cards still held.
    int held = 0;
    for (Seat st : this.seats) {
      held += st.hand.size();
    }
    byte[] p = packet(HAND_END, 96 + 4 * held);
    putInt(p, 8, 4);
    int at = 96;
    for (int k = 0; k < 4; k++) {
      putInt(p, 80 + 4 * k, this.seats[k].hand.size());
      for (int card : this.seats[k].hand) {
        putInt(p, at, card);
        at += 4;
      }
    }
    this.sendAll(p);
    this.sendAll(ints(MATCH, 1));
    this.settle(ranks);
    this.running = false;
    this.moves++;
    this.firstActor = this.finished.get(0);
    for (int k = 0; k < 4; k++) {
      this.seats[k].ready = false;
      if (this.seats[k].away != 0) {
        this.freeSeat(k);
      } else if (this.seats[k].trustee) {
        this.readyLater(this.seats[k].owner);
      }
    }
  }

  /** A seat stays on trustee across hands: the stand-in readies it once the scores had time to show. */
  final void readyLater(final Client c) {
    this.timer.schedule(new TimerTask() {
      public void run() {
        synchronized (TableServer.this) {
          if (c.seat >= 0 && TableServer.this.seats[c.seat].owner == c && TableServer.this.seats[c.seat].trustee) {
            TableServer.this.ready(c);
          }
        }
      }
    }, 10 * this.delay);
  }

  /** Settles the hand as GameTable.onDealRound does and sends SCORES. */
  final void settle(int[] ranks) {
    this.totals[0] += this.teamPoints[0];
    this.totals[1] += this.teamPoints[1];
    this.round++;
    int lead = this.totals[0] - this.totals[1];
    int win = 0;   // match points of the team of seat 0
    if (this.bidLevel == 0) {
      int m = Math.abs(lead) > 100 ? 3 : Math.abs(lead) > 50 ? 2 : lead != 0 ? 1 : 0;
      win = lead < 0 ? -m : m;
    } else if ((this.totals[0] >= this.bidLevel || this.totals[1] >= this.bidLevel) && lead != 0) {
      win = (this.bidLevel == 250 ? 10 : 20) * (lead < 0 ? -1 : 1);
      this.extraCount++;
    }
    for (int k = 0; k < 4; k++) {
      this.levels[k] += k % 2 == 0 ? win : -win;
      this.flags[k] = ranks[k];
    }
    log("hand " + this.round + ": team points " + this.teamPoints[0] + "/" + this.teamPoints[1] + ", totals " + this.totals[0] + "/" + this.totals[1] + ", seat 0 team " + (win >= 0 ? "+" : "") + win);
    if (this.bidLevel != 0 && win != 0) {
      this.totals[0] = this.totals[1] = 0;   // a decided match restarts the totals
    }
    int[] l = this.levels, f = this.flags;
    this.sendAll(ints(SCORES, l[0], l[1], l[2], l[3], f[0], f[1], f[2], f[3], this.round, this.extraCount, this.totals[0], this.totals[1]));
  }

  // ---- the stand-in's play ----

  final boolean botPlays(int s) {
    return this.seats[s].owner == null || this.seats[s].trustee;
  }

  /** Schedules the stand-in's move if the seat to act is its to play. */
  final void schedule() {
    if (!this.running || !this.botPlays(this.turn)) {
      return;
    }
    final int s = this.turn;
    final int token = this.moves;
    this.timer.schedule(new TimerTask() {
      public void run() { TableServer.this.botMove(s, token); }
    }, this.delay);
  }

  /** Lowest single on a free lead; the lowest higher single against a single; else a pass. */
  final synchronized void botMove(int s, int token) {
    if (!this.running || token != this.moves || this.turn != s || !this.botPlays(s)) {
      return;
    }
    int floor = this.lastPlayer < 0 ? -1 : this.lastCards.length == 1 ? this.lastCards[0] % 13 : 99;
    int best = -1;
    for (int card : this.seats[s].hand) {
      if (card % 13 > floor && (best < 0 || card % 13 < best % 13)) {
        best = card;
      }
    }
    this.act(s, best < 0 ? new int[0] : new int[] {best});
  }

  // ---- console ----

  final void readConsole() {
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
    try {
      for (String line; (line = in.readLine()) != null;) {
        line = line.trim();
        if (line.length() > 0) {
          try {
            this.command(line);
          } catch (RuntimeException e) {
            log("bad command: " + line + " (" + e + ")");
          }
        }
      }
    } catch (IOException e) {
      // console gone; the table goes on
    }
  }

  final synchronized void command(String line) {
    String[] w = line.split("\\s+", 2);
    String arg = w.length > 1 ? w[1] : "";
    String[] a = arg.split("\\s+");
    if (w[0].equals("ask")) {
      this.sendAll(ints(EXIT_REQUEST, Integer.parseInt(a[0]), 1));
      log("sent EXIT REQUEST of seat " + a[0]);
    } else if (w[0].equals("reply")) {
      this.sendAll(ints(EXIT_REPLY, Integer.parseInt(a[0]), 1, Integer.parseInt(a[1])));
      log("sent EXIT REPLY of seat " + a[0] + ", answer " + a[1]);
    } else if (w[0].equals("timeout")) {
      this.sendAll(ints(TIMEOUT, Integer.parseInt(a[0])));
      log("sent TIMEOUT of seat " + a[0]);
    } else if (w[0].equals("bid")) {
      int n = Integer.parseInt(a[0]);
      if (n != 0 && n != 250 && n != 500) {
        log("bid must be 0, 250 or 500");
        return;
      }
      this.nextBid = n;
      log("bidLevel " + n + " from the next deal");
    } else if (w[0].equals("refuse")) {
      this.refuse = a[0].equals("on");
      log("refuse " + (this.refuse ? "on" : "off"));
    } else if (w[0].equals("notice")) {
      this.sendAll(noticePacket(arg));
      log("sent NOTICE " + arg);
    } else if (w[0].equals("status")) {
      StringBuilder b = new StringBuilder(this.running ? "hand on, turn " + this.turn : "no hand");
      for (int s = 0; s < 4; s++) {
        b.append(" | ").append(s).append(' ').append(this.seats[s].name).append(' ')
            .append(this.seats[s].owner != null ? "client" : "stand-in").append(" status ")
            .append(this.status(s)).append(" cards ").append(this.seats[s].hand.size());
      }
      log(b.append(" | watchers ").append(this.watchers()).toString());
    } else {
      log("unknown command: " + line);
    }
  }

  // ---- packets out ----

  final byte[] joinOk(int seat, int from) {
    byte[] p = packet(JOIN_OK, 128);
    putInt(p, 8, seat);
    putInt(p, 12, this.watchers());
    for (int i = 0; i < 4; i++) {
      int s = (from + i) % 4;
      putInt(p, 16 + 28 * i, s);
      putName(p, 20 + 28 * i, this.seats[s].name);
      putInt(p, 40 + 28 * i, this.seats[s].wealth);
    }
    return p;
  }

  final byte[] statusList() {
    byte[] p = packet(STATUS_LIST, 20 + 24 * 4);
    putInt(p, 16, 4);
    for (int s = 0; s < 4; s++) {
      putName(p, 20 + 24 * s, this.seats[s].name);
      putInt(p, 40 + 24 * s, this.status(s));
    }
    return p;
  }

  final int status(int s) {
    Seat st = this.seats[s];
    return st.away != 0 ? st.away : st.trustee ? 32 : st.ready ? 2 : 0;
  }

  final void sendReadies(Client c) {
    for (int s = 0; s < 4; s++) {
      if (this.seats[s].ready) {
        byte[] p = packet(READY, 64);
        putInt(p, 12, s);
        this.send(c, p);
      }
    }
  }

  /** The hand as it stands: BET, MATCH 0, (HOST MODE), DEAL, every PLAY/PASS so far. */
  final void sendHand(Client c, int s, boolean cards) {
    this.send(c, ints(BET, 1, this.bidLevel));
    this.send(c, ints(MATCH, 0));
    if (c.watcher && this.seats[s].tabPic != 0) {
      this.send(c, this.hostPacket(s, true));   // so the watcher knows it may see the cards
    }
    this.send(c, this.dealPacket(s, cards));
    for (byte[] p : this.history) {
      this.send(c, p);
    }
  }

  final byte[] dealPacket(int s, boolean cards) {
    byte[] p = packet(DEAL, 65);
    putInt(p, 44, this.handFirst);
    putInt(p, 48, 1);
    if (cards) {
      System.arraycopy(this.seats[s].dealt, 0, p, 52, 13);
    }
    return p;
  }

  /** HOST MODE of seat s; with its current hand for its watchers. */
  final byte[] hostPacket(int s, boolean withHand) {
    List<Integer> hand = this.seats[s].hand;
    int n = withHand ? hand.size() : 0;
    byte[] p = packet(HOST_MODE, 20 + n);
    putShort(p, 8, s);
    putInt(p, 12, this.seats[s].tabPic);
    putInt(p, 16, n);
    for (int k = 0; k < n; k++) {
      p[20 + k] = (byte) (int) hand.get(k);
    }
    return p;
  }

  static byte[] playPacket(int s, int next, int[] cards, int base, int[] ranks, int extra) {
    byte[] p = packet(PLAY, 52 + 4 * cards.length);
    putInt(p, 8, s);
    putInt(p, 12, next);
    putInt(p, 16, cards.length);
    putInt(p, 20, base);
    for (int k = 0; k < 4; k++) {
      putInt(p, 24 + 4 * k, ranks == null ? -1 : ranks[k]);
    }
    putInt(p, 40, extra);
    for (int k = 0; k < cards.length; k++) {
      putInt(p, 52 + 4 * k, cards[k]);
    }
    return p;
  }

  /** A packet of ints from offset 8. */
  static byte[] ints(int id, int... v) {
    byte[] p = packet(id, 8 + 4 * v.length);
    for (int k = 0; k < v.length; k++) {
      putInt(p, 8 + 4 * k, v[k]);
    }
    return p;
  }

  static byte[] namePacket(int id, String name) {
    byte[] p = packet(id, 28);
    putName(p, 8, name);
    return p;
  }

  static byte[] noticePacket(String text) {
    byte[] t = text.getBytes(StandardCharsets.UTF_8);
    byte[] p = packet(NOTICE, 8 + t.length);
    System.arraycopy(t, 0, p, 8, t.length);
    return p;
  }

  // ---- helpers ----

  final int watchers() {
    int n = 0;
    for (Client c : this.clients) {
      n += c.watcher ? 1 : 0;
    }
    return n;
  }

  /** Card points: rank 2 (the 5) 5, rank 7 (the 10) and rank 10 (the K) 10. */
  static int points(int card) {
    int rank = card % 13;
    return rank == 2 ? 5 : rank == 7 || rank == 10 ? 10 : 0;
  }

  static int points(int[] cards) {
    int sum = 0;
    for (int card : cards) {
      sum += points(card);
    }
    return sum;
  }

  /** Cards as text, suits d c h s in the client's order (♦♣♥♠). */
  static String cardsText(int[] cards) {
    StringBuilder b = new StringBuilder("[");
    for (int card : cards) {
      b.append(b.length() > 1 ? " " : "").append("34567890JQKA2".charAt(card % 13)).append("dchs".charAt(card / 13));
    }
    return b.append(']').toString();
  }

  static int[] toArray(List<Integer> cards) {
    int[] a = new int[cards.size()];
    for (int i = 0; i < a.length; i++) {
      a[i] = cards.get(i);
    }
    return a;
  }

  static byte[] packet(int id, int size) {
    byte[] p = new byte[size];
    putInt(p, 0, id);
    putInt(p, 4, size - 8);
    return p;
  }

  static void putInt(byte[] p, int at, int v) {
    p[at] = (byte) (v >>> 24);
    p[at + 1] = (byte) (v >>> 16);
    p[at + 2] = (byte) (v >>> 8);
    p[at + 3] = (byte) v;
  }

  static void putShort(byte[] p, int at, int v) {
    p[at] = (byte) (v >>> 8);
    p[at + 1] = (byte) v;
  }

  static int getInt(byte[] p, int at) {
    if (at + 4 > p.length) {
      return 0;
    }
    return (p[at] << 24) | ((p[at + 1] & 255) << 16) | ((p[at + 2] & 255) << 8) | (p[at + 3] & 255);
  }

  /** 20-byte name, UTF-8, zero-padded (cut at 20 bytes). */
  static void putName(byte[] p, int at, String name) {
    byte[] b = name.getBytes(StandardCharsets.UTF_8);
    System.arraycopy(b, 0, p, at, Math.min(20, b.length));
  }

  static String getName(byte[] p, int at) {
    int end = at;
    while (end < Math.min(at + 20, p.length) && p[end] != 0) {
      end++;
    }
    return end <= at ? "" : new String(p, at, end - at, StandardCharsets.UTF_8);
  }

  static void log(String line) {
    System.out.println(line);
  }
}
