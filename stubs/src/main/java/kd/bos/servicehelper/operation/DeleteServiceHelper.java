// Stand-in for the host platform: deleting data entities.
package kd.bos.servicehelper.operation;

import kd.bos.host.DataStore;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {

    private DeleteServiceHelper() {
    }

    /** Returns the number of deleted entities. */
    public static int delete(String entityName, QFilter[] filters) {
        return DataStore.delete(entityName, filters);
    }
}
