// Stand-in for the host platform: the open form views of the session.
package kd.bos.mvc;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.form.IFormView;

public class SessionManager {

    private static final SessionManager CURRENT = new SessionManager();

    private final Map<String, IFormView> views = new ConcurrentHashMap<>();

    public static SessionManager getCurrent() {
        return CURRENT;
    }

    /** The view of the page, or null when no such page is open. */
    public IFormView getView(String pageId) {
        return views.get(pageId);
    }

    // Host entry: a page the host opened.
    public void addView(String pageId, IFormView view) {
        views.put(pageId, view);
    }
}
