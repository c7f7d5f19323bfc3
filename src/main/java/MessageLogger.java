/*
 * Handles each incoming server message by printing its fields to standard output, and for some
 * messages by updating the static state shared on GameCanvas: clientState, clientPrevState,
 * scoreList, dataIds, the answer arrays, pppGameType and billingPppLevel. A HELLO marks the
 * profile on its first arrival and then runs doHelloStuff2, which acts on the current clientState:
 * it requests scores, uploads the profile, flushes, checks the billing parameter or starts the
 * game. A QA exchange runs in order: receiveQa sizes the answer arrays in state 0, receiveAnswer
 * fills them in that state, and endQa records the sequence and may move to state 2. TERM messages
 * set pppGameType, which later decides whether a type 0 QA switches to state 2.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

public final class MessageLogger {

    public static void receivePoll(byte sequence, int millisec) {
        System.out.println("receive POLL: (sequence " + sequence + ", " + "millisec = " + millisec + ")");
    }

    public static void receiveParcel(byte sequence, long user) {
        System.out.println("receive PARCEL: (sequence = " + sequence + ", " + "user = " + user + ")");
    }

    public static void receiveScores(byte sequence, final String scope, final String type, final short length) {
        System.out.println("receive SCORES: (sequence " + sequence + ", " + "scope = '" + scope + "'" + ", " + "type = '" + type + "'" + ", " + "length " + length + ")");
    }

    public static void endScores(byte sequence) {
        System.out.println("end SCORES: (sequence " + sequence + ")");

        // Displays scoreList, which receiveScore fills row by row and doHelloStuff2 clears before
        // it requests scores.
        GameCanvas.showScores();
    }

    public static void receiveScore(byte sequence, int rank, int user, String name, long value, short length) {
        System.out.println("receive SCORE: (sequence " + sequence + ", " + "rank = " + rank + ", " + "user = " + user + ", " + "name = '" + name + "'" + ", " + "value = " + value + ", " + "length " + length + ")");
        String s;

        // In state 5 each row adds three entries ("rank. name", name, value); in any other state
        // it adds two. For example, rank 3, name "Bob" and value 1200 in state 5 give "3. Bob",
        // "Bob", "1200".
        if (GameCanvas.clientState == 5) {
            GameCanvas.log("calling Engine.vOnlineProfiles.addElement(s);");
            s = rank + ". " + name;
            GameCanvas.scoreList.addElement(s);
        }


        GameCanvas.scoreList.addElement(name);
        // The long value is cast to int before it becomes a string, so a value outside int range
        // wraps.
        GameCanvas.scoreList.addElement("" + (int) value);
    }

    public static void receiveData(byte sequence, String type, long data) {
        System.out.println("receive DATA: (sequence " + sequence + ", " + "type = '" + type + "'" + ", " + "data = " + data + ")");

        // Each data id is appended as its decimal string in every state; state 5 only adds a log
        // line first.
        if (GameCanvas.clientState == 5) {
            GameCanvas.log("calling Engine.vOnlineProfileDataIds.addElement(data);");
            GameCanvas.dataIds.addElement("" + data);
            return;
        }
        GameCanvas.dataIds.addElement("" + data);

    }

    public static void receiveRedirect(byte sequence, byte flags, String host, short port, String path) {
        System.out.println("receive REDIRECT: (sequence " + sequence + ", " + "type = " + flags + ", " + "host = '" + host + "'" + ", " + "port = " + port + ", " + "path = '" + path + "'" + ")");
    }

    public static void receiveQa(byte sequence, byte type, String title, String body, byte[] data, short length) {
        System.out.println("receive QA: (sequence " + sequence + ", " + "type = " + type + ", " + "title = '" + title + "'" + ", " + "body = '" + body + "'" + ", " + "data = " + (data != null ? new String(data) : "null") + ", " + "length " + length + ")");
        // The body of every QA is kept, whatever the client state, and overwrites the previous
        // one.
        GameCanvas.billingBody = body;

        if (GameCanvas.clientState == 0) {
            // allocate storage for the answer names and ids that follow
            GameCanvas.log("receiveQA Engine.clientState : " + GameCanvas.clientState);

            // A zero length leaves any earlier answer arrays in place and ends the call without
            // changing state.
            if (length != 0) {
                GameCanvas.answerNames = new String[(int) length];
                GameCanvas.answerIds = new long[(int) length];
                return;
            }
        } else {

            GameCanvas.log("Engine.clientState " + GameCanvas.clientState);
            GameCanvas.log("type ======  " + type);
            // A type 0 question moves to state 2 only when pppGameType is 0, which receiveTerm
            // sets for a term of manager 1, action 2, type 4.
            if (type == 0) {

                GameCanvas.log("DATA IS COMMING BACK!");

                if (GameCanvas.pppGameType == 0) {

                    GameCanvas.clientPrevState = GameCanvas.clientState;
                    GameCanvas.clientState = 2;
                    GameCanvas.log("********CAME BACK WITH BILLING QUESTION");
                    GameCanvas.log("********BILLING QUESTION LEN " + length);

                }
            }

            // A type 1 question always moves to state 2, after it saves the previous state.
            if (type == 1) {


                // The state is saved before the test below, so the test sees the state as it was
                // when the message arrived.
                GameCanvas.clientPrevState = GameCanvas.clientState;

                if (GameCanvas.clientPrevState == 1) {
                    // A failed send or flush is only logged, and the switch to state 2 still
                    // happens.
                    try {
                        Client.sendRequest((byte) 61);
                        Client.flush();
                    } catch (Exception e) {
                        GameCanvas.log("receiveOK ERROR: " + e);
                    }
                }

                GameCanvas.clientState = 2;

                GameCanvas.log("********CAME BACK WITH BILLING QUESTION");
                GameCanvas.log("********BILLING QUESTION LEN " + length);
            }
        }
    }

    public static void endQa(byte sequence) {
        System.out.println("end QA: (sequence " + sequence + ")");
        String str;
        // Only state 0 moves on, to state 2, and calls enterState(0). States 2, 4 and 6 keep their
        // state and only record the sequence, while states 1 and 3 only log.
        switch (GameCanvas.clientState) {
            case 0:
                GameCanvas.log("endQA: Engine.CLIENT_STATE_START:");
                GameCanvas.qaSequence = sequence;
                GameCanvas.clientState = 2;
                GameCanvas.enterState(0);

                break;

            case 1: // '\001'
                str = "endQA: Engine.CLIENT_STATE_SEND_GET_DATA:";
                GameCanvas.log(str);
                break;

            case 2: // '\002'
            case 4: // '\004'
            case 6: // '\006'
                GameCanvas.qaSequence = sequence;
                GameCanvas.log("setting billing question Engine.clientState" + GameCanvas.clientState);
                GameCanvas.log("setting billing question Engine.clientPrevState" + GameCanvas.clientPrevState);
                GameCanvas.log("endQA: Engine.setBillingQuestionMenu ");
                str = "endQA: Engine.setBillingQuestionMenu after";
                GameCanvas.log(str);
                break;

            case 3: // '\003'
                str = "endQA: Engine.CLIENT_STATE_RECEIVED_QPACK:";
                GameCanvas.log(str);
                break;

            default:
                break;
        }

    }

    public static void receiveAnswer(byte sequence, long id, String name, byte[] data) {
        System.out.println("receive ANSWER: (sequence " + sequence + ", " + "id = " + id + ", " + "name = '" + name + "'" + ", " + "data = " + (data != null ? new String(data) : "null") + ")");
        // Answers are stored only in state 0, the same state in which receiveQa allocates the
        // arrays they go into.
        if (GameCanvas.clientState == 0) {
            GameCanvas.storeAnswer(name, id);
        }
    }

    private static void doHelloStuff2() {

        String strBilling;

        GameCanvas.log("doHelloStuff Engine.clientState : " + GameCanvas.clientState);

        // States 4, 6 and 7 each have their own branch. State 5 requests a profile score list, and
        // every other state starts the game.
        if ((GameCanvas.clientState != 4) && (GameCanvas.clientState != 6) && (GameCanvas.clientState != 7)) {
            GameCanvas.log("i'm here");
            byte b;

            if (GameCanvas.clientState == 5) {
                try {
                    // Both lists are emptied before the request so that the SCORES and DATA
                    // replies it brings do not append to earlier results.
                    GameCanvas.scoreList.removeAllElements();
                    GameCanvas.dataIds.removeAllElements();
                    String s;

                    // When no "Glu-Scope" setting exists, the scope "DEFAULT" is sent instead.
                    if ((s = GameCanvas.getSetting("Glu-Scope")) == null) {
                        s = "DEFAULT";
                    }

                    b = Client.sendScores(s, "profile", 0, (short) 10, (byte) 1, true, 0, 0, "", 0L);
                    Client.flush();
                    GameCanvas.log("*********************************called sendScores() for second time ..setting profile list menu");
                    // The return value of sendScores is only logged and does not change the flow.
                    GameCanvas.log("Client.sendScores returned " + b);
                } catch (Exception e) {
                    GameCanvas.log("send scores ERROR! " + e);
                }
            } else {
                GameCanvas.log("i'm here2");
                GameCanvas.startGame();
            }

        } else if (GameCanvas.clientState == 4) {  //upload profile

            // An upload error is logged and the call goes on to its final logging.
            try {
                Client.sendProfile();
                Client.flush();
            } catch (Exception e1) {
                GameCanvas.log("Upload profile failed: " + e1);

            }

        } else if (GameCanvas.clientState == 6) { //download profile

            try {
                GameCanvas.log("calling: Client.(Client.SOURCE_PRIMARY");
                GameCanvas.log("Engine.vOnlineProfileDataIds " + GameCanvas.dataIds.size());
                GameCanvas.log("Engine.vOnlineProfileDataIds " + GameCanvas.dataIds.size());

                // In the download state this branch only flushes pending output, and the profile
                // data is handled later when receiveGetData2 runs in state 6.
                Client.flush();


            } catch (Exception e2) {
                GameCanvas.log("doHelloStuff : download profile data failed: " + e2);
            }

        } else if (GameCanvas.clientState == 7) { //online ppp stuff
            // get billing param;

            try {
                strBilling = Client.getParam("billing");
                GameCanvas.log("strBilling " + strBilling);

                if (strBilling != null) {

                    // Only the exact string "1" sends PLAY. Any other non-null value sets
                    // gameState to 100, and a null parameter does nothing.
                    if (strBilling.equals("1")) {

                        GameCanvas.log("kick in online ppp stuff...");
                        Client.sendCommand("PLAY");
                        Client.flush();
                    } else {
                        GameCanvas.log("billing NOT set start the game");
                        GameCanvas.gameState = 100;
                    }
                }

            } catch (Exception e3) {
                GameCanvas.log("ppp stuff ERROR");
            }

        }

        GameCanvas.log("End doHelloStuff() ");
        GameCanvas.log("Engine.clientState " + GameCanvas.clientState);
        GameCanvas.log("clientPrevState  " + GameCanvas.clientPrevState);

    }

    public static void receiveHello(byte sequence, final String serial,
            final String name, final int privilege, final long seed) {
        System.out.println("receive HELLO: (sequence " + sequence + ", " + "serial = '" + serial + "'" + ", " + "name = '" + name + "'" + ", " + "privilege = " + privilege + ", " + "seed = " + seed + ")");
        // Only the first HELLO stores the serial and calls setMode(1), but doHelloStuff2 runs on
        // every HELLO.
        if (!GameCanvas.profile.helloReceived) {

            GameCanvas.profile.helloReceived = true;

            GameCanvas.profile.serial = serial;

            GameCanvas.setMode(1);

        }

        doHelloStuff2();

    }

    public static void receiveFailure(byte sequence, short code, String title, String body) {
        System.out.println("receive FAILURE: (sequence " + sequence + ", " + "code = " + code + ", " + "title = '" + title + "'" + ", " + "body = '" + body + "'" + ")");
        // Every FAILURE shows error 1; the code, title and body are only printed.
        GameCanvas.showError(1);
    }

    public static void receiveStart(byte sequence, long time, short length) {
        System.out.println("receive START: (sequence " + sequence + ", " + "time = " + time + ", " + "length " + length + ")");
    }

    public static void endStart(byte sequence) {
        System.out.println("end START: (sequence " + sequence + ")");

        GameCanvas.log("Engine.pppGameType " + GameCanvas.pppGameType);

    }

    public static void receiveTerm(byte sequence, byte manager, byte action, byte type, String value) {
        System.out.println("receive TERM: (sequence " + sequence + ", " + "manager = " + manager + ", " + "action = " + action + ", " + "type = " + type + ", " + "value = '" + value + "'" + ")");

        // Each test matches a different (manager, action, type) triple, so at most one branch
        // runs. Integer.parseInt throws NumberFormatException on a non-numeric value, which is not
        // caught here and reaches the caller.
        if ((manager == 1) && (action == 1) && (type == 4)) { // Client.TERM_LEVEL

            GameCanvas.log("Client.TERM_LEVEL ");
            GameCanvas.billingPppLevel = Integer.parseInt(value);
            GameCanvas.log("Engine.billingPPPLevels " + GameCanvas.billingPppLevel);
            GameCanvas.pppGameType = 1;

        }

        // Like the branch above, this sets pppGameType to 1, but for manager 2.
        if ((manager == 2) && (action == 2) && (type == 4)) { //  Client.TERM_LEVEL
            //   demo
            GameCanvas.log("Client.TERM_LEVEL demo");
            GameCanvas.billingPppLevel = Integer.parseInt(value);
            GameCanvas.pppGameType = 1;
        }

        // This is the only term that sets pppGameType to 0, the value receiveQa needs before a
        // type 0 question moves to state 2.
        if ((manager == 1) && (action == 2) && (type == 4)) { //term number of levels
            GameCanvas.billingPppLevel = Integer.parseInt(value);
            GameCanvas.pppGameType = 0;
        }

        if ((manager == 2) && (action == 2) && (type == 1)) {
            GameCanvas.log("Client.TERM_DURATION ");
            Long.parseLong(value);
            GameCanvas.pppGameType = 2;
        }

        // A buyout term sets pppGameType to 3 and ignores the value string.
        if ((manager == 2) && (action == 0) && (type == 3)) { // Client.TERM_BUYOUT
            GameCanvas.log("Client.TERM_BUYOUT ");
            GameCanvas.pppGameType = 3;
        }

    }

    public static void receiveUpload(byte sequence, int rank) {
        System.out.println("receive UPLOAD: (sequence " + sequence + ", " + "rank = " + rank + ")");
        // The rank is stored before refreshDisplay so that the redraw shows the new value.
        GameCanvas.uploadRank = rank;
        GameCanvas.refreshDisplay();

    }

    public static void receiveOk(byte sequence, byte type) {
        System.out.println("receive OK: (sequence " + sequence + ", " + "type = " + type + ")");

        // When the previous state was 4, no OK type has any effect. Otherwise type 6 calls goBack
        // and type 21 only logs.
        if (GameCanvas.clientPrevState == 4) {
            if (type == 6) {
                return;
            }
        } else {


            if (type == 6) {
                GameCanvas.log("going back from receiveOK() ");
                GameCanvas.goBack();
            } else if (type == 21) {
                GameCanvas.log("SHIT!!!!!");

            }
        }



        return;

    }

    public static void receiveInput(byte sequence, byte limit) {
        System.out.println("receive INPUT: (sequence " + sequence + ", " + "limit = " + limit + ")");
    }

    public static void receiveGoodbye(byte sequence, byte state, int received, int sent) {
        System.out.println("receive GOODBYE: (sequence " + sequence + ", " + "state = " + state + ", " + "received = " + received + ", " + "sent = " + sent + ")");
    }

    public static void receiveMessage(byte sequence, int from, String text) {
        System.out.println("receive MESSAGE: (sequence " + sequence + ", " + "user " + from + ", " + "text = '" + text + "'" + ")");
    }

    public static void receiveGetData2(byte sequence, byte data[]) {
        System.out.println("receive GETDATA: (sequence " + sequence + ", " + "data = " + (data != null ? new String(data) : "null") + ")");

        GameCanvas.log("receiveGetData data.size : " + (data != null ? data.length : 0));


        try {

            // A null array makes the stream constructor throw, and fewer than four bytes make
            // readInt throw EOFException. Both are caught and logged, and the state handling below
            // still runs.
            ByteArrayInputStream bis = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bis);

            // readInt takes the first four bytes as a big-endian int; for example, bytes 00 00 01
            // 02 give 258. The value is only logged.
            int value = dis.readInt();
            GameCanvas.log("receiveGetData1 " + value);


            bis.close();
            dis.close();

        } catch (Exception e) {
            GameCanvas.log("exception " + e.toString());

        }



        // In state 1 the client calls setMode(0), logs the pack names and moves to state 3.
        if (GameCanvas.clientState == 1) {

            GameCanvas.setMode(0);

            for (int i = 0; i < GameCanvas.packNames.size(); i++) {
                GameCanvas.log("downloaded pack : " + i + " name: " + (String) GameCanvas.packNames.elementAt(i));
            }

            GameCanvas.clientState = 3;

        }

        // State 1 has just become 3, so this test cannot match after that branch, and at most one
        // branch runs per call. The raw bytes, not the parsed int, are passed on.
        if (GameCanvas.clientState == 6) {

            GameCanvas.log("receiveGetData() calling: PlayerProfile.showOnlineProfileForm(data);" );
            Profile.showOnlineProfileForm(data);

        }

    }

    public static void receiveJoin(byte sequence, int user, long room) {
        System.out.println("receive JOIN: (sequence " + sequence + ", " + "user " + user + ", " + "room = " + room + ")");
    }

    public static void receiveLeave(byte sequence, int user, long room) {
        System.out.println("receive LEAVE: (sequence " + sequence + ", " + "user " + user + ", " + "room = " + room + ")");
    }
}
