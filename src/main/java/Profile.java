/*
 * The player's records, profile and settings, kept across runs in the record store: unlocked
 * difficulties, best scores, grades and times, total points, the course results and their
 * ranking, games played, the options, and the picross board's records. The engine's records,
 * profile and settings are the current Profile.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public final class Profile {
    private static final String STORE = "profile";
    /** Entries of the course ranking. */
    public static final int RANKS = 5;

    /** Every profile on this phone. */
    public static Profile[] profiles = new Profile[0];

    public String profileName = "Player";
    /** unlocked[game][difficulty]: difficulty 0 is always open. */
    public boolean[][] unlocked = new boolean[18][3];
    public int[][] bestScores = new int[18][3];
    /** Best time or value kept by saveValue, 0 when none. */
    public int[][] bestValues = new int[18][3];
    /** Best grade of each game, -1 when none yet. */
    public int[] grades = new int[18];
    public int totalPoints;
    public int gamesPlayed;
    public int rewards;
    /** The last course results, a percentage per category slot. */
    public int[] courseResults = new int[8];
    /** The course ranking: totals, best first, and the names they were made under. */
    public int[] rankTotals = new int[RANKS];
    public String[] rankNames = new String[RANKS];
    /** Place (1 up) of the last course in the ranking, 0 when it did not place. */
    public int lastRank;

    /** Online: the service greeted us, and our serial there. */
    public boolean helloReceived;
    public String serial = "";

    // settings
    public boolean photosEnabled = true;
    public int[] options = new int[8];
    /** Photos of the player; nothing in the program takes them. */
    public boolean hasPhoto;
    public int[] photo;

    public Profile() {
        for (int g = 0; g < 18; g++) {
            unlocked[g][0] = true;
            grades[g] = -1;
        }
        for (int i = 0; i < RANKS; i++) {
            rankNames[i] = "";
        }
    }

    public void setGrade(int game, int grade) {
        if (grade > grades[game]) {
            grades[game] = grade;
        }
        save();
    }

    /** Keeps the best score of the game at that difficulty and adds the points to the total. */
    public void setScore(int game, int difficulty, int points) {
        if (points > bestScores[game][difficulty]) {
            bestScores[game][difficulty] = points;
        }
        totalPoints += points;
        save();
    }

    /** Keeps the lowest value (a time) of the game at that difficulty. */
    public void saveValue(int game, int difficulty, int value) {
        if (bestValues[game][difficulty] == 0 || value < bestValues[game][difficulty]) {
            bestValues[game][difficulty] = value;
        }
        save();
    }

    /** Keeps the course results and places their total in the ranking. */
    public void saveCourseResults(int[] results) {
        int total = 0;
        for (int i = 0; i < courseResults.length && i < results.length; i++) {
            courseResults[i] = results[i];
            total += results[i];
        }
        lastRank = 0;
        for (int i = 0; i < RANKS; i++) {
            if (total > rankTotals[i]) {
                for (int j = RANKS - 1; j > i; j--) {
                    rankTotals[j] = rankTotals[j - 1];
                    rankNames[j] = rankNames[j - 1];
                }
                rankTotals[i] = total;
                rankNames[i] = profileName;
                lastRank = i + 1;
                break;
            }
        }
        save();
    }

    /**
     * Shows a profile downloaded from the service: its id, name, points and games played, as the
     * service sends them. Back leads to the online menu.
     */
    public static void showOnlineProfileForm(byte[] data) {
        String name;
        String[] values;
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            in.readInt();
            name = in.readUTF();
            values = new String[] {"" + in.readInt(), "" + in.readInt()};
        } catch (Exception e) {
            GameCanvas.showError(1);
            return;
        }
        GameCanvas.setMenu(GameCanvas.createMenu(name, GameCanvas.formatText(23, values), null, GameCanvas.onlineMenu, 3), false);
    }

    /** Loads the profile saved by an earlier run, or a new one. */
    public static Profile load() {
        Profile p = new Profile();
        try {
            RecordStore rs = RecordStore.openRecordStore(STORE, true);
            if (rs.getNumRecords() > 0) {
                p.read(new DataInputStream(new ByteArrayInputStream(rs.getRecord(1))));
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            GameCanvas.log("profile load " + e);
        }
        profiles = new Profile[] {p};
        return p;
    }

    public void save() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            write(new DataOutputStream(bytes));
            byte[] data = bytes.toByteArray();
            RecordStore rs = RecordStore.openRecordStore(STORE, true);
            if (rs.getNumRecords() == 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            GameCanvas.log("profile save " + e);
        }
    }

    private void write(DataOutputStream out) throws Exception {
        out.writeUTF(profileName);
        for (int g = 0; g < 18; g++) {
            out.writeInt(grades[g]);
            for (int d = 0; d < 3; d++) {
                out.writeBoolean(unlocked[g][d]);
                out.writeInt(bestScores[g][d]);
                out.writeInt(bestValues[g][d]);
            }
        }
        out.writeInt(totalPoints);
        out.writeInt(gamesPlayed);
        out.writeInt(rewards);
        for (int i = 0; i < courseResults.length; i++) {
            out.writeInt(courseResults[i]);
        }
        for (int i = 0; i < RANKS; i++) {
            out.writeInt(rankTotals[i]);
            out.writeUTF(rankNames[i]);
        }
        out.writeInt(lastRank);
        out.writeBoolean(photosEnabled);
        for (int i = 0; i < options.length; i++) {
            out.writeInt(options[i]);
        }
        // the picross records
        for (int i = 0; i < PicrossScreen.solvedFlags.length; i++) {
            out.writeShort(PicrossScreen.solvedFlags[i]);
        }
        for (int i = 0; i < PicrossScreen.bestTimes.length; i++) {
            out.writeInt(PicrossScreen.bestTimes[i]);
            out.writeInt(PicrossScreen.bestMoves[i]);
        }
        out.writeInt(PicrossScreen.loadCount);
        out.writeInt(PicrossScreen.solvedCount);
        out.writeInt(PicrossScreen.failCount);
        out.writeInt(PicrossScreen.totalWrongMoves);
        out.writeLong(PicrossScreen.totalSolveTime);
    }

    private void read(DataInputStream in) throws Exception {
        profileName = in.readUTF();
        for (int g = 0; g < 18; g++) {
            grades[g] = in.readInt();
            for (int d = 0; d < 3; d++) {
                unlocked[g][d] = in.readBoolean();
                bestScores[g][d] = in.readInt();
                bestValues[g][d] = in.readInt();
            }
        }
        totalPoints = in.readInt();
        gamesPlayed = in.readInt();
        rewards = in.readInt();
        for (int i = 0; i < courseResults.length; i++) {
            courseResults[i] = in.readInt();
        }
        for (int i = 0; i < RANKS; i++) {
            rankTotals[i] = in.readInt();
            rankNames[i] = in.readUTF();
        }
        lastRank = in.readInt();
        photosEnabled = in.readBoolean();
        for (int i = 0; i < options.length; i++) {
            options[i] = in.readInt();
        }
        for (int i = 0; i < PicrossScreen.solvedFlags.length; i++) {
            PicrossScreen.solvedFlags[i] = in.readShort();
        }
        for (int i = 0; i < PicrossScreen.bestTimes.length; i++) {
            PicrossScreen.bestTimes[i] = in.readInt();
            PicrossScreen.bestMoves[i] = in.readInt();
        }
        PicrossScreen.loadCount = in.readInt();
        PicrossScreen.solvedCount = in.readInt();
        PicrossScreen.failCount = in.readInt();
        PicrossScreen.totalWrongMoves = in.readInt();
        PicrossScreen.totalSolveTime = in.readLong();
    }
}
