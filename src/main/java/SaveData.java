/*
 * Keeps the sound setting and a saved game in one record store of six records, opening and closing
 * the store around each operation. The constructor creates the store on first run, and every
 * record then holds the single byte -1. Record 1 is the sound flag (-1 means on), record 2 the
 * saved-game flag (0 means saved), record 3 the storyId, records 4 and 5 the two answerFlags
 * arrays, and record 6 the attempts bytes.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class SaveData {

	//record store holding the sound setting and the saved game
	RecordStore store;

	public SaveData() {
		initStore();
	}

	private void initStore() {
		try {
			// Opening without create throws RecordStoreNotFoundException only when the store is
			// missing, and that branch seeds it.
			store = RecordStore.openRecordStore("rwyljnsamsara", false);
			store.closeRecordStore();
		} catch (RecordStoreNotFoundException e) {
			try{
				store = RecordStore.openRecordStore("rwyljnsamsara", true);
				byte[] initialRecord = { -1 };
				// In a new store, records get ids 1 to 6 in the order they are added, and the
				// other methods rely on exactly these six ids.
				for(int i = 1; i <=6; i++)
					store.addRecord(initialRecord, 0, 1);
				store.closeRecordStore();
			} catch (Exception ex) {	}
		} catch (RecordStoreException e) {	}
	}

	//Get State
	public final boolean isSoundOn() {
		byte[] soundON = null;
		try {
			store = RecordStore.openRecordStore("rwyljnsamsara", false);
			soundON = store.getRecord(1);
			store.closeRecordStore();
		} catch (Exception ex) {
                ex.printStackTrace();
                System.out.println("Get sound false");
        }
        // A failed open or read leaves soundON null and reports sound off, while a freshly seeded
        // store reports on because its byte is -1.
        if(soundON != null) {
        	if(soundON[0] == -1)
        		return true;
        	else
        		return false;
		} else
			return false;
	}

	//Set State
	public final void setSoundOn(boolean isOn) {
		// store stays null when initStore never opened the record store, and then the setting is
		// not written.
		if (store != null) {
			byte[] _byteSound = { (byte) (isOn ? -1 : 0) };
			try {
				store = RecordStore.openRecordStore("rwyljnsamsara", false);
				store.setRecord(1, _byteSound, 0, 1);
				store.closeRecordStore();
			} catch (RecordStoreFullException e) {
				e.printStackTrace();
			} catch (RecordStoreException e) {
				e.printStackTrace();
			}
		}
	}
	
	public final void saveState() {
		try {
			store = RecordStore.openRecordStore("rwyljnsamsara", false);

			// Serialize game-specific data
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			DataOutputStream dataOutputStream = new DataOutputStream(outputStream);
			// DataOutputStream stores storyId as four big-endian bytes, which loadState reads back
			// with readInt.
			dataOutputStream.writeInt(Game.canvas.storyId);

			byte[] _byteState = outputStream.toByteArray();
			store.setRecord(3, _byteState, 0, _byteState.length);
			store.setRecord(4, Game.canvas.answerFlags[0], 0, Game.canvas.answerFlags[0].length);
			store.setRecord(5, Game.canvas.answerFlags[1], 0, Game.canvas.answerFlags[1].length);
            store.setRecord(6, Game.canvas.attempts, 0, Game.canvas.attempts.length);
            for(int i = 0; i < Game.canvas.attempts.length; i++){
                System.out.println(Game.canvas.attempts[i]);
            }
			// Set saved game flag
			byte[] _saved = { (byte) (0) };
			// The flag is written after the data records, so an exception in any of them skips
			// this write.
			store.setRecord(2, _saved, 0, 1);
			
			store.closeRecordStore();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	// whether a saved game exists
    public final boolean hasSavedGame() {
        try {
            store = RecordStore.openRecordStore("rwyljnsamsara", false);
            byte[] savedGame = store.getRecord(2);
            store.closeRecordStore();
            
            // Only 0 counts as saved; the seeded -1 and any failure to open or read give false.
            if (savedGame != null && savedGame[0] == 0)
                return true;
            return false;
            
        } catch (Exception ex) {return false;}
    }
	
	public final void loadState() {
		try {
			store = RecordStore.openRecordStore("rwyljnsamsara", false);

			// Before any save, record 3 is one byte long, so readInt fails and the catch below
			// handles it.
			ByteArrayInputStream inputStream = new ByteArrayInputStream(store.getRecord(3));
			DataInputStream dataInputStream = new DataInputStream(inputStream);
			Game.canvas.storyId = dataInputStream.readInt();
			// The arrays are replaced by the record contents, so their lengths become whatever was
			// stored.
			Game.canvas.answerFlags[0] =store.getRecord(4);
			Game.canvas.answerFlags[1] =store.getRecord(5);
            Game.canvas.attempts = store.getRecord(6);
            for(int i = 0; i < Game.canvas.attempts.length; i++){
                System.out.println(Game.canvas.attempts[i]);
            }
			store.closeRecordStore();
		} catch (Exception ex) {
			ex.printStackTrace();
			// The failure may come after the store was opened, so it is closed here; a failing
			// close is ignored.
			try {
				store.closeRecordStore();
			} catch (Exception e) {	}
		}
	}

}
