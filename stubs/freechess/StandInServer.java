package freechess;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the online chess server (the free internet chess server the app's FreeChessServer
 * talks to), which cannot be had here. It listens on loopback only and speaks the part of that
 * server's protocol the client uses: timeseal-encoded input, guest and account login, who, games,
 * seek/unseek/play, match/accept/decline/withdraw/pending, observe/unobserve, refresh, moves relayed
 * as style-12 positions, takeback and resign, between all clients connected to it.
 *
 * Moves are checked for turn and ownership and played (captures, castling, en passant, promotion to
 * a queen), not for full legality.
 *
 * Start: java -cp target/classes freechess.StandInServer [port] [name:password ...]
 */
public class StandInServer implements Runnable {
    private static final byte[] KEY = "Timestamp (FICS) v1.0 - programmed by Sam Sample.".getBytes(StandardCharsets.US_ASCII);
    private static final String EOL = "\n\r";

    private final ServerSocket serverSocket;
    private final Map<String, String> accounts = new LinkedHashMap<>();
    private final List<Session> sessions = new ArrayList<>();
    private final List<SeekAd> seeks = new ArrayList<>();
    private final List<Offer> offers = new ArrayList<>();
    private final List<ServerGame> games = new ArrayList<>();
    private int nextGuest = 0;
    private int nextSeek = 1;
    private int nextOffer = 100;
    private int nextGame = 1;

    /**
     * Port 0 picks a free port; accounts map registered names to their passwords.
     */
    public StandInServer(int port, Map<String, String> accounts) throws IOException {
        this.serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        for (Map.Entry<String, String> account : accounts.entrySet()) {
            this.accounts.put(account.getKey().toLowerCase(), account.getValue());
        }
    }

    public static void main(String[] args) throws IOException {
        Map<String, String> accounts = new LinkedHashMap<>();
        for (int i = 1; i < args.length; i++) {
            String[] pair = args[i].split(":", 2);
            accounts.put(pair[0], pair.length > 1 ? pair[1] : "");
        }
        StandInServer server = new StandInServer(args.length > 0 ? Integer.parseInt(args[0]) : 5000, accounts);
        System.out.println("Stand-in chess server listening on 127.0.0.1:" + server.getPort());
        server.run();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public Thread start() {
        Thread thread = new Thread(this, "stand-in chess server");
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    public void close() throws IOException {
        serverSocket.close();
        synchronized (this) {
            for (Session session : new ArrayList<>(sessions)) {
                session.close();
            }
        }
    }

    @Override
    public void run() {
        try {
            while (!serverSocket.isClosed()) {
                Socket socket = serverSocket.accept();
                Session session = new Session(socket);
                synchronized (this) {
                    sessions.add(session);
                }
                Thread thread = new Thread(session, "stand-in session");
                thread.setDaemon(true);
                thread.start();
            }
        } catch (IOException ex) {
            // closed
        }
    }

    /**
     * Undoes the client's timeseal encoding of one message (without its closing 0x80 and newline):
     * each byte back through the key, the swaps in each 12-byte block undone, cut at the 0x18 that
     * precedes the timestamp.
     */
    static String decodeTimeseal(byte[] data, int length) {
        byte[] plain = new byte[length];
        for (int j = 0; j < length; j++) {
            plain[j] = (byte) ((((data[j] & 0xff) + 32) & 0xff ^ KEY[j % KEY.length]) & 0x7f);
        }
        for (int i = 0; i + 11 < length; i += 12) {
            swap(plain, i, i + 11);
            swap(plain, i + 2, i + 9);
            swap(plain, i + 4, i + 7);
        }
        int end = 0;
        while (end < length && plain[end] != 0x18) {
            end++;
        }
        return new String(plain, 0, end, StandardCharsets.ISO_8859_1);
    }

    private static void swap(byte[] data, int p, int q) {
        byte b = data[p];
        data[p] = data[q];
        data[q] = b;
    }

    private static String speed(int minutes, int increment) {
        int expected = minutes * 60 + increment * 40;
        return expected < 180 ? "lightning" : (expected < 900 ? "blitz" : "standard");
    }

    private static String clock(int seconds) {
        int s = Math.max(seconds, 0);
        return s >= 3600 ? String.format("%d:%02d:%02d", s / 3600, (s / 60) % 60, s % 60) : String.format("%d:%02d", s / 60, s % 60);
    }

    private static String colorWord(String color) {
        return color == null ? "" : " [" + color + "]";
    }

    private synchronized Session findSession(String name) {
        for (Session session : sessions) {
            if (session.name != null && session.name.equalsIgnoreCase(name)) {
                return session;
            }
        }
        return null;
    }

    private synchronized ServerGame findGame(Session player) {
        for (ServerGame game : games) {
            if (game.white == player || game.black == player) {
                return game;
            }
        }
        return null;
    }

    private synchronized ServerGame findGame(int number) {
        for (ServerGame game : games) {
            if (game.number == number) {
                return game;
            }
        }
        return null;
    }

    private synchronized String guestName() {
        // Guest names here are sequential, GuestAAAA then GuestAAAB and so on, repeating after
        // 26^4 names; FICS picks four random letters for each guest.
        int n = nextGuest++;
        StringBuilder letters = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            letters.insert(0, (char) ('A' + n % 26));
            n /= 26;
        }
        return "Guest" + letters;
    }

    // One connected client.
    private class Session implements Runnable {
        final Socket socket;
        final OutputStream out;
        String name;
        boolean registered;
        boolean seekInfo;
        boolean gameInfo;
        String pendingName;
        boolean awaitingPassword;
        boolean awaitingReturn;
        final List<ServerGame> observing = new ArrayList<>();

        Session(Socket socket) throws IOException {
            this.socket = socket;
            this.out = socket.getOutputStream();
        }

        String rating() {
            // Every registered player gets the fixed rating 1500 in this stub, unlike FICS, which
            // shows each player's own rating.
            return registered ? "1500" : "----";
        }

        String gameRating() {
            return registered ? "1500" : "++++";
        }

        void send(String... lines) {
            StringBuilder text = new StringBuilder();
            for (String line : lines) {
                text.append(line).append(EOL);
            }
            sendRaw(text.toString());
        }

        synchronized void sendRaw(String text) {
            try {
                out.write(text.getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
            } catch (IOException ex) {
                close();
            }
        }

        void close() {
            try {
                socket.close();
            } catch (IOException ex) {
                // already closed
            }
        }

        @Override
        public void run() {
            sendRaw("Stand-in chess server" + EOL + EOL + "login: ");
            try {
                InputStream in = socket.getInputStream();
                ByteArrayOutputStream message = new ByteArrayOutputStream();
                int b;
                while ((b = in.read()) != -1) {
                    if (b == '\n') {
                        byte[] data = message.toByteArray();
                        int length = data.length > 0 && (data[data.length - 1] & 0xff) == 0x80 ? data.length - 1 : data.length;
                        // The part after 0x18 is cut off and TIMESTAMP| lines are ignored, so
                        // client timestamps play no part here. FICS with timeseal uses them to
                        // charge each move's time by the client's clock.
                        handle(decodeTimeseal(data, length).trim());
                        message.reset();
                    } else if (b != '\r') {
                        message.write(b);
                    }
                }
            } catch (IOException ex) {
                // connection dropped
            } finally {
                departed();
            }
        }

        void handle(String text) {
            if (text.startsWith("TIMESTAMP|")) {
                return;
            }
            if (name == null) {
                login(text);
                return;
            }
            synchronized (StandInServer.this) {
                command(text);
            }
        }

        void login(String text) {
            if (awaitingPassword) {
                awaitingPassword = false;
                if (text.equals(accounts.get(pendingName.toLowerCase()))) {
                    registered = true;
                    startSession(pendingName);
                } else {
                    send("", "**** Invalid password! ****", "");
                    sendRaw("login: ");
                }
            } else if (awaitingReturn) {
                awaitingReturn = false;
                startSession(pendingName);
            } else if (text.isEmpty()) {
                sendRaw("login: ");
            } else if (text.equalsIgnoreCase("guest")) {
                pendingName = guestName();
                awaitingReturn = true;
                sendRaw("Logging you in as \"" + pendingName + "\"; you may use this name to play unrated games." + EOL
                        + "Press return to enter the server as \"" + pendingName + "\":");
            } else if (accounts.containsKey(text.toLowerCase())) {
                pendingName = text;
                awaitingPassword = true;
                sendRaw("\"" + text + "\" is a registered name.  If it is yours, type the password." + EOL + "password: ");
            } else if (!text.matches("[A-Za-z]{3,17}") || findSession(text) != null) {
                send("Sorry, names can only consist of 3 to 17 letters, and must not be in use.");
                sendRaw("login: ");
            } else {
                pendingName = text;
                awaitingReturn = true;
                sendRaw("\"" + text + "\" is not a registered name.  You may use this name to play unrated games." + EOL
                        + "Press return to enter the server as \"" + text + "\":");
            }
        }

        void startSession(String login) {
            synchronized (StandInServer.this) {
                name = login;
            }
            send("", "**** Starting FICS session as " + name + (registered ? "" : "(U)") + " ****", "");
        }

        void command(String text) {
            String[] words = text.split("\\s+");
            String verb = words[0].toLowerCase();
            Matcher move = Pattern.compile("^([a-h][1-8])-([a-h][1-8])(?:=?([qrbnQRBN]))?$").matcher(text);
            if (move.find()) {
                move(move.group(1), move.group(2), move.group(3));
            } else if (verb.equals("set") || verb.equals("iset")) {
                set(words);
            } else if (verb.equals("who")) {
                who();
            } else if (verb.equals("games")) {
                games();
            } else if (verb.equals("seek")) {
                seek(words);
            } else if (verb.equals("unseek")) {
                seeks.removeIf(seek -> seek.owner == this);
                send("Your seeks have been removed.");
            } else if (verb.equals("play") && words.length > 1) {
                play(Integer.parseInt(words[1]));
            } else if (verb.equals("match") && words.length > 1) {
                match(words);
            } else if (verb.equals("pending")) {
                pending();
            } else if ((verb.equals("accept") || verb.equals("decline") || verb.equals("withdraw")) && words.length > 1) {
                answer(verb, Integer.parseInt(words[1]));
            } else if (verb.equals("observe") && words.length > 1) {
                observe(words[1]);
            } else if (verb.equals("unobserve") && words.length > 1) {
                ServerGame game = findGame(Integer.parseInt(words[1]));
                observing.remove(game);
                send("Removing game " + words[1] + " from observation list.");
            } else if (verb.equals("refresh")) {
                ServerGame game = findGame(this);
                if (game != null) {
                    game.sendPosition(this);
                }
                for (ServerGame observed : observing) {
                    observed.sendPosition(this);
                }
            } else if (verb.equals("takeback")) {
                takeback(words.length > 1 ? Integer.parseInt(words[1]) : 1);
            } else if (verb.equals("resign")) {
                ServerGame game = findGame(this);
                if (game == null) {
                    send("You are not playing a game.");
                } else {
                    game.end(name + " resigns", game.white == this ? "0-1" : "1-0");
                }
            } else if (!verb.isEmpty()) {
                // Any other verb, including FICS commands such as draw, abort and flag, only gets
                // "Command not found" in this stub.
                send(verb + ": Command not found.");
            }
        }

        void set(String[] words) {
            if (words.length > 2 && words[1].equals("seek")) {
                seekInfo = words[2].equals("1");
                send(seekInfo ? "You will now hear seeks." : "You will not hear seeks.");
            } else if (words.length > 2 && words[1].equals("gin")) {
                gameInfo = words[2].equals("1");
                send(gameInfo ? "You will now hear game results." : "You will not hear game results.");
            } else if (words.length > 2) {
                send(words[1] + " set.");
            }
        }

        void who() {
            List<String> lines = new ArrayList<>();
            for (Session session : sessions) {
                if (session.name != null) {
                    lines.add(session.rating() + (findGame(session) != null ? "^" : " ") + session.name + (session.registered ? "" : "(U)"));
                }
            }
            lines.add("");
            lines.add(" " + (lines.size() - 1) + " players displayed (of " + (lines.size() - 1) + "). (*) indicates system administrator.");
            send(lines.toArray(new String[0]));
        }

        void games() {
            List<String> lines = new ArrayList<>();
            for (ServerGame game : games) {
                lines.add(String.format("%4d %4s %-11s %4s %-11s [ %s%s%3d %3d] %6s -%6s (%2d-%2d) %s: %2d", game.number, game.white.gameRating(), game.white.name,
                        game.black.gameRating(), game.black.name, speed(game.minutes, game.increment).substring(0, 1), game.rated ? "r" : "u", game.minutes, game.increment,
                        clock(game.whiteTime), clock(game.blackTime), game.position.strength(true), game.position.strength(false),
                        game.position.whiteToMove ? "W" : "B", game.position.moveNumber));
            }
            lines.add("");
            lines.add("  " + games.size() + " games displayed (of " + games.size() + ").");
            send(lines.toArray(new String[0]));
        }

        void seek(String[] words) {
            SeekAd seek = new SeekAd();
            seek.number = nextSeek++;
            seek.owner = this;
            seek.minutes = words.length > 1 ? Integer.parseInt(words[1]) : 5;
            seek.increment = words.length > 2 ? Integer.parseInt(words[2]) : 0;
            for (int i = 3; i < words.length; i++) {
                if (words[i].equals("rated") || words[i].equals("unrated")) {
                    // Rated is accepted from unregistered names as well, here and in match; FICS
                    // lets only registered players play rated games.
                    seek.rated = words[i].equals("rated");
                } else if (words[i].equals("white") || words[i].equals("black")) {
                    seek.color = words[i];
                }
            }
            seeks.add(seek);
            send("Your seek has been posted with index " + seek.number + ".");
            String ad = String.format("%s (%s) seeking %d %d %s %s%s (\"play %d\" to respond)", name, gameRating(), seek.minutes, seek.increment,
                    seek.rated ? "rated" : "unrated", speed(seek.minutes, seek.increment), colorWord(seek.color), seek.number);
            for (Session session : sessions) {
                if (session != this && session.name != null && session.seekInfo) {
                    session.send(ad);
                }
            }
        }

        void play(int number) {
            SeekAd seek = null;
            for (SeekAd candidate : seeks) {
                if (candidate.number == number && candidate.owner != this) {
                    seek = candidate;
                }
            }
            if (seek == null || findGame(this) != null || findGame(seek.owner) != null) {
                send("That seek is not available.");
                return;
            }
            seek.owner.send(name + " accepts your seek.");
            boolean ownerWhite = !"black".equals(seek.color);
            startGame(ownerWhite ? seek.owner : this, ownerWhite ? this : seek.owner, seek.rated, seek.minutes, seek.increment);
        }

        void match(String[] words) {
            Session opponent = findSession(words[1]);
            if (opponent == null || opponent == this) {
                send(words[1] + " is not logged in.");
                return;
            }
            Offer offer = new Offer();
            offer.number = nextOffer++;
            offer.from = this;
            offer.to = opponent;
            for (int i = 2; i < words.length; i++) {
                if (words[i].equals("rated") || words[i].equals("unrated")) {
                    offer.rated = words[i].equals("rated");
                } else if (words[i].equals("white") || words[i].equals("black")) {
                    offer.color = words[i];
                } else if (words[i].matches("\\d+")) {
                    if (offer.minutes < 0) {
                        offer.minutes = Integer.parseInt(words[i]);
                    } else {
                        offer.increment = Integer.parseInt(words[i]);
                    }
                }
            }
            offer.minutes = Math.max(offer.minutes, 0);
            offers.add(offer);
            send("Issuing: " + offer.describe() + ".");
            opponent.send("Challenge: " + offer.describe() + ".", "You can \"accept\" or \"decline\", or propose different parameters.");
        }

        void pending() {
            List<String> lines = new ArrayList<>();
            for (Offer offer : offers) {
                if (offer.from == this) {
                    lines.add(offer.takebackOf != null
                            ? String.format(" %d: You are offering %s to takeback the last %d half move(s).", offer.number, offer.to.name, offer.halfMoves)
                            : String.format(" %d: You are offering %s a challenge: %s.", offer.number, offer.to.name, offer.describe()));
                }
            }
            if (lines.isEmpty()) {
                lines.add("There are no offers pending TO other players.");
            }
            lines.add("");
            int from = lines.size();
            for (Offer offer : offers) {
                if (offer.to == this) {
                    lines.add(offer.takebackOf != null
                            ? String.format(" %d: %s is offering to takeback the last %d half move(s).", offer.number, offer.from.name, offer.halfMoves)
                            : String.format(" %d: %s is offering a challenge: %s.", offer.number, offer.from.name, offer.describe()));
                }
            }
            if (lines.size() == from) {
                lines.add("There are no offers pending FROM other players.");
            }
            send(lines.toArray(new String[0]));
        }

        void answer(String verb, int number) {
            Offer offer = null;
            for (Offer candidate : offers) {
                if (candidate.number == number && (verb.equals("withdraw") ? candidate.from == this : candidate.to == this)) {
                    offer = candidate;
                }
            }
            if (offer == null) {
                send("There is no offer " + number + " to " + verb + ".");
                return;
            }
            offers.remove(offer);
            if (offer.takebackOf != null) {
                if (verb.equals("accept")) {
                    send("You accept the takeback request from " + offer.from.name + ".");
                    offer.from.send(name + " accepts the takeback request.");
                    offer.takebackOf.takeBack(offer.halfMoves);
                } else if (verb.equals("decline")) {
                    send("You decline the takeback request from " + offer.from.name + ".");
                    offer.from.send(name + " declines the takeback request.");
                }
            } else if (verb.equals("accept")) {
                send("You accept the match offer from " + offer.from.name + ".");
                offer.from.send(name + " accepts the match offer.");
                boolean challengerWhite = !"black".equals(offer.color);
                startGame(challengerWhite ? offer.from : this, challengerWhite ? this : offer.from, offer.rated, offer.minutes, offer.increment);
            } else if (verb.equals("decline")) {
                send("You decline the match offer from " + offer.from.name + ".");
                offer.from.send(name + " declines the match offer.");
            } else {
                send("You withdraw the match offer to " + offer.to.name + ".");
                offer.to.send(name + " withdraws the match offer.");
            }
        }

        void observe(String target) {
            ServerGame game;
            if (target.matches("\\d+")) {
                game = findGame(Integer.parseInt(target));
            } else {
                Session player = findSession(target);
                game = player == null ? null : findGame(player);
                if (game == null) {
                    send(target + " is not playing a game.");
                    return;
                }
            }
            if (game == null) {
                send("There is no such game.");
                return;
            }
            if (!observing.contains(game)) {
                observing.add(game);
            }
            send("You are now observing game " + game.number + ".", "Game " + game.number + ": " + game.describe());
            game.sendPosition(this);
        }

        void takeback(int halfMoves) {
            ServerGame game = findGame(this);
            if (game == null) {
                send("You are not playing a game.");
            } else if (game.history.isEmpty()) {
                send("There are no moves in your game.");
            } else if (halfMoves > game.history.size()) {
                send("There are only " + game.history.size() + " half moves in your game.");
            } else {
                boolean updating = offers.stream().anyMatch(offer -> offer.takebackOf == game && offer.from == this);
                offers.removeIf(offer -> offer.takebackOf == game);
                Offer offer = new Offer();
                offer.number = game.number;
                offer.from = this;
                offer.to = game.opponent(this);
                offer.takebackOf = game;
                offer.halfMoves = halfMoves;
                offers.add(offer);
                send("Takeback request sent.");
                if (updating) {
                    offer.to.send("Game " + game.number + ": Updating the takeback offer to " + halfMoves + " half-moves.");
                } else {
                    offer.to.send(name + " would like to take back " + halfMoves + " half move(s).", "You can \"accept\" or \"decline\" the request.");
                }
            }
        }

        void move(String from, String to, String promotion) {
            ServerGame game = findGame(this);
            if (game == null) {
                send("You are not playing a game.");
            } else if ((game.white == this) != game.position.whiteToMove) {
                send("It is not your move.");
            } else if (!game.play(from, to, promotion)) {
                send("Illegal move (" + from + "-" + to + ").");
            }
        }

        void departed() {
            synchronized (StandInServer.this) {
                sessions.remove(this);
                seeks.removeIf(seek -> seek.owner == this);
                offers.removeIf(offer -> offer.from == this || offer.to == this);
                ServerGame game = findGame(this);
                if (game != null && name != null) {
                    game.end(name + " forfeits by disconnection", game.white == this ? "0-1" : "1-0");
                }
            }
        }
    }

    private void startGame(Session white, Session black, boolean rated, int minutes, int increment) {
        ServerGame game = new ServerGame();
        game.number = nextGame++;
        game.white = white;
        game.black = black;
        game.rated = rated;
        game.minutes = minutes;
        game.increment = increment;
        game.whiteTime = minutes * 60;
        game.blackTime = minutes * 60;
        game.lastMoveAt = System.currentTimeMillis();
        games.add(game);
        seeks.removeIf(seek -> seek.owner == white || seek.owner == black);
        offers.removeIf(offer -> offer.takebackOf == null && (offer.from == white || offer.from == black || offer.to == white || offer.to == black));
        String creating = "Creating: " + game.describe();
        white.send(creating);
        black.send(creating);
        game.announce("Creating " + (rated ? "rated " : "unrated ") + speed(minutes, increment) + " match.", null);
        game.sendPosition(white);
        game.sendPosition(black);
    }

    private static class SeekAd {
        int number;
        Session owner;
        int minutes;
        int increment;
        boolean rated;
        String color;
    }

    // A match offer, or a takeback offer when takebackOf is set (numbered as its game).
    private static class Offer {
        int number;
        Session from;
        Session to;
        boolean rated;
        int minutes = -1;
        int increment;
        String color;
        ServerGame takebackOf;
        int halfMoves;

        String describe() {
            return String.format("%s (%s)%s %s (%s) %s %s %d %d", from.name, from.rating(), colorWord(color), to.name, to.rating(),
                    rated ? "rated" : "unrated", speed(minutes, increment), minutes, increment);
        }
    }

    private class ServerGame {
        int number;
        Session white;
        Session black;
        boolean rated;
        int minutes;
        int increment;
        int whiteTime;
        int blackTime;
        long lastMoveAt;
        String lastTaken = "0:00";
        Position position = new Position();
        final List<Position> history = new ArrayList<>();

        Session opponent(Session player) {
            return player == white ? black : white;
        }

        String describe() {
            return String.format("%s (%s) %s (%s) %s %s %d %d", white.name, white.rating(), black.name, black.rating(),
                    rated ? "rated" : "unrated", speed(minutes, increment), minutes, increment);
        }

        boolean play(String from, String to, String promotion) {
            Position next = position.copy();
            if (!next.play(from, to, promotion)) {
                return false;
            }
            long now = System.currentTimeMillis();
            int taken = (int) ((now - lastMoveAt) / 1000);
            lastMoveAt = now;
            lastTaken = clock(taken);
            if (position.whiteToMove) {
                // Clocks change only when a move is made, and a game never ends on time in this
                // stub; time left can go negative and is shown as 0. On FICS a player can lose on
                // time.
                whiteTime += increment - taken;
            } else {
                blackTime += increment - taken;
            }
            history.add(position);
            position = next;
            offers.removeIf(offer -> offer.takebackOf == this);
            sendPositions();
            return true;
        }

        void takeBack(int halfMoves) {
            for (int i = 0; i < halfMoves && !history.isEmpty(); i++) {
                position = history.remove(history.size() - 1);
            }
            lastMoveAt = System.currentTimeMillis();
            sendPositions();
        }

        void sendPositions() {
            sendPosition(white);
            sendPosition(black);
            for (Session session : sessions) {
                if (session.observing.contains(this)) {
                    sendPosition(session);
                }
            }
        }

        void sendPosition(Session to) {
            int relation = to == white ? (position.whiteToMove ? 1 : -1) : (to == black ? (position.whiteToMove ? -1 : 1) : 0);
            StringBuilder line = new StringBuilder("<12>");
            for (int rank = 0; rank < 8; rank++) {
                line.append(' ').append(new String(position.board[rank]));
            }
            line.append(String.format(" %s %d %d %d %d %d %d %d %s %s %d %d %d %d %d %d %d %d %s (%s) %s %d",
                    position.whiteToMove ? "W" : "B", position.epFile, position.castle[0] ? 1 : 0, position.castle[1] ? 1 : 0,
                    position.castle[2] ? 1 : 0, position.castle[3] ? 1 : 0, position.halfMoveClock, number, white.name, black.name, relation,
                    minutes, increment, position.strength(true), position.strength(false), Math.max(whiteTime, 0), Math.max(blackTime, 0),
                    position.moveNumber, position.verbose, history.isEmpty() ? "0:00" : lastTaken, position.pretty, to == black ? 1 : 0));
            to.send(line.toString());
        }

        // Sends "{Game N (A vs. B) text} score" to the players, observers and game-notice listeners.
        void announce(String text, String score) {
            String line = String.format("{Game %d (%s vs. %s) %s}%s", number, white.name, black.name, text, score == null ? "" : " " + score);
            for (Session session : sessions) {
                if (session == white || session == black || session.gameInfo || session.observing.contains(this)) {
                    session.send(line);
                }
            }
        }

        void end(String text, String score) {
            announce(text, score);
            games.remove(this);
            offers.removeIf(offer -> offer.takebackOf == this);
            for (Session session : sessions) {
                session.observing.remove(this);
            }
        }
    }

    /**
     * A board in style-12 order: row 0 is rank 8, upper case is White.
     */
    private static class Position {
        char[][] board = new char[8][];
        boolean whiteToMove = true;
        int epFile = -1;
        boolean[] castle = { true, true, true, true };
        int halfMoveClock = 0;
        int moveNumber = 1;
        String verbose = "none";
        String pretty = "none";

        Position() {
            String[] rows = { "rnbqkbnr", "pppppppp", "--------", "--------", "--------", "--------", "PPPPPPPP", "RNBQKBNR" };
            for (int i = 0; i < 8; i++) {
                board[i] = rows[i].toCharArray();
            }
        }

        Position copy() {
            Position copy = new Position();
            for (int i = 0; i < 8; i++) {
                copy.board[i] = board[i].clone();
            }
            copy.whiteToMove = whiteToMove;
            copy.epFile = epFile;
            copy.castle = castle.clone();
            copy.halfMoveClock = halfMoveClock;
            copy.moveNumber = moveNumber;
            copy.verbose = verbose;
            copy.pretty = pretty;
            return copy;
        }

        int strength(boolean white) {
            int total = 0;
            for (char[] row : board) {
                for (char piece : row) {
                    if (piece != '-' && Character.isUpperCase(piece) == white) {
                        total += new int[] { 1, 3, 3, 5, 9, 0 }["PNBRQK".indexOf(Character.toUpperCase(piece))];
                    }
                }
            }
            return total;
        }

        boolean play(String from, String to, String promotion) {
            int fromFile = from.charAt(0) - 'a', fromRow = '8' - from.charAt(1);
            int toFile = to.charAt(0) - 'a', toRow = '8' - to.charAt(1);
            char piece = board[fromRow][fromFile];
            char target = board[toRow][toFile];
            if (piece == '-' || Character.isUpperCase(piece) != whiteToMove || (from.equals(to))
                    || (target != '-' && Character.isUpperCase(target) == whiteToMove)) {
                return false;
            }
            char kind = Character.toUpperCase(piece);
            boolean capture = target != '-';
            board[toRow][toFile] = piece;
            board[fromRow][fromFile] = '-';
            if (kind == 'P' && fromFile != toFile && !capture && toFile == epFile) {
                board[fromRow][toFile] = '-';
                capture = true;
            }
            if (kind == 'P' && (toRow == 0 || toRow == 7)) {
                char promoted = promotion == null ? 'Q' : Character.toUpperCase(promotion.charAt(0));
                board[toRow][toFile] = whiteToMove ? promoted : Character.toLowerCase(promoted);
                promotion = String.valueOf(promoted);
            } else {
                promotion = null;
            }
            if (kind == 'K' && Math.abs(toFile - fromFile) == 2) {
                int rookFrom = toFile > fromFile ? 7 : 0, rookTo = toFile > fromFile ? 5 : 3;
                board[toRow][rookTo] = board[toRow][rookFrom];
                board[toRow][rookFrom] = '-';
                verbose = toFile > fromFile ? "o-o" : "o-o-o";
                pretty = toFile > fromFile ? "O-O" : "O-O-O";
            } else {
                verbose = kind + "/" + from + "-" + to + (promotion != null ? "=" + promotion : "");
                pretty = (kind == 'P' ? (capture ? from.substring(0, 1) + "x" : "") : kind + (capture ? "x" : "")) + to + (promotion != null ? "=" + promotion : "");
            }
            if (kind == 'K') {
                castle[whiteToMove ? 0 : 2] = false;
                castle[whiteToMove ? 1 : 3] = false;
            }
            for (String corner : new String[] { from, to }) {
                int index = java.util.Arrays.asList("h1", "a1", "h8", "a8").indexOf(corner);
                if (index >= 0) {
                    castle[index] = false;
                }
            }
            epFile = kind == 'P' && Math.abs(toRow - fromRow) == 2 ? toFile : -1;
            halfMoveClock = kind == 'P' || capture ? 0 : halfMoveClock + 1;
            if (!whiteToMove) {
                moveNumber++;
            }
            whiteToMove = !whiteToMove;
            return true;
        }
    }
}
