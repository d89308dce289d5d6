// Stand-in for the host platform: a list sets up its filter.
package kd.bos.form.events;

import kd.bos.orm.query.QFilter;

public class SetFilterEvent {

    private QFilter mainOrgQFilter;

    public SetFilterEvent(QFilter mainOrgQFilter) {
        this.mainOrgQFilter = mainOrgQFilter;
    }

    public QFilter getMainOrgQFilter() {
        return mainOrgQFilter;
    }

    public void setMainOrgQFilter(QFilter mainOrgQFilter) {
        this.mainOrgQFilter = mainOrgQFilter;
    }
}
