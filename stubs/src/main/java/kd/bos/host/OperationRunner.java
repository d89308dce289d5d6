// Stand-in for the host platform: runs a bill operation (save, submit, audit, ...) with the validators and service its entity's metadata registers.
package kd.bos.host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.BillChangeHistoryHelper;

public final class OperationRunner {

    /** billstatus each standard operation leaves; save keeps the status, delete removes the bill. */
    private static final Map<String, String> STATUS_AFTER = Map.of(
            "submit", "B", "unsubmit", "A", "audit", "C", "unaudit", "A");

    private static final Set<String> STANDARD = Set.of("save", "submit", "unsubmit", "audit", "unaudit", "delete");

    /** Fields every operation loads besides what the validators and service ask for. */
    private static final List<String> ALWAYS_LOADED = List.of("id", "billno", "billstatus");

    private static final Map<String, JsonObject> OPERATIONS = new ConcurrentHashMap<>();

    private OperationRunner() {
    }

    /**
     * True when the runner can run the operation: a standard one, or one the metadata registers
     * without a "type" (typed ones, such as new entry rows, are the form's own).
     */
    public static boolean hasOperation(String entity, String opKey) {
        JsonObject op = operations(entity).getAsJsonObject(opKey);
        return op != null ? !op.has("type") : STANDARD.contains(opKey);
    }

    /** Runs the operation on stored bills, loaded with the fields the validators and service ask for. */
    public static OperationResult execute(String opKey, String entity, Object[] pks, OperateOption option) {
        return execute(opKey, entity, pks, null, option);
    }

    /** Runs the operation on the given bills as they are (e.g. a form's data); save stores them. */
    public static OperationResult execute(String opKey, String entity, DynamicObject[] bills, OperateOption option) {
        return execute(opKey, entity, null, bills, option);
    }

    // Either pks (bills to load) or the bills themselves.
    private static OperationResult execute(String opKey, String entity, Object[] pks, DynamicObject[] bills,
            OperateOption option) {
        OperationResult result = new OperationResult();
        if (!hasOperation(entity, opKey)) {
            return fail(result, null, "Operation '" + opKey + "' is not registered on " + entity + ".");
        }
        List<AbstractTmcBizOppValidator> validators = validators(entity, opKey, option);
        AbstractTmcBizOppService service = service(entity, opKey);
        Object[] given = pks != null ? pks : bills;
        if (given == null || given.length == 0) {
            result.setSuccess(true);
            return result;
        }
        if (pks != null) {
            PartialBill partial = new PartialBill(entity, selector(validators, service));
            List<DynamicObject> loaded = new ArrayList<>(pks.length);
            for (Object pk : new LinkedHashSet<>(Arrays.asList(pks))) {
                DynamicObject stored = DataStore.load(entity, pk);
                if (stored == null) {
                    result.getMessages().add(new OperationResult.Message("error", pk,
                            "Bill " + pk + " of " + entity + " does not exist."));
                } else {
                    loaded.add(partial.load(stored));
                }
            }
            if (!result.getMessages().isEmpty()) {
                return result;
            }
            bills = loaded.toArray(new DynamicObject[0]);
        }
        return run(opKey, entity, bills, validators, service, result);
    }

    private static OperationResult run(String opKey, String entity, DynamicObject[] bills,
            List<AbstractTmcBizOppValidator> validators, AbstractTmcBizOppService service, OperationResult result) {
        ExtendedDataEntity[] entities = new ExtendedDataEntity[bills.length];
        for (int i = 0; i < bills.length; i++) {
            entities[i] = new ExtendedDataEntity(bills[i]);
        }
        boolean error = false;
        for (AbstractTmcBizOppValidator validator : validators) {
            List<AbstractTmcBizOppValidator.Message> messages;
            try {
                messages = validator.run(entities);
            } catch (KDException e) {
                // A validator that throws stops the whole operation with its message.
                return fail(result, null, e.getMessage());
            }
            for (AbstractTmcBizOppValidator.Message message : messages) {
                boolean isError = message.level() == AbstractTmcBizOppValidator.Level.ERROR;
                error |= isError;
                result.getMessages().add(new OperationResult.Message(isError ? "error" : "warning",
                        message.entity() == null ? null : message.entity().getBillPkId(), message.text()));
            }
        }
        if (error) {
            return result;
        }
        // A new bill gets its id before the service runs: services write rows that point at it.
        for (DynamicObject bill : bills) {
            Object pk = bill.getPkValue();
            if (pk == null || (pk instanceof Number number && number.longValue() == 0L)) {
                bill.set("id", DB.genLongId(entity));
            }
        }
        // The service and the effect run as one transaction: a failure puts the store back.
        Map<String, Map<Long, DynamicObject>> before = DataStore.snapshot();
        try {
            if (service != null) {
                service.process(bills);
            }
            applyEffect(opKey, entity, bills);
        } catch (KDException e) {
            DataStore.restore(before);
            return fail(result, null, e.getMessage());
        } catch (RuntimeException e) {
            DataStore.restore(before);
            throw e;
        }
        result.setSuccess(true);
        return result;
    }

    private static void applyEffect(String opKey, String entity, DynamicObject[] bills) {
        if ("delete".equals(opKey)) {
            List<Object> ids = new ArrayList<>(bills.length);
            for (DynamicObject bill : bills) {
                ids.add(bill.getPkValue());
            }
            DeleteServiceHelper.delete(entity, new QFilter[]{new QFilter("id", "in", ids)});
            return;
        }
        JsonObject op = operations(entity).getAsJsonObject(opKey);
        JsonObject setStatus = op != null ? op.getAsJsonObject("setStatus") : null;
        boolean billChange = op != null && op.has("billChange");
        if (setStatus == null && !billChange && !STANDARD.contains(opKey)) {
            return;
        }
        String status = STATUS_AFTER.get(opKey);
        if (status != null) {
            for (DynamicObject bill : bills) {
                bill.set("billstatus", status);
            }
        }
        if (setStatus != null) {
            setStatus(entity, bills, setStatus);
        }
        // A bill-change operation (submitchange) first records the stored bill as its change history.
        if (billChange) {
            for (DynamicObject bill : bills) {
                DynamicObject stored = DataStore.load(entity, bill.getPkValue());
                BillChangeHistoryHelper.addChangeHistory((Long) stored.getPkValue(), entity,
                        stored.getString("billno"), "", opKey, stored);
            }
        }
        DataStore.save(bills);
    }

    /**
     * A status operation (billclose, billunclose): "field" gets "value", or the stored value of
     * "from"; its old value is first kept in "keep" when given. One that "undoes" a status acts
     * only on the bills in that status.
     */
    private static void setStatus(String entity, DynamicObject[] bills, JsonObject spec) {
        String field = spec.get("field").getAsString();
        for (DynamicObject bill : bills) {
            if (spec.has("undoes") && !spec.get("undoes").getAsString().equals(valueOf(entity, bill, field))) {
                continue;
            }
            if (spec.has("keep")) {
                bill.set(spec.get("keep").getAsString(), valueOf(entity, bill, field));
            }
            bill.set(field, spec.has("from") ? valueOf(entity, bill, spec.get("from").getAsString())
                    : spec.get("value").getAsString());
        }
    }

    // A bill loaded without the field (a partial bill) reads it from the stored bill.
    private static Object valueOf(String entity, DynamicObject bill, String field) {
        if (bill.getDataEntityType().getProperties().containsKey(field)) {
            return bill.get(field);
        }
        DynamicObject stored = DataStore.load(entity, bill.getPkValue());
        return stored == null ? null : stored.get(field);
    }

    private static Set<String> selector(List<AbstractTmcBizOppValidator> validators, AbstractTmcBizOppService service) {
        Set<String> fields = new LinkedHashSet<>(ALWAYS_LOADED);
        for (AbstractTmcBizOppValidator validator : validators) {
            fields.addAll(validator.getSelector());
        }
        if (service != null) {
            fields.addAll(service.getSelector());
        }
        return fields;
    }

    private static List<AbstractTmcBizOppValidator> validators(String entity, String opKey, OperateOption option) {
        List<AbstractTmcBizOppValidator> validators = new ArrayList<>();
        JsonObject op = operations(entity).getAsJsonObject(opKey);
        if (op != null && op.has("validators")) {
            for (JsonElement name : op.getAsJsonArray("validators")) {
                AbstractTmcBizOppValidator validator = create(name.getAsString(), AbstractTmcBizOppValidator.class);
                validator.setOption(option);
                validators.add(validator);
            }
        }
        return validators;
    }

    private static AbstractTmcBizOppService service(String entity, String opKey) {
        JsonObject op = operations(entity).getAsJsonObject(opKey);
        if (op == null || !op.has("service")) {
            return null;
        }
        return create(op.get("service").getAsString(), AbstractTmcBizOppService.class);
    }

    private static <T> T create(String className, Class<T> base) {
        try {
            return base.cast(Class.forName(className).getDeclaredConstructor().newInstance());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("OperationRunner: cannot create " + className, e);
        }
    }

    /** The "operations" object of the entity's metadata (empty when it has none). */
    private static JsonObject operations(String entity) {
        return OPERATIONS.computeIfAbsent(entity, name -> {
            JsonObject root = EntityMetadataCache.readMetadata(name);
            return root.has("operations") ? root.getAsJsonObject("operations") : new JsonObject();
        });
    }

    private static OperationResult fail(OperationResult result, Object pk, String text) {
        result.getMessages().add(new OperationResult.Message("error", pk, text));
        result.setSuccess(false);
        return result;
    }
}
