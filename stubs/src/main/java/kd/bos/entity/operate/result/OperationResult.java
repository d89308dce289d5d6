// Stand-in for the host platform: the outcome of an operation, filled by the host's runner.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {

    private boolean success;
    private final List<Message> messages = new ArrayList<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    /** The live list of messages, in the order they were reported. */
    public List<Message> getMessages() {
        return messages;
    }

    /** One message; level is free text such as "error", "warning" or "info". */
    public record Message(String level, Object billPkId, String text) {
    }
}
