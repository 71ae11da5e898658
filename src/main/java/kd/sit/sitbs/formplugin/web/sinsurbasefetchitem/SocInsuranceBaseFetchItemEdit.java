package kd.sit.sitbs.formplugin.web.sinsurbasefetchitem;

import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

/**
 * <p>社保基数提取项管理-单据编辑</p>
 */
public class SocInsuranceBaseFetchItemEdit extends HRDataBaseEdit {

}
