import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * The player's settings and score tables, kept in record 1 of the record store "game".
 */
final class Settings {
    private static final int RECORD = 1;

    boolean soundOn;
    boolean vibrateOn;
    boolean musicOn;
    int difficulty;
    boolean hintsOn;
    int[] scores = new int[10];
    String[] slotNames = new String[10];
    String[] altSlotNames = new String[10];

    /**
     * Reads the settings, and the score tables too when scores is true. With no record the
     * settings are off, the names empty and the scores zero.
     */
    void apply(boolean scores) {
        byte[] data = null;
        try {
            RecordStore store = RecordStore.openRecordStore("game", true);
            if(store.getNextRecordID() > RECORD) {
                data = store.getRecord(RECORD);
            }

            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            DataInputStream in = data == null ? null : new DataInputStream(new ByteArrayInputStream(data));
            this.soundOn = in != null && in.readBoolean();
            this.vibrateOn = in != null && in.readBoolean();
            this.musicOn = in != null && in.readBoolean();
            this.difficulty = in == null ? 0 : in.readInt();
            this.hintsOn = in != null && in.readBoolean();
            Prefs.bits = in == null ? 0 : in.readInt();
            Prefs.showHints = this.hintsOn;
            if(scores) {
                for(int slot = 0; slot < 10; ++slot) {
                    this.slotNames[slot] = in == null ? "" : in.readUTF();
                    this.altSlotNames[slot] = in == null ? "" : in.readUTF();
                    this.scores[slot] = in == null ? 0 : in.readInt();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the settings, Prefs.bits and the score tables, and shows the hints setting to the
     * icon markers.
     */
    void refresh() {
        Prefs.showHints = this.hintsOn;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeBoolean(this.soundOn);
            out.writeBoolean(this.vibrateOn);
            out.writeBoolean(this.musicOn);
            out.writeInt(this.difficulty);
            out.writeBoolean(this.hintsOn);
            out.writeInt(Prefs.bits);
            for(int slot = 0; slot < 10; ++slot) {
                out.writeUTF(this.slotNames[slot] == null ? "" : this.slotNames[slot]);
                out.writeUTF(this.altSlotNames[slot] == null ? "" : this.altSlotNames[slot]);
                out.writeInt(this.scores[slot]);
            }

            GameContext.saveSettings(bytes.toByteArray(), RECORD);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
