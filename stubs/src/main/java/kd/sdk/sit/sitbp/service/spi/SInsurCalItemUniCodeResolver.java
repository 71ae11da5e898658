// Stand-in of the SDK (kd.sdk), not the real thing.
package kd.sdk.sit.sitbp.service.spi;

/** Gives the unique code of a social-insurance calculation item of a category (e.g. "II", insurance items). */
public interface SInsurCalItemUniCodeResolver {
    String uniCode(String itemId);

    /** The resolver of the category: the code is the category followed by the item id. */
    static SInsurCalItemUniCodeResolver getResolverBy(String category) {
        return itemId -> category + itemId;
    }
}
