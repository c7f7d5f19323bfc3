/*
 * Stand-in for the online service's client library. The real service, a game and billing
 * server, can't be had here, so this one runs in-process: it keeps the profiles uploaded to it in
 * the record store and answers each request by calling MessageLogger's handlers as the service
 * would, computed from what it was sent. Billing always answers unpaid: it offers no buy-out,
 * starts no paid session and refuses every purchase.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

public final class Client {
    private static final String STORE = "service";
    /** Replies built by requests, sent on flush, delivered by poll. */
    private static final Vector built = new Vector();
    private static final Vector sent = new Vector();
    private static byte sequence;
    private static long requestedId = -1;

    private static byte next() {
        return ++sequence;
    }

    private static void reply(Object[] message) {
        built.addElement(message);
    }

    /** Opens a session: the service greets with HELLO. */
    public static void connect() {
        String name = GameCanvas.records.profileName;
        reply(new Object[] {"HELLO", new Byte(next()), "local-" + name, name});
        flush();
    }

    /** Sends what the requests since the last flush built. */
    public static void flush() {
        if (requestedId >= 0) {
            byte[] data = profileData(requestedId);
            reply(data != null ? new Object[] {"GETDATA", new Byte(next()), data}
                    : new Object[] {"FAILURE", new Byte(next()), "Unknown profile"});
            requestedId = -1;
        }
        for (int i = 0; i < built.size(); i++) {
            sent.addElement(built.elementAt(i));
        }
        built.removeAllElements();
    }

    /** The receive step, run from the game loop: hands each reply that came in to MessageLogger. */
    public static void poll() {
        while (sent.size() > 0) {
            Object[] m = (Object[]) sent.elementAt(0);
            sent.removeElementAt(0);
            String kind = (String) m[0];
            byte seq = ((Byte) m[1]).byteValue();
            if (kind.equals("HELLO")) {
                MessageLogger.receiveHello(seq, (String) m[2], (String) m[3], 0, System.currentTimeMillis());
            } else if (kind.equals("SCORES")) {
                MessageLogger.receiveScores(seq, (String) m[2], (String) m[3], ((Short) m[4]).shortValue());
            } else if (kind.equals("SCORE")) {
                MessageLogger.receiveScore(seq, ((Integer) m[2]).intValue(), ((Integer) m[3]).intValue(), (String) m[4],
                        ((Long) m[5]).longValue(), (short) 0);
            } else if (kind.equals("DATA")) {
                MessageLogger.receiveData(seq, (String) m[2], ((Long) m[3]).longValue());
            } else if (kind.equals("END SCORES")) {
                MessageLogger.endScores(seq);
            } else if (kind.equals("UPLOAD")) {
                MessageLogger.receiveUpload(seq, ((Integer) m[2]).intValue());
            } else if (kind.equals("OK")) {
                MessageLogger.receiveOk(seq, ((Byte) m[2]).byteValue());
            } else if (kind.equals("GETDATA")) {
                MessageLogger.receiveGetData2(seq, (byte[]) m[2]);
            } else if (kind.equals("TERM")) {
                MessageLogger.receiveTerm(seq, (byte) 1, (byte) 2, (byte) 4, (String) m[2]);
            } else if (kind.equals("QA")) {
                MessageLogger.receiveQa(seq, (byte) 0, (String) m[2], (String) m[3], null, (short) 2);
                MessageLogger.receiveAnswer(seq, 1, (String) m[4], null);
                MessageLogger.receiveAnswer(seq, 0, (String) m[5], null);
                MessageLogger.endQa(seq);
            } else if (kind.equals("FAILURE")) {
                MessageLogger.receiveFailure(seq, (short) 400, "Refused", (String) m[2]);
            }
        }
    }

    /** A request by code; this service knows none, so it answers with a failure. */
    public static void sendRequest(byte code) {
        reply(new Object[] {"FAILURE", new Byte(next()), "Unknown request " + code});
    }

    /**
     * The score list of the uploaded profiles, best first: a SCORE and its DATA id each, from
     * start, at most count of them.
     */
    public static byte sendScores(String scope, String type, int start, short count, byte order, boolean withData,
            int user, int around, String name, long value) throws Exception {
        byte seq = next();
        Vector ranked = ranked();
        int n = Math.max(0, Math.min(count, ranked.size() - start));
        reply(new Object[] {"SCORES", new Byte(seq), scope, type, new Short((short) n)});
        for (int i = start; i < start + n; i++) {
            Object[] p = (Object[]) ranked.elementAt(i);
            reply(new Object[] {"SCORE", new Byte(seq), new Integer(i + 1), (Integer) p[0], (String) p[1], new Long(((Integer) p[2]).intValue())});
            reply(new Object[] {"DATA", new Byte(seq), type, new Long(((Integer) p[0]).intValue())});
        }
        reply(new Object[] {"END SCORES", new Byte(seq)});
        return seq;
    }

    /** Uploads the player's profile (its name and total points) and answers with its rank. */
    public static void sendProfile() throws Exception {
        Profile me = GameCanvas.records;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeUTF(me.profileName);
        out.writeInt(me.totalPoints);
        out.writeInt(me.gamesPlayed);
        byte[] data = bytes.toByteArray();
        RecordStore rs = RecordStore.openRecordStore(STORE, true);
        int id = find(rs, me.profileName);
        if (id > 0) {
            rs.setRecord(id, data, 0, data.length);
        } else {
            rs.addRecord(data, 0, data.length);
        }
        rs.closeRecordStore();
        Vector ranked = ranked();
        int rank = 0;
        for (int i = 0; i < ranked.size() && rank == 0; i++) {
            if (((Object[]) ranked.elementAt(i))[1].equals(me.profileName)) {
                rank = i + 1;
            }
        }
        byte seq = next();
        reply(new Object[] {"UPLOAD", new Byte(seq), new Integer(rank)});
        reply(new Object[] {"OK", new Byte(seq), new Byte((byte) 6)});
    }

    /** Asks for the bytes of a listed profile; they come with the next flush. */
    public static void requestData(long id) {
        requestedId = id;
    }

    /** A session parameter: the JAD property of that name. */
    public static String getParam(String key) {
        return GameCanvas.getAppProperty(key);
    }

    /** PLAY asks to play for pay: the service offers its terms and asks the billing question. */
    public static void sendCommand(String command) {
        byte seq = next();
        if (command.equals("PLAY")) {
            reply(new Object[] {"TERM", new Byte(seq), "1"});
            reply(new Object[] {"QA", new Byte(seq), "Play", "Buy one more level for the price shown by your operator?", "Buy", "Cancel"});
        } else {
            reply(new Object[] {"FAILURE", new Byte(seq), "Unknown command " + command});
        }
    }

    /** Answers a question; a purchase is always refused, nothing is paid or started. */
    public static void sendAnswer(byte question, long answer) {
        reply(new Object[] {"FAILURE", new Byte(next()), "Not purchased"});
        flush();
    }

    /** Uploaded profiles as {record id, name, points}, most points first. */
    private static Vector ranked() throws Exception {
        Vector out = new Vector();
        RecordStore rs = RecordStore.openRecordStore(STORE, true);
        for (int id = 1; id < rs.getNextRecordID(); id++) {
            byte[] data;
            try {
                data = rs.getRecord(id);
            } catch (Exception e) {
                continue;
            }
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            Object[] p = {new Integer(id), in.readUTF(), new Integer(in.readInt())};
            int at = 0;
            while (at < out.size() && ((Integer) ((Object[]) out.elementAt(at))[2]).intValue() >= ((Integer) p[2]).intValue()) {
                at++;
            }
            out.insertElementAt(p, at);
        }
        rs.closeRecordStore();
        return out;
    }

    private static int find(RecordStore rs, String name) throws Exception {
        for (int id = 1; id < rs.getNextRecordID(); id++) {
            try {
                if (new DataInputStream(new ByteArrayInputStream(rs.getRecord(id))).readUTF().equals(name)) {
                    return id;
                }
            } catch (Exception e) {
            }
        }
        return 0;
    }

    private static byte[] profileData(long id) {
        try {
            RecordStore rs = RecordStore.openRecordStore(STORE, true);
            byte[] data = rs.getRecord((int) id);
            rs.closeRecordStore();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt((int) id);
            out.write(data);
            return bytes.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }
}
