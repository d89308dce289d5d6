// Replacement for the framework layer: base of the validators an operation runs before its service.
package kd.tmc.fbp.business.validate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;

public abstract class AbstractTmcBizOppValidator {

    /** How much a message weighs: errors stop the operation, warnings do not. */
    public enum Level {
        ERROR,
        WARNING
    }

    /** One message about one bill, as the host reads it after run. */
    public record Message(Level level, ExtendedDataEntity entity, String text) {
    }

    protected ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[0];

    private OperateOption option;

    private final List<Message> messages = new ArrayList<>();

    /** Fields the bills must be loaded with; subclasses add to the returned list. */
    public List<String> getSelector() {
        return new ArrayList<>();
    }

    public abstract void validate(ExtendedDataEntity[] dataEntities);

    public OperateOption getOption() {
        return option;
    }

    // Host side: the operation's option, set before run.
    public void setOption(OperateOption option) {
        this.option = option;
    }

    /** Host entry: validates the bills and returns the messages of this run. */
    public List<Message> run(ExtendedDataEntity[] entities) {
        messages.clear();
        dataEntities = entities;
        validate(entities);
        return getMessages();
    }

    public List<Message> getMessages() {
        return Collections.unmodifiableList(new ArrayList<>(messages));
    }

    protected void addErrorMessage(ExtendedDataEntity entity, String message) {
        messages.add(new Message(Level.ERROR, entity, message));
    }

    // The project uses it for refusals ("... not allowed"), so it weighs as an error.
    protected void addMessage(ExtendedDataEntity entity, String message) {
        messages.add(new Message(Level.ERROR, entity, message));
    }

    protected void addWarningMessage(ExtendedDataEntity entity, String message) {
        messages.add(new Message(Level.WARNING, entity, message));
    }
}
