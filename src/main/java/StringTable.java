/*
 * Fills the 192-entry strings array from a resource made of two UTF strings: all the text joined
 * together, then one char per string giving that string's length. It throws IOException if the
 * resource is missing or the count of lengths is not 192.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class StringTable {

    public static String[] strings = new String[192];


    //讀其字串資料讀入到物件中。
    //定義字串資料讀入串流物件。
    //接連每個字串長度累積，字串資料儲存在第一個字串，單位字串長度儲存在第二個字串，放置在位置陣列當中。
    //單位字串長度轉成數值，依每個字串位置依序，擷取字串資料，放置在全域變數當中。
    public static void load(String path) throws IOException {
        InputStream resourceAsStream = strings.getClass().getResourceAsStream(path);
        if (resourceAsStream == null) {
            throw new IOException(new StringBuffer().append(path).append(": File not found").toString());
        }
        DataInputStream stream = new DataInputStream(resourceAsStream);
        // readUTF limits each part to 65535 encoded bytes.
        String charData = stream.readUTF();
        String lengths = stream.readUTF();
        stream.close();
        int length = lengths.length();
        if (length != 192) {
            throw new IOException(new StringBuffer().append("Wrong string count: ").append(length).toString());
        }

        int offset = 0;
        for (int index = 0; index < 192; index++) {
            // Lengths 3 and 5 give strings[0] as chars 0 to 3 and strings[1] as chars 3 to 8 of
            // charData.
            int size = lengths.charAt(index) & 0xffff;
            strings[index] = charData.substring(offset, offset + size);
            offset += size;
        }
    }
}
