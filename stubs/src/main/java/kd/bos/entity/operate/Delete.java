// Stand-in for the host platform: the Delete operation kind.
package kd.bos.entity.operate;

import kd.bos.form.operate.FormOperate;

public class Delete extends FormOperate {
    public Delete(String operateKey) {
        super(operateKey);
    }
}
