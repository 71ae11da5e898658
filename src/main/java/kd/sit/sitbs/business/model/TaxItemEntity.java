package kd.sit.sitbs.business.model;

/**
 * A tax item offered to a template (id and name of a sitbs_taxitem); kept as JSON in the
 * page cache of the template form.
 */
public class TaxItemEntity {
    private Long id;
    private String name;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
