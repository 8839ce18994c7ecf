/*
 * Fakes an expired trial by rewriting the date the first start stored, then checks that a new
 * start reports 0 days and blocks the paid features while Help, About and Exit still open.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class TrialTest {

    @Test
    public void anExpiredTrialBlocksGameScoresChatAndSoundButNotHelpAboutAndExit() throws Exception {
        new Phone();
        // the first start recorded its date: move it back past the 30 days
        ByteArrayOutputStream date = new ByteArrayOutputStream();
        // 31 days is 2,678,400,000 ms, past the int limit of 2,147,483,647, so the long literal
        // keeps the product from overflowing.
        new DataOutputStream(date).writeLong(System.currentTimeMillis() - 31L * 24 * 60 * 60 * 1000);
        RecordStore trial = RecordStore.openRecordStore("trial", false);
        trial.setRecord(1, date.toByteArray(), 0, 8);
        trial.closeRecordStore();

        Phone phone = new Phone();
        assertEquals("Trial version: 0 days left.", phone.notice);
        for (String item : new String[]{"New Game", "High Scores", "Chat", "Sound On"}) {
            phone.choose(item);
            // The pause gives a blocked item time to show a screen; the menu must still be
            // current, and the sound label stays unchanged.
            Thread.sleep(300);
            assertTrue(item, phone.current() == phone.midlet.menu);
        }
        assertEquals("Sound On", phone.midlet.menu.getMessage(3));
        for (String item : new String[]{"Help", "About", "Exit"}) {
            phone.choose(item);
            phone.shows(item);
        }
    }
}
