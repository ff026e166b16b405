// Stand-in for the host platform: the Donothing operation kind.
package kd.bos.entity.operate;

import kd.bos.form.operate.FormOperate;

public class Donothing extends FormOperate {
    public Donothing(String operateKey) {
        super(operateKey);
    }
}
