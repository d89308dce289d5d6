// Stand-in for the host platform: the properties of an entity type, in declaration order.
package kd.bos.dataentity.metadata.clr;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DataEntityPropertyCollection implements Iterable<IDataEntityProperty> {

    private final Map<String, IDataEntityProperty> byName = new LinkedHashMap<>();

    /** For the host's metadata. A property with the same name replaces the earlier one. */
    public void add(IDataEntityProperty property) {
        byName.put(property.getName(), property);
    }

    /** For the host: the property of that name, or null. */
    public IDataEntityProperty get(String name) {
        return byName.get(name);
    }

    public boolean containsKey(String name) {
        return byName.containsKey(name);
    }

    @Override
    public Iterator<IDataEntityProperty> iterator() {
        return Collections.unmodifiableCollection(byName.values()).iterator();
    }
}
