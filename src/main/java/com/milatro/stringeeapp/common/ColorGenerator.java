package com.milatro.stringeeapp.common;

/**
 * Fixed palette of avatar background colours; an index past the end wraps round.
 */
public class ColorGenerator {
    public static final ColorGenerator DEFAULT = new ColorGenerator(new int[]{
            0xfff16364, 0xfff58559, 0xfff9a43e, 0xffe4c62e, 0xff67bf74,
            0xff59a2be, 0xff2093cd, 0xffad62a7, 0xff805781
    });

    private final int[] colors;

    private ColorGenerator(int[] colors) {
        this.colors = colors;
    }

    public int getColorByIndex(int index) {
        return colors[Math.floorMod(index, colors.length)];
    }
}
