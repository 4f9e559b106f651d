package ralrovia;

public interface IMod {

    /**
     * Hands the module its IClient, whose send and stopModule take an IMod first.
     */
    public void startWorking(IClient m, String n, String k);

    public void stopWorking();

    public void setTitle(String ttl);

    public void receive(String frm);

}
