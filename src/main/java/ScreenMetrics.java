class ScreenMetrics {

    /**
     * Math.min(120, 160) is 120, so the value is 100 before conversion by Fixed.toFixed.
     */
    static final int marginSize = Fixed.toFixed(Math.min(120, 160) - 20);

}
