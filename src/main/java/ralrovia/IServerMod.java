/*
 * Module whose extra startWorking overload also takes a boolean starter flag.
 */
package ralrovia;

public interface IServerMod extends IMod {

    public void startWorking(IClient client, String username, String modulename, boolean starter) ;

}
