/*
 * Module contract: startWorking supplies the host client, and receive delivers incoming data.
 */
package ralrovia;

public interface IMod {

    public void startWorking(IClient client, String username, String modulename);

    public void stopWorking();

    public void setTitle(String title);

    public void receive(String data);

}
