class ScreenMetrics {

    /**
     * Math.min(120, 160) is 120, so the value is 100 before conversion by FixedMath.toFixed.
     */
    static final int projectionScale = FixedMath.toFixed(Math.min(120, 160) - 20);

}
