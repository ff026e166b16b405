// Stand-in for the host platform: the SaveAndNew operation kind.
package kd.bos.entity.operate;

import kd.bos.form.operate.FormOperate;

public class SaveAndNew extends FormOperate {
    public SaveAndNew(String operateKey) {
        super(operateKey);
    }
}
