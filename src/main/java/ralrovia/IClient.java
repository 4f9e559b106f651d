/*
 * Declares the host services a module can call: opening windows, sending data to a named target,
 * reading properties, stopping a module, applet context and URLs, help topics and language.
 */
package ralrovia;

import java.applet.AppletContext;
import java.net.URL;

public interface IClient {

    public void openWin(String url, String name, int w, int h, String features);

    public void send(IMod mod, String sendto, String data);

    public String getProperty(String key);

    public void   stopModule(IMod mod, String sendto) ;

    public AppletContext getAppletContext();

    public URL    getCodeBase();

    public URL    getDocumentBase();

    public void   showHelp(String topic);

    public String getLang();

}
