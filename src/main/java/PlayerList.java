/*
 * Keeps a fixed table of player rows for one game room, built from a PropertyMap and then kept
 * current by handleEvent. Each row holds six strings in the order actor number, user name, status,
 * skill, user id and lobby, as the join event fills them, and rows are found by comparing the
 * actor number in column 0. The table has maxPlayers live slots plus one spare slot that
 * removePlayer overwrites with the row it takes out. handleEvent also switches the room state and
 * copies poll settings into Globals.
 */
import java.util.Hashtable;

/**
 * Tracks the players of a game room.
 */
public final class PlayerList {
    private String gameName;

    /**
     * Room state: 1 is the default, event 3 sets 3 and event 4 sets 2; players are moved out of
     * the table on leave events only while it is 1.
     */
    public byte state = 1;

    private String[][] players;

    private int maxPlayers;

    protected PlayerList(PropertyMap props, ConfigSource relay) {
        gameName = (String) props.get(Globals.gameNameKey);
        props.get(Globals.flagsKey);
        ((Byte) props.get(Globals.stateKey)).byteValue();
        if (props.get(Globals.optionalStateKey) != null) {
            state = ((Byte) props.get(Globals.optionalStateKey));
        }
        maxPlayers = (Integer) props.get(Globals.maxPlayersKey);
        int reservedSlots = ((Integer) props.get(Globals.reservedSlotsKey)).intValue();
        int peerCount = ((Integer) props.get(Globals.sizeKey)).intValue();
        int masterID = ((Integer) props.get(Globals.lobbyKey)).intValue();
        int customOptions = ((Integer) props.get(Globals.tagKey)).intValue();
        String[] playerStrings = (String[]) props.get(Globals.playersKey);
        // the extra last slot keeps the most recently removed player
        players = new String[maxPlayers + 1][];
        // playerStrings is a flat array read in groups of six, one row per group; a trailing group
        // of fewer than six strings is ignored.
        for (int i = 0; i < playerStrings.length / 6; i++) {
            players[i] = new String[6];
            System.arraycopy(playerStrings, i * 6, players[i], 0, 6);
        }

        Globals.activePollFreq = Globals.pollFreq;
    }

    public final String getName() {
        return gameName;
    }

    /**
     * Scans only the first maxPlayers slots, skipping empty ones, so a row in the spare slot is
     * never found again; startIndex does not change the scan.
     */
    private int findPlayerIndex(String playerId, int startIndex) {
        int index = 0;
        String[] s = null;
        while (index < maxPlayers) {
            s = players[index];

            if (s != null && playerId.equals(s[0])) {
                return index;
            }
            index++;
        }
        return -1;
    }

    private void removePlayer(Integer actorNr) {
        int index;
        if ((index = findPlayerIndex(actorNr.toString(), 0)) != -1) {
            // Each removal overwrites the spare slot, so it only ever keeps the row removed last.
            players[maxPlayers] = players[index];
            players[index] = null;
        }
    }

    private void setPlayerStatus(Integer actorNr, int status) {
        int index;
        if ((index = findPlayerIndex(actorNr.toString(), 0)) != -1) {
            // Status is stored as a decimal string in column 2, the same column a joining player's
            // status goes into.
            players[index][2] = String.valueOf(status);
        }
    }

    final void handleEvent(int type, Hashtable data) {
        Integer actorNr = (Integer) data.get("ActorNr");
        switch (type) {
        // Events 0, 1, 2 and 10 set status 1, 2, 3 and 4; for 2 and 10 the status is written
        // before the row is moved, so the removed row keeps it.
        case 0:
            setPlayerStatus(actorNr, 1);
            break;
        case 1:
            setPlayerStatus(actorNr, 2);
            Integer modUniqueId = (Integer) data.get("Mod");
            if (modUniqueId != null) {
                modUniqueId.intValue();
            }
            break;
        case 2:
            setPlayerStatus(actorNr, 3);
            if (state == 1) {
                removePlayer(actorNr);
            }
            modUniqueId = (Integer) data.get("Mod");
            if (modUniqueId != null) {
                modUniqueId.intValue();
            }
            break;
        case 3:
            state = 3;
            break;
        case 4:
            state = 2;
            break;
        case 5:
            String status = (String) data.get("Status");
            if (status == null) {
                status = String.valueOf(1);
            }

            // A player already in a live slot is not added a second time; the match is on the
            // actor number only.
            String peerKey = String.valueOf(actorNr.intValue());
            String resp = null;
            for (int i = 0; i < maxPlayers; i++) {
                String[] temp = players[i];

                if (temp != null && peerKey.equals(temp[0])) { // peer already known
                    resp = temp[1];
                    break;
                }
            }
            if (resp != null) {
                Globals.gameScreen.onDebugMessage("joining player is known - not added again.");
                return;
            }

            String[] peerInfo = new String[6];
            peerInfo[0] = actorNr.toString();
            peerInfo[1] = (String) data.get("Username");
            peerInfo[2] = status;
            // A missing Skill entry throws NullPointerException before any slot is taken.
            peerInfo[3] = data.get("Skill").toString();
            peerInfo[4] = (String) data.get("UserID");
            peerInfo[5] = (String) data.get("Lobby");

            // Takes the first empty live slot, so slots freed by removals are reused before later
            // ones.
            int i = 0;
            while (i < maxPlayers && players[i] != null) {
                i++;
            }

            if (i == maxPlayers) {
                throw new IllegalStateException("Found no space for new player!");
            }

            players[i] = new String[6];
            System.arraycopy(peerInfo, 0, players[i], 0, 6);

            System.out.println("playerAdd done");
            break;
        case 10:
            setPlayerStatus(actorNr, 4);
            if (state == 1) {
                removePlayer(actorNr);
            }
            modUniqueId = (Integer) data.get("Mod");
            if (modUniqueId != null) {
                modUniqueId.intValue();
            }
            break;
        case 14:
            int maxObservers = ((Integer) data.get("ReservedSlots")).intValue();
            break;
        case 53:
            int i1;
            // Each poll value is copied only when it is zero or more, so a negative entry leaves
            // the current setting; a missing entry throws NullPointerException on unboxing.
            if ((i1 = ((Integer) data.get("PollFreq")).intValue()) >= 0) {
                Globals.pollFreq = i1;
            }
            if ((i1 = ((Integer) data.get("PollIdle")).intValue()) >= 0) {
                Globals.pollIdle = i1;
            }
            if ((i1 = ((Integer) data.get("PollMult")).intValue()) >= 0) {
                Globals.pollMult = i1;
            }
            break;
        }
    }
}
