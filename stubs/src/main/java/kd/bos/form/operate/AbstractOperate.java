// Stand-in for the host platform: an operation invoked from a form (source of the operation events).
package kd.bos.form.operate;

import java.util.HashMap;
import java.util.Map;

public class AbstractOperate {

    private final String operateKey;
    private final Map<String, Object> parameter = new HashMap<>();

    public AbstractOperate(String operateKey) {
        this.operateKey = operateKey;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public Map<String, Object> getParameter() {
        return parameter;
    }
}
