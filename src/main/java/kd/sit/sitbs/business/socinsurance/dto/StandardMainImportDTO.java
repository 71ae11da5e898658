/*
 * Carries the header fields of one imported social insurance standard as a mutable bean, written
 * and read through plain getters and setters; toString gives a one-line text view of most of them.
 */
package kd.sit.sitbs.business.socinsurance.dto;

import java.util.Date;

import kd.bos.dataentity.entity.LocaleString;

/** The header of one imported social insurance standard. */
public class StandardMainImportDTO {
    /**
     * Starts at 0, the int default, whereas the boxed id and org fields start as null.
     */
    private int rowNum;
    private Long boId;
    private String number;
    /**
     * Name and description are LocaleString values, which hold text per language, while
     * generalenName is a plain String.
     */
    private LocaleString name;
    private String generalenName;
    private Long createOrg;
    private Long insurArea;
    /**
     * The start and end dates are java.util.Date objects; the setters store the reference given
     * and the getters return it as is.
     */
    private Date bsed;
    private Date bsled;
    private String ctrlStrategy;
    private LocaleString description;
    private Long creator;
    private Date createtime;
    /**
     * Kept as text rather than a boolean.
     */
    private String enable;

    public int getRowNum() {
        return rowNum;
    }

    public void setRowNum(int rowNum) {
        this.rowNum = rowNum;
    }

    public Long getBoId() {
        return boId;
    }

    public void setBoId(Long boId) {
        this.boId = boId;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public String getGeneralenName() {
        return generalenName;
    }

    public void setGeneralenName(String generalenName) {
        this.generalenName = generalenName;
    }

    public Long getCreateOrg() {
        return createOrg;
    }

    public void setCreateOrg(Long createOrg) {
        this.createOrg = createOrg;
    }

    public Long getInsurArea() {
        return insurArea;
    }

    public void setInsurArea(Long insurArea) {
        this.insurArea = insurArea;
    }

    public Date getBsed() {
        return bsed;
    }

    public void setBsed(Date bsed) {
        this.bsed = bsed;
    }

    public Date getBsled() {
        return bsled;
    }

    public void setBsled(Date bsled) {
        this.bsled = bsled;
    }

    public String getCtrlStrategy() {
        return ctrlStrategy;
    }

    public void setCtrlStrategy(String ctrlStrategy) {
        this.ctrlStrategy = ctrlStrategy;
    }

    public LocaleString getDescription() {
        return description;
    }

    public void setDescription(LocaleString description) {
        this.description = description;
    }

    public Long getCreator() {
        return creator;
    }

    public void setCreator(Long creator) {
        this.creator = creator;
    }

    public Date getCreatetime() {
        return createtime;
    }

    public void setCreatetime(Date createtime) {
        this.createtime = createtime;
    }

    public String getEnable() {
        return enable;
    }

    public void setEnable(String enable) {
        this.enable = enable;
    }

    @Override
    public String toString() {
        // Leaves out generalenName, description, creator and createtime; name prints through
        // LocaleString's own toString, and unset fields print as "null".
        return "StandardMainImportDTO{rowNum=" + rowNum + ", boId=" + boId + ", number=" + number + ", name=" + name
                + ", createOrg=" + createOrg + ", insurArea=" + insurArea + ", bsed=" + bsed + ", bsled=" + bsled
                + ", ctrlStrategy=" + ctrlStrategy + ", enable=" + enable + "}";
    }
}
