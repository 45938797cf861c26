/**
 * Holds display strings copied from fixed StringTable.strings indices: nine ending titles from 113
 * to 121 and seven city names from 122 to 128.
 */
public class Labels {
    static String levelResultText;
    static String shotDownText;
    static String cityWipedOutText;
    static String cityFallenText;
    /**
     * Filled when the class initializes, so StringTable.strings must already hold these entries by
     * then.
     */
    static final String[] endingTitles = { (StringTable.strings[113]), (StringTable.strings[114]),
        (StringTable.strings[115]), (StringTable.strings[116]), (StringTable.strings[117]),
        (StringTable.strings[118]), (StringTable.strings[119]), (StringTable.strings[120]),
        (StringTable.strings[121])};
    static final String[] cityNames = { (StringTable.strings[122]), (StringTable.strings[123]),
        (StringTable.strings[124]), (StringTable.strings[125]), (StringTable.strings[126]),
        (StringTable.strings[127]),(StringTable.strings[128])};

    /**
     * The arrays are final but their slots are not, so calling this after StringTable.strings
     * changes replaces the copies taken at class initialization.
     */
    static void initStrings() {
        endingTitles[0]=(StringTable.strings[113]);
        endingTitles[1]=(StringTable.strings[114]);
        endingTitles[2]=(StringTable.strings[115]);
        endingTitles[3]=(StringTable.strings[116]);
        endingTitles[4]=(StringTable.strings[117]);
        endingTitles[5]=(StringTable.strings[118]);
        endingTitles[6]=(StringTable.strings[119]);
        endingTitles[7]=(StringTable.strings[120]);
        endingTitles[8]=(StringTable.strings[121]);
        cityNames[0]=(StringTable.strings[122]);
        cityNames[1]=(StringTable.strings[123]);
        cityNames[2]=(StringTable.strings[124]);
        cityNames[3]=(StringTable.strings[125]);
        cityNames[4]=(StringTable.strings[126]);
        cityNames[5]=(StringTable.strings[127]);
        cityNames[6]=(StringTable.strings[128]);
    }
}
