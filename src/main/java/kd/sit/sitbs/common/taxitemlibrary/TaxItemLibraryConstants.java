package kd.sit.sitbs.common.taxitemlibrary;

/**
 * Constants of the tax item library.
 */
public final class TaxItemLibraryConstants {
    /** The preset split algorithm "不分摊" (no split). */
    public static final Long NONESPLIT_ID = 1010L;

    private TaxItemLibraryConstants() {
    }
}
