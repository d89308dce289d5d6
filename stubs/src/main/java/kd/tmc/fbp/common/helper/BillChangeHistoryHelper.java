// Replacement for the framework layer: change history of bills (snapshots kept per change in fbp_billchangehistory).
package kd.tmc.fbp.common.helper;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public final class BillChangeHistoryHelper {

    private static final String HISTORY = "fbp_billchangehistory";

    private static final String FIELDS = "id,billid,entityname,billno,remark,changetype,snapshotentity,billinfo,createtime";

    private BillChangeHistoryHelper() {
    }

    /** Stores a history record of the bill holding the snapshot (its values as they are now). */
    public static void addChangeHistory(Long billId, String entityName, String billNo, String remark,
            String changeType, DynamicObject snapshot) {
        DynamicObject history = BusinessDataServiceHelper.newDynamicObject(HISTORY);
        history.set("billid", billId);
        history.set("entityname", entityName);
        history.set("billno", billNo);
        history.set("remark", remark);
        history.set("changetype", changeType);
        history.set("snapshotentity", snapshot.getDataEntityType().getName());
        history.set("billinfo", toJson(snapshot).toString());
        history.set("createtime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{history});
    }

    /** The latest history record of the bill, or null when it has none. */
    public static DynamicObject getLastChangeHistory(Long billId, String entityName) {
        QFilter filter = new QFilter("billid", "=", billId).and(new QFilter("entityname", "=", entityName));
        // Ids grow with every record, so the highest id is the latest.
        DynamicObjectCollection rows = QueryServiceHelper.query(HISTORY, "id", new QFilter[]{filter}, "id desc", 1);
        return rows.isEmpty() ? null : BusinessDataServiceHelper.loadSingle(rows.get(0).getLong("id"), HISTORY, FIELDS);
    }

    /** The bill snapshot held by a history record, as an object of the snapshot's entity. */
    public static DynamicObject deserializeBillInfo(DynamicObject history) {
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(history.getString("snapshotentity"));
        return fromJson(JsonParser.parseString(history.getString("billinfo")).getAsJsonObject(), type);
    }

    // References are kept as their ids, dates as epoch milliseconds, entries as arrays of rows.
    private static JsonObject toJson(DynamicObject obj) {
        JsonObject json = new JsonObject();
        for (String name : obj.getValueNames()) {
            Object value = obj.get(name);
            if (value instanceof DynamicObjectCollection rows) {
                JsonArray array = new JsonArray();
                rows.forEach(row -> array.add(toJson(row)));
                json.add(name, array);
            } else if (value instanceof DynamicObject ref) {
                json.add(name, primitive(ref.getPkValue()));
            } else if (value instanceof Date date) {
                json.addProperty(name, date.getTime());
            } else {
                json.add(name, primitive(value));
            }
        }
        return json;
    }

    private static JsonElement primitive(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Number number) {
            return new JsonPrimitive(number);
        }
        if (value instanceof Boolean flag) {
            return new JsonPrimitive(flag);
        }
        return new JsonPrimitive(value.toString());
    }

    private static DynamicObject fromJson(JsonObject json, DynamicObjectType type) {
        DynamicObject obj = new DynamicObject(type);
        for (Map.Entry<String, JsonElement> field : json.entrySet()) {
            String name = field.getKey();
            JsonElement value = field.getValue();
            IDataEntityProperty property = type.getProperties().get(name);
            if (value == null || value.isJsonNull()) {
                obj.set(name, null);
            } else if (value.isJsonArray()) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(name);
                DynamicObjectType rowType = rows.getDynamicObjectType();
                for (JsonElement row : value.getAsJsonArray()) {
                    rows.add(fromJson(row.getAsJsonObject(), rowType));
                }
            } else {
                obj.set(name, value(value.getAsJsonPrimitive(), property));
            }
        }
        return obj;
    }

    private static Object value(JsonPrimitive value, IDataEntityProperty property) {
        Class<?> javaType = property == null ? String.class : property.getPropertyType();
        if (javaType == DynamicObject.class) {
            DynamicObjectType refType = ((DynamicProperty) property).getItemType();
            DynamicObject[] refs = BusinessDataServiceHelper.load(new Object[]{value.getAsLong()}, refType);
            return refs.length == 0 ? null : refs[0];
        }
        if (javaType == Long.class) {
            return value.getAsLong();
        }
        if (javaType == Integer.class) {
            return value.getAsInt();
        }
        if (javaType == BigDecimal.class) {
            return value.getAsBigDecimal();
        }
        if (javaType == Boolean.class) {
            return value.getAsBoolean();
        }
        if (javaType == Date.class) {
            return new Date(value.getAsLong());
        }
        return value.isNumber() ? value.getAsNumber() : value.getAsString();
    }
}
