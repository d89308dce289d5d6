// Stand-in for the host platform: the open form views of the session.
package kd.bos.mvc;

import kd.bos.form.IFormView;

public class SessionManager {

    public static SessionManager getCurrent() {
        throw new UnsupportedOperationException("SessionManager.getCurrent not yet");
    }

    public IFormView getView(String pageId) {
        throw new UnsupportedOperationException("SessionManager.getView not yet");
    }
}
