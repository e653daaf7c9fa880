/*
 * Keeps high scores in the record store "Scores", opening and closing it on each call. loadScores
 * reads every record, splits it at the '|', and insertion-sorts the pairs by numeric score.
 * addScore writes "score|name" either as a new record or over the first record whose score text
 * equals the given one.
 */
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

// The local high scores: one record "score|name" each, in the record store "Scores".
public final class ScoreStore
{
  // Returns name and score pairs, lowest score first.
  public final String[][] loadScores()
  {
    Vector localVector = new Vector();
    try {
      RecordStore localRecordStore = RecordStore.openRecordStore("Scores", true);
      RecordEnumeration localRecordEnumeration = localRecordStore.enumerateRecords(null, null, false);
      while (localRecordEnumeration.hasNextElement()) {
        String str = new String(localRecordEnumeration.nextRecord());
        int i = str.indexOf('|');
        String[] arrayOfString = { str.substring(i + 1), str.substring(0, i) };
        // The insertion point goes after every entry with a lower or equal score, so equal scores
        // keep enumeration order; e.g. 5 and 9 with a new 5 give 5, 5, 9. Any exception, such as a
        // non-numeric score, stops reading and returns the pairs sorted so far.
        int j = 0;
        while ((j < localVector.size()) && (Integer.parseInt(((String[])localVector.elementAt(j))[1]) <= Integer.parseInt(arrayOfString[1]))) j++;
        localVector.insertElementAt(arrayOfString, j);
      }
      localRecordStore.closeRecordStore();
    } catch (Exception localException) {
    }
    String[][] arrayOfString = new String[localVector.size()][];
    localVector.copyInto(arrayOfString);
    return arrayOfString;
  }

  // Adds a score; scoreToReplace (when not null) names the score whose record it takes.
  public final void addScore(String paramScore, String paramScoreToReplace, String paramName) throws Exception
  {
    RecordStore localRecordStore = RecordStore.openRecordStore("Scores", true);
    try {
      byte[] arrayOfByte = (paramScore + "|" + paramName).getBytes();
      int i = -1;
      RecordEnumeration localRecordEnumeration = localRecordStore.enumerateRecords(null, null, false);
      // Searches only when a score to replace is given, and stops at the first exact match of the
      // score text; with no match the score is appended.
      while ((paramScoreToReplace != null) && (i == -1) && localRecordEnumeration.hasNextElement()) {
        int j = localRecordEnumeration.nextRecordId();
        String str = new String(localRecordStore.getRecord(j));
        if (str.substring(0, str.indexOf('|')).equals(paramScoreToReplace)) i = j;
      }
      if (i == -1) localRecordStore.addRecord(arrayOfByte, 0, arrayOfByte.length);
      else localRecordStore.setRecord(i, arrayOfByte, 0, arrayOfByte.length);
    } finally {
      // Closing in finally releases the store even when a write fails, and the exception still
      // reaches the caller.
      localRecordStore.closeRecordStore();
    }
  }
}
