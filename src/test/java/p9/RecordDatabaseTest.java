/*
 * Checks that withdrawal records are stored with the account and payee name masked and that status
 * changes read back, then checks the account masking rules.
 */
package p9;

import static org.junit.Assert.assertEquals;

import org.robolectric.RuntimeEnvironment;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RecordDatabaseTest {

    @Test
    public void withdrawRecordIsStoredMaskedAndStatusUpdates() {
        RecordDatabase db = new RecordDatabase(RuntimeEnvironment.getApplication());
        // The null last argument leaves the payee channel at alipay, as asserted below.
        long id = db.insertWithdraw("13812345678", 500, "pending", "张三丰", null);
        List<WithdrawRecord> records = db.getWithdrawRecords();
        assertEquals(1, records.size());
        WithdrawRecord r = records.get(0);
        assertEquals("138****5678", r.getAlipayAccount());
        assertEquals("张*丰", r.getPayeeName());
        assertEquals("alipay", r.payeeChannel);
        assertEquals("pending", r.getStatus());
        db.updateWithdrawStatus(id, "approved");
        assertEquals("已通过·待打款", WithdrawRecord.statusLabel(db.getWithdrawRecords().get(0).getStatus()));
    }

    @Test
    public void masksShortAndMailAccounts() {
        // Six characters keep the first and last, a mail address keeps its domain with the local
        // part starred, ten characters keep three in front and four behind, and blank input gives
        // an empty string.
        assertEquals("a***f", RecordDatabase.maskAccount("abcdef"));
        assertEquals("**@qq.com", RecordDatabase.maskAccount("ab@qq.com"));
        assertEquals("abc****ghij", RecordDatabase.maskAccount("abcdefghij"));
        assertEquals("", RecordDatabase.maskAccount("   "));
    }
}
