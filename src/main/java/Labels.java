/**
 * Copies of StringTable entries 113 to 128, captured once at class load.
 */
public class Labels {
    static String menuTitle;
    static String helpText;
    static String buttonText;
    static String statusText;
    static final String[] menuItems = { (StringTable.strings[113]), (StringTable.strings[114]),
        (StringTable.strings[115]), (StringTable.strings[116]), (StringTable.strings[117]),
        (StringTable.strings[118]), (StringTable.strings[119]), (StringTable.strings[120]),
        (StringTable.strings[121])};
    static final String[] menuHints = { (StringTable.strings[122]), (StringTable.strings[123]),
        (StringTable.strings[124]), (StringTable.strings[125]), (StringTable.strings[126]),
        (StringTable.strings[127]),(StringTable.strings[128])};

    /**
     * Must run again after StringTable.strings changes; the arrays are final but their elements
     * are refilled.
     */
    static void initStrings() {
        menuItems[0]=(StringTable.strings[113]);
        menuItems[1]=(StringTable.strings[114]);
        menuItems[2]=(StringTable.strings[115]);
        menuItems[3]=(StringTable.strings[116]);
        menuItems[4]=(StringTable.strings[117]);
        menuItems[5]=(StringTable.strings[118]);
        menuItems[6]=(StringTable.strings[119]);
        menuItems[7]=(StringTable.strings[120]);
        menuItems[8]=(StringTable.strings[121]);
        menuHints[0]=(StringTable.strings[122]);
        menuHints[1]=(StringTable.strings[123]);
        menuHints[2]=(StringTable.strings[124]);
        menuHints[3]=(StringTable.strings[125]);
        menuHints[4]=(StringTable.strings[126]);
        menuHints[5]=(StringTable.strings[127]);
        menuHints[6]=(StringTable.strings[128]);
    }
}
