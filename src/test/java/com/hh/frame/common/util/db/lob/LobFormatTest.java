package com.hh.frame.common.util.db.lob;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.hh.frame.mask.LobMaskTool;

import java.io.File;
import java.io.RandomAccessFile;
import java.io.StringReader;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * CLOB在数据文件中的格式:reader2File按段writeUTF并返回段数,与OraImpCsv/DmImpCsv的readUTF循环、LobUtil和CLOB脱敏读写一致
 */
public class LobFormatTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void clobIsWrittenAsUtfChunks() throws Exception {
        StringBuilder sb = new StringBuilder("前缀");
        // Mixes CJK, a surrogate-pair emoji and a newline. The loop stops at exactly 20000 chars:
        // 2 + 6 × 3333.
        while (sb.length() < 20000) {
            sb.append("汉字😀a\n");
        }
        String text = sb.toString();
        File dat = tmp.newFile("1.dat");
        LobDbRead lobRead = new LobDbRead(dat, 0);
        // Empty text writes zero segments.
        assertEquals(0, lobRead.reader2File(new StringReader("")));
        long pos = lobRead.getCurPos();
        int times = lobRead.reader2File(new StringReader(text));
        lobRead.close();
        // Readers must call readUTF exactly this many times from pos.
        assertEquals(3, times);
        // 与OraImpCsv读对象类型中CLOB属性的方式相同
        StringBuilder read = new StringBuilder();
        try (RandomAccessFile raf = new RandomAccessFile(dat, "r")) {
            raf.seek(pos);
            for (int i = 0; i < times; i++) {
                read.append(raf.readUTF());
            }
        }
        assertEquals(text, read.toString());
        assertEquals(text, LobUtil.getStringFromFile(dat, pos, times));

        File maskDat = tmp.newFile("1_mask.dat");
        // An empty param masks every character. 7 is the seed.
        String[] masked = new LobMaskTool("", false, 7).mask(dat, maskDat, pos + "_" + times).split("_");
        String maskedText = LobUtil.getStringFromFile(maskDat, Long.valueOf(masked[0]), Integer.valueOf(masked[1]));
        // Masking keeps the character count but changes the content.
        assertEquals(text.length(), maskedText.length());
        assertNotEquals(text, maskedText);
    }
}
