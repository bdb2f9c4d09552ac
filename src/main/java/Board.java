/*
 * Loads and stores the top-5 table and the player's record as one byte record in the device record
 * store. The constructor reads record 1 once, and save() rewrites the whole table in the same
 * field order, so the two must change together. Any exception in either ends the call silently.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * The top-5 table and the player's record "name::email::country::", kept in one record of the
 * record store named by game.recordKey.
 */
public final class Board {
    FormulaFirestorm game;
    int[] scores;
    String[] names;
    /**
     * Null means there is no player record; it is saved as a false flag with no string after it.
     */
    String recordData;

    Board(FormulaFirestorm game) {
        this.game = game;
        scores = new int[5];
        names = new String[5];
        try {
            RecordStore store = RecordStore.openRecordStore(game.recordKey, true);
            if (store.getNumRecords() > 0) {
                // Record 1 holds five score and name pairs, then a flag telling whether recordData
                // follows.
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                for (int i = 0; i < scores.length; i++) {
                    scores[i] = in.readInt();
                    names[i] = in.readUTF();
                }
                if (in.readBoolean()) {
                    recordData = in.readUTF();
                }
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    final void save() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            for (int i = 0; i < scores.length; i++) {
                out.writeInt(scores[i]);
                // A null name is written as an empty string, so after a reload that slot holds ""
                // rather than null.
                out.writeUTF(names[i] == null ? "" : names[i]);
            }
            out.writeBoolean(recordData != null);
            if (recordData != null) {
                out.writeUTF(recordData);
            }
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(game.recordKey, true);
            // On an empty store the added record becomes record 1, which the constructor reads;
            // later saves overwrite it in place.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }
}
