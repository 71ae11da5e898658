// Stand-in of the sister module (kd.sit.sitbp), not the real thing.
package kd.sit.sitbp.common.api;

/** The unique code of a calculation item of a category ("TI" for tax items): the category and the item's id. */
public interface TaxCalItemUniCodeResolver {
    String uniCode(String id);

    static TaxCalItemUniCodeResolver getResolverBy(String category) {
        return id -> category + "_" + id;
    }
}
