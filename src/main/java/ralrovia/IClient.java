package ralrovia;

import java.applet.AppletContext;
import java.net.URL;

public interface IClient {

    public void openWin(String url, String win, int w, int h, String cod);

    public void send(IMod th, String msg, String u);

    public String getProperty(String key);

    public void   stopModule(IMod th, String lang ) ;

    /**
     * These three match java.applet.Applet methods, so an Applet subclass implementing this
     * interface inherits them.
     */
    public AppletContext getAppletContext();

    public URL    getCodeBase();

    public URL    getDocumentBase();

    public void   showHelp(String str);

    public String getLang();

}
