/*
 * Hides the bill's main toolbar, tbmain, after every data binding, so a reload of the bill does
 * not bring the menu back.
 */
package kd.bos.ext.fircm.formplugin;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;

/**
 * 从信用变更日志查看来源单据时，隐藏单据的菜单栏
 */
public class CreditHideBillMenuPlugin extends AbstractBillPlugIn {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.getView().setVisible(Boolean.FALSE, "tbmain");
    }
}
