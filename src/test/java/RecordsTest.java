/*
 * Checks the record layout of the store named SimbadC and a round trip through it. Fields on cGame
 * are set and saveRecords writes sections 1 to 4; the raw records are then read back as decimal
 * text at fixed ids. Finally, the fields are overwritten, and loadRecords, called between
 * openStore and closeStore, must restore them.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class RecordsTest {

  @Test
  public void theRecordsKeepTheirLayoutAndReadBackWhatWasWritten() throws Throwable {
    Host.inGame(RecordsTest.class, "records");
  }

  /**
   * Records hold decimal text, decoded with the platform's default charset.
   */
  static String record(RecordStore store, int id) throws Exception {
    return new String(store.getRecord(id));
  }

  static void records() throws Exception {
    Host.waitSoundQuestion();
    cGame.soundEnabled[0] = true;
    cGame.bestScores[3] = 700;
    cGame.bestTimes[9] = 42;
    cGame.savedHero = 0;
    cGame.levelIndex = 5;
    cGame.keyRightCode = 57;
    for (int section = 1; section <= 4; section++) {
      cGame.saveRecords(section);
    }
    RecordStore store = RecordStore.openRecordStore("SimbadC", false);
    // Scores sit at id 2 + index, so id 2 is bestScores[0] and id 5 is bestScores[3]; times run to
    // id 21 for bestTimes[9]; 22 and 23 are savedHero and levelIndex.
    assertEquals(30, store.getNumRecords());
    assertEquals("1", record(store, 1));
    assertEquals("700", record(store, 5));
    assertEquals("-1", record(store, 2));
    assertEquals("42", record(store, 21));
    assertEquals("0", record(store, 22));
    assertEquals("5", record(store, 23));
    assertEquals("57", record(store, 27));
    store.closeRecordStore();
    cGame.soundEnabled[0] = false;
    cGame.bestScores[3] = -1;
    cGame.bestTimes[9] = 999;
    cGame.levelIndex = 1;
    cGame.keyRightCode = 54;
    // Reset to 0 so the assertion shows that loadRecords recounts completed levels from the
    // records it reads.
    cGame.completedCount = 0;
    cGame.openStore();
    cGame.loadRecords();
    cGame.closeStore();
    assertEquals(true, cGame.soundEnabled[0]);
    assertEquals(700, cGame.bestScores[3]);
    assertEquals(42, cGame.bestTimes[9]);
    assertEquals(5, cGame.levelIndex);
    assertEquals(57, cGame.keyRightCode);
    assertEquals("completed levels counted", 1, cGame.completedCount);
  }
}
