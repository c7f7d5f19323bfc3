/*
 * Checks the online menu's upload and score list and the download of a listed profile. It also
 * calls MessageLogger's receive methods directly to see how they set GameCanvas's client state,
 * menus and billing fields. Each test starts with no round and both client states at 0. Another
 * phone's upload is made by adding a record to the record store named service.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The online jobs through the stand-in service, and MessageLogger's state rules. */
public class OnlineTest {
    @Before
    public void boot() throws Exception {
        Emulator.boot();
        Rounds.leave();
        // Tests here change both states, and MessageLogger's handling depends on the previous one.
        GameCanvas.clientState = 0;
        GameCanvas.clientPrevState = 0;
    }

    /** Main menu, Online. */
    private static void openOnline() {
        GameCanvas.setMenu(GameCanvas.mainMenu, false);
        // Online is the fifth main-menu entry.
        Emulator.press(Emulator.DOWN, 4);
        Emulator.press(Emulator.FIRE);
        assertEquals(GameCanvas.texts[14], GameCanvas.currentMenu.label);
    }

    private static String selectedItem() {
        return GameCanvas.currentMenu.options[GameCanvas.currentMenu.selected];
    }

    @Test
    public void uploadShowsRankThenScoresList() {
        // A high total, so the upload is ranked first and heads the list.
        GameCanvas.records.totalPoints = 123456;
        openOnline();
        Emulator.press(Emulator.DOWN);
        assertEquals(GameCanvas.texts[16], selectedItem());
        Emulator.press(Emulator.FIRE);
        Emulator.frames(2);
        String rank = GameCanvas.formatText(18, new String[] {"" + GameCanvas.uploadRank});
        assertEquals(1, GameCanvas.uploadRank);
        assertEquals(rank, GameCanvas.currentMenu.options[0]);
        // the list: this profile first, the points in falling order
        Emulator.press(Emulator.FIRE);
        Emulator.frames(2);
        assertEquals(GameCanvas.texts[15], GameCanvas.currentMenu.label);
        assertEquals("1. " + GameCanvas.records.profileName + " 123456", GameCanvas.currentMenu.options[0]);
        int last = Integer.MAX_VALUE;
        // Every third entry, starting at index 2, is a profile's points as a string, and the
        // points must not rise going down the list.
        for (int i = 0; i < GameCanvas.scoreList.size(); i += 3) {
            int points = Integer.parseInt((String) GameCanvas.scoreList.elementAt(i + 2));
            assertTrue(points <= last);
            last = points;
        }
        // back from the list to the online menu it was opened from
        Emulator.press(Emulator.SOFT_RIGHT);
        assertEquals(GameCanvas.texts[14], GameCanvas.currentMenu.label);
    }

    /** Another phone's upload, picked from the score list, is shown with its name and points. */
    @Test
    public void listedProfileIsDownloadedAndShown() throws Exception {
        GameCanvas.records.totalPoints = 2000;
        openOnline();
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.frames(2);
        // A name, 900 points and 12 are written with DataOutputStream as one record, and the list
        // fetched next includes it.
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        java.io.DataOutputStream out = new java.io.DataOutputStream(bytes);
        out.writeUTF("Other phone");
        out.writeInt(900);
        out.writeInt(12);
        javax.microedition.rms.RecordStore rs = javax.microedition.rms.RecordStore.openRecordStore("service", true);
        rs.addRecord(bytes.toByteArray(), 0, bytes.size());
        rs.closeRecordStore();
        Emulator.press(Emulator.FIRE);
        Emulator.frames(2);
        // Dividing the name's element index by 3 gives that profile's line in the menu.
        int other = GameCanvas.scoreList.indexOf("Other phone") / 3;
        assertTrue(other >= 0 && GameCanvas.scoreList.indexOf(GameCanvas.records.profileName) >= 0);
        // one data id per listed profile
        assertEquals(GameCanvas.scoreList.size() / 3, GameCanvas.dataIds.size());
        Emulator.press(Emulator.DOWN, other);
        assertEquals(GameCanvas.scoreList.elementAt(3 * other) + " 900", selectedItem());
        Emulator.press(Emulator.FIRE);
        Emulator.frames(2);
        assertEquals("Other phone", GameCanvas.currentMenu.label);
        // The detail is text 23 filled with the record's 900 and 12, wrapped at 156. Client state
        // 6 lasts until the right soft key returns to the online menu and state 0.
        assertArrayEquals(GameCanvas.wrapText(GameCanvas.formatText(23, new String[] {"900", "12"}), 156, 0), GameCanvas.currentMenu.options);
        assertEquals(6, GameCanvas.clientState);
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.frames(1);
        assertEquals(GameCanvas.texts[14], GameCanvas.currentMenu.label);
        assertEquals(0, GameCanvas.clientState);
    }

    /** Each TERM triple names its kind of terms; a non-number as value escapes. */
    @Test
    public void termTriplesSetThePayPerPlayType() {
        // The third and fourth bytes pick the type: 1 and 4 give type 1 and set the level, 2 and 4
        // give type 0 and set it, 2 and 1 give type 2, and 0 and 3 give type 3 with the empty
        // value.
        MessageLogger.receiveTerm((byte) 1, (byte) 1, (byte) 1, (byte) 4, "3");
        assertEquals(1, GameCanvas.pppGameType);
        assertEquals(3, GameCanvas.billingPppLevel);
        MessageLogger.receiveTerm((byte) 1, (byte) 1, (byte) 2, (byte) 4, "5");
        assertEquals(0, GameCanvas.pppGameType);
        assertEquals(5, GameCanvas.billingPppLevel);
        MessageLogger.receiveTerm((byte) 1, (byte) 2, (byte) 2, (byte) 1, "600");
        assertEquals(2, GameCanvas.pppGameType);
        MessageLogger.receiveTerm((byte) 1, (byte) 2, (byte) 0, (byte) 3, "");
        assertEquals(3, GameCanvas.pppGameType);
        // With 2 and 4 the value is parsed, so a word lets NumberFormatException escape; getting
        // past the call fails the test.
        try {
            MessageLogger.receiveTerm((byte) 1, (byte) 2, (byte) 2, (byte) 4, "many");
            assertTrue(false);
        } catch (NumberFormatException expected) {
        }
    }

    /** In state 0 a question sizes the answers that follow; later a type 0 one asks to buy. */
    @Test
    public void questionInStateZeroCollectsAnswersElseAsksToBuy() {
        GameCanvas.clientState = 0;
        // In state 0 the last argument, 2, sizes the answer arrays. Each answer stores its name
        // and id, and endQa shows them as the last menu options, in state 2, with sequence 7.
        MessageLogger.receiveQa((byte) 7, (byte) 0, "Q", "Pick one", null, (short) 2);
        MessageLogger.receiveAnswer((byte) 7, 11, "first", null);
        MessageLogger.receiveAnswer((byte) 7, 12, "second", null);
        MessageLogger.endQa((byte) 7);
        assertEquals(2, GameCanvas.clientState);
        assertEquals(7, GameCanvas.qaSequence);
        assertEquals("second", GameCanvas.answerNames[1]);
        assertEquals(12, GameCanvas.answerIds[1]);
        assertEquals("second", GameCanvas.currentMenu.options[GameCanvas.currentMenu.getOptionCount() - 1]);
        // From state 7 with pppGameType 0, a type 0 question is the buy question: it keeps the
        // earlier answer arrays, records 7 as the previous state and keeps its text as the billing
        // body.
        GameCanvas.clientState = 7;
        GameCanvas.pppGameType = 0;
        String[] before = GameCanvas.answerNames;
        MessageLogger.receiveQa((byte) 8, (byte) 0, "Q", "Buy?", null, (short) 2);
        assertEquals(2, GameCanvas.clientState);
        assertEquals(7, GameCanvas.clientPrevState);
        assertSame(before, GameCanvas.answerNames);
        assertEquals("Buy?", GameCanvas.billingBody);
    }

    /** An OK of type 6 goes back to the online menu, except right after an upload job. */
    @Test
    public void okAfterUploadIsIgnored() {
        MenuItem shown = GameCanvas.createMenu("x", null, null, null, 3);
        GameCanvas.setMenu(shown, false);
        // With previous state 4, an OK of type 6 leaves the shown menu in place; with 0, it opens
        // the online menu with no round.
        GameCanvas.clientPrevState = 4;
        MessageLogger.receiveOk((byte) 1, (byte) 6);
        assertSame(shown, GameCanvas.currentMenu);
        GameCanvas.clientPrevState = 0;
        MessageLogger.receiveOk((byte) 1, (byte) 6);
        assertEquals(GameCanvas.texts[14], GameCanvas.currentMenu.label);
        assertNull(GameCanvas.flow);
        assertNotNull(GameCanvas.currentMenu);
    }
}
